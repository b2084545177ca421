/*
 * Stands in for React Native's JavaOnlyMap: the plain-Java WritableMap behind Arguments.createMap.
 * As in JS, every number is kept as a Double, so putInt(k, 1) and putDouble(k, 1.0) are equal.
 * Keys keep insertion order.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  private Object present(String name) {
    Object value = values.get(name);
    if (value == null) {
      throw new IllegalArgumentException("no value for key '" + name + "'");
    }
    return value;
  }

  @Override
  public boolean hasKey(String name) {
    return values.containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return values.get(name) == null;
  }

  @Override
  @Nullable
  public String getString(String name) {
    return (String) values.get(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) present(name)).doubleValue();
  }

  @Override
  public int getInt(String name) {
    return ((Number) present(name)).intValue();
  }

  @Override
  @Nullable
  public ReadableMap getMap(String name) {
    return (ReadableMap) values.get(name);
  }

  @Override
  @Nullable
  public ReadableArray getArray(String name) {
    return (ReadableArray) values.get(name);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> out = new HashMap<>();
    for (Map.Entry<String, Object> e : values.entrySet()) {
      out.put(e.getKey(), toJava(e.getValue()));
    }
    return out;
  }

  static Object toJava(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    return value;
  }

  @Override
  public void putString(String key, @Nullable String value) {
    values.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    values.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    values.put(key, (double) value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    values.put(key, value);
  }

  @Override
  public void putNull(String key) {
    values.put(key, null);
  }

  @Override
  public void putMap(String key, @Nullable ReadableMap value) {
    values.put(key, value);
  }

  @Override
  public void putArray(String key, @Nullable ReadableArray value) {
    values.put(key, value);
  }
}
