/*
 * Builds the application's React host once, on first access, with the autolinked packages plus the
 * phone-state package, and loads its JS bundle from the path DordaRen returns. onCreate loads
 * React Native after Application setup, before any activity asks for the host.
 */
package io.soldarex.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.dordaren.DordaRen

/** The app's JS host: the default new-architecture host plus the phone-state module,
    loading the JS bundle path chosen by DordaRen. */
class MainApplication : Application(), ReactApplication {

  // Lazy: applicationContext/packageName are only valid after the Application is attached.
  private val reactHostInstance: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Added by hand because PackageList holds only autolinked packages.
          add(PhoneStatePackage())
        },
      jsBundleFilePath = DordaRen.getJSBundleFile(applicationContext),
    )
  }

  override val reactNativeHost: ReactNativeHost
    get() = super.reactNativeHost

  override val reactHost: ReactHost
    get() = reactHostInstance

  override fun onCreate() {
    super.onCreate()
    // Must follow super.onCreate so the Application context is ready when React Native loads.
    loadReactNative(this)
  }
}
