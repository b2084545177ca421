/*
 * Stands in for React Native's NativeModule: a Java/Kotlin object JS reaches by name. The host
 * calls invalidate when it tears the module down (on reload).
 */
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  default void invalidate() {}
}
