/*
 * Stands in for React Native's Arguments: builds the maps and arrays handed to JS. Plain Java
 * values are converted the way JS sees them: numbers become doubles, nested Maps, Lists
 * and arrays become nested maps and arrays; anything else is refused.
 */
package com.facebook.react.bridge;

import java.lang.reflect.Array;
import java.util.Map;
import javax.annotation.Nullable;

public final class Arguments {
  private Arguments() {}

  /**
   * Returns a plain-Java JavaOnlyMap in this stub, whereas React Native's Arguments.createMap
   * returns a WritableNativeMap backed by native code.
   */
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }

  /**
   * Returns a plain-Java JavaOnlyArray in this stub, whereas React Native's Arguments.createArray
   * returns a WritableNativeArray backed by native code.
   */
  public static WritableArray createArray() {
    return new JavaOnlyArray();
  }

  public static WritableMap makeNativeMap(@Nullable Map<String, ?> objects) {
    WritableMap map = createMap();
    if (objects != null) {
      for (Map.Entry<String, ?> e : objects.entrySet()) {
        put(map, e.getKey(), e.getValue());
      }
    }
    return map;
  }

  private static void put(WritableMap map, String key, @Nullable Object value) {
    Object v = toNative(value);
    if (v == null) map.putNull(key);
    else if (v instanceof String) map.putString(key, (String) v);
    else if (v instanceof Double) map.putDouble(key, (Double) v);
    else if (v instanceof Boolean) map.putBoolean(key, (Boolean) v);
    else if (v instanceof ReadableMap) map.putMap(key, (ReadableMap) v);
    else map.putArray(key, (ReadableArray) v);
  }

  private static void push(WritableArray array, @Nullable Object value) {
    Object v = toNative(value);
    if (v == null) array.pushNull();
    else if (v instanceof String) array.pushString((String) v);
    else if (v instanceof Double) array.pushDouble((Double) v);
    else if (v instanceof Boolean) array.pushBoolean((Boolean) v);
    else if (v instanceof ReadableMap) array.pushMap((ReadableMap) v);
    else array.pushArray((ReadableArray) v);
  }

  @SuppressWarnings("unchecked")
  private static Object toNative(@Nullable Object value) {
    if (value == null || value instanceof String || value instanceof Boolean
        || value instanceof ReadableMap || value instanceof ReadableArray) {
      return value;
    }
    if (value instanceof Number) return ((Number) value).doubleValue();
    if (value instanceof Map) return makeNativeMap((Map<String, ?>) value);
    if (value instanceof Iterable || value.getClass().isArray()) {
      WritableArray array = createArray();
      if (value instanceof Iterable) {
        for (Object item : (Iterable<?>) value) push(array, item);
      } else {
        for (int i = 0; i < Array.getLength(value); i++) push(array, Array.get(value, i));
      }
      return array;
    }
    throw new IllegalArgumentException("cannot pass a " + value.getClass().getName() + " to JS");
  }
}
