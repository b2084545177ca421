/*
 * Stands in for React Native's JavaOnlyArray: the plain-Java WritableArray behind
 * Arguments.createArray. As in JS, every number is kept as a Double.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  /**
   * A null entry read as a number or boolean throws IllegalArgumentException in this stub, while
   * React Native's JavaOnlyArray casts the stored value directly and fails with a
   * NullPointerException instead.
   */
  private Object present(int index) {
    Object value = values.get(index);
    if (value == null) {
      throw new IllegalArgumentException("null value at index " + index);
    }
    return value;
  }

  @Override
  public int size() {
    return values.size();
  }

  @Override
  public boolean isNull(int index) {
    return values.get(index) == null;
  }

  @Override
  @Nullable
  public String getString(int index) {
    return (String) values.get(index);
  }

  @Override
  public double getDouble(int index) {
    return ((Number) present(index)).doubleValue();
  }

  @Override
  public int getInt(int index) {
    return ((Number) present(index)).intValue();
  }

  @Override
  public boolean getBoolean(int index) {
    return (Boolean) present(index);
  }

  @Override
  @Nullable
  public ReadableMap getMap(int index) {
    return (ReadableMap) values.get(index);
  }

  @Override
  @Nullable
  public ReadableArray getArray(int index) {
    return (ReadableArray) values.get(index);
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> out = new ArrayList<>();
    for (Object value : values) {
      out.add(JavaOnlyMap.toJava(value));
    }
    return out;
  }

  @Override
  public void pushString(@Nullable String value) {
    values.add(value);
  }

  @Override
  public void pushDouble(double value) {
    values.add(value);
  }

  @Override
  public void pushBoolean(boolean value) {
    values.add(value);
  }

  @Override
  public void pushNull() {
    values.add(null);
  }

  @Override
  public void pushMap(@Nullable ReadableMap value) {
    values.add(value);
  }

  @Override
  public void pushArray(@Nullable ReadableArray value) {
    values.add(value);
  }
}
