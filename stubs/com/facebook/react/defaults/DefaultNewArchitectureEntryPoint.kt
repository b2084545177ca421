/*
 * Stands in for React Native's DefaultNewArchitectureEntryPoint: tells the app whether the new
 * renderer (Fabric) is on. The stand-in only has the new architecture, so it is always true.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  val fabricEnabled: Boolean = true
}
