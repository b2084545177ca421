/*
 * Stands in for React Native's ReactApplication: the Application that owns the React host.
 * Only the new-architecture reactHost is supported; the old reactNativeHost getter throws.
 */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
    get() = throw UnsupportedOperationException("only the new architecture (reactHost) is supported")

  val reactHost: ReactHost?
}
