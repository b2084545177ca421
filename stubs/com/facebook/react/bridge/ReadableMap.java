/*
 * Stands in for React Native's ReadableMap: a JS object handed to native code. Numbers are JS
 * numbers, so getInt and getDouble read the same value.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import javax.annotation.Nullable;

public interface ReadableMap {
  boolean hasKey(String name);

  boolean isNull(String name);

  @Nullable
  String getString(String name);

  double getDouble(String name);

  int getInt(String name);

  @Nullable
  ReadableMap getMap(String name);

  @Nullable
  ReadableArray getArray(String name);

  /** Plain Java copy: nested maps become HashMaps, nested arrays ArrayLists. */
  HashMap<String, Object> toHashMap();
}
