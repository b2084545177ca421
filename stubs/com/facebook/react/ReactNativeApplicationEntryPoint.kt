/*
 * Stands in for React Native's ReactNativeApplicationEntryPoint: loadReactNative loads React
 * Native's native libraries and turns on the new architecture. There is nothing native to load on
 * the JVM and the stand-in only has the new architecture, so it does nothing.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
