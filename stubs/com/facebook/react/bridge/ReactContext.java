/*
 * Stands in for React Native's ReactContext: the Android context of a running JS instance. It
 * knows the instance's native modules, the activity in front (set by the host on resume), and
 * hands out the device event emitter, which here records every emitted event in
 * getEmittedEvents() instead of sending it to JS.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.annotation.Nullable;

public class ReactContext extends ContextWrapper {
  /** One event sent through RCTDeviceEventEmitter.emit. */
  public record EmittedEvent(String name, @Nullable Object data) {}

  private final List<EmittedEvent> emittedEvents = new CopyOnWriteArrayList<>();
  private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
      (name, data) -> emittedEvents.add(new EmittedEvent(name, data));
  private volatile Map<String, NativeModule> nativeModules = Collections.emptyMap();
  private volatile @Nullable Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  @Nullable
  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** Only the device event emitter exists here. */
  public <T> T getJSModule(Class<T> jsInterface) {
    if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("no JS module " + jsInterface.getName());
    }
    return jsInterface.cast(emitter);
  }

  /** Events emitted so far, oldest first (a live read-only view). */
  public List<EmittedEvent> getEmittedEvents() {
    return Collections.unmodifiableList(emittedEvents);
  }

  @Nullable
  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  /** Called by the host once it has created this instance's modules (name -> module). */
  public void setNativeModules(Map<String, NativeModule> modules) {
    nativeModules = Collections.unmodifiableMap(new LinkedHashMap<>(modules));
  }

  public void onHostResume(@Nullable Activity activity) {
    currentActivity = activity;
  }

  public void onHostDestroy() {
    currentActivity = null;
  }
}
