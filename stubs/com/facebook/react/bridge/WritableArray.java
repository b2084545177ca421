/*
 * Stands in for React Native's WritableArray: an array native code fills to hand to JS.
 */
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface WritableArray extends ReadableArray {
  void pushString(@Nullable String value);

  void pushDouble(double value);

  void pushBoolean(boolean value);

  void pushNull();

  void pushMap(@Nullable ReadableMap value);

  void pushArray(@Nullable ReadableArray value);
}
