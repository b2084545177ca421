/*
 * Stands in for React Native's DefaultReactHost: builds the app's ReactHost once and hands the
 * same one back afterwards. The host is kept per application context (one per process on a
 * device; a new one for each fresh Application, as Robolectric makes per test).
 */
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.runtime.ReactHostImpl

object DefaultReactHost {
  private var reactHost: ReactHostImpl? = null

  @JvmStatic
  @Synchronized
  fun getDefaultReactHost(
    context: Context,
    packageList: List<ReactPackage>,
    jsBundleFilePath: String?,
  ): ReactHost {
    val appContext = context.applicationContext ?: context
    reactHost?.let { if (it.context === appContext) return it }
    return ReactHostImpl(appContext, packageList, jsBundleFilePath).also { reactHost = it }
  }
}
