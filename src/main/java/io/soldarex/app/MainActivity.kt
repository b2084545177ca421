/*
 * Hosts the React Native component "SoldaRex" and passes every intent that opens the activity to
 * OpenedMessage. This lets JS read the data of a tapped push notification.
 */
package io.soldarex.app

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Covers a cold start from a notification tap, where the data arrives on the launch intent.
    OpenedMessage.keep(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Covers taps while the activity is already running, since single-top intents arrive here
    // instead of onCreate.
    OpenedMessage.keep(intent)
  }

  override fun getMainComponentName(): String = "SoldaRex"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)
}
