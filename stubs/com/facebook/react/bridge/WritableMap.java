/*
 * Stands in for React Native's WritableMap: a map native code fills to hand to JS.
 */
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface WritableMap extends ReadableMap {
  void putString(String key, @Nullable String value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putBoolean(String key, boolean value);

  void putNull(String key);

  void putMap(String key, @Nullable ReadableMap value);

  void putArray(String key, @Nullable ReadableArray value);
}
