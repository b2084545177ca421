/*
 * Stands in for React Native's ReadableArray: a JS array handed to native code.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import javax.annotation.Nullable;

public interface ReadableArray {
  int size();

  boolean isNull(int index);

  @Nullable
  String getString(int index);

  double getDouble(int index);

  int getInt(int index);

  boolean getBoolean(int index);

  @Nullable
  ReadableMap getMap(int index);

  @Nullable
  ReadableArray getArray(int index);

  /** Plain Java copy: nested maps become HashMaps, nested arrays ArrayLists. */
  ArrayList<Object> toArrayList();
}
