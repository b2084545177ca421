/*
 * Stands in for React Native's DeviceEventManagerModule, of which only the RCTDeviceEventEmitter
 * JS module interface is used: ReactContext.getJSModule returns an emitter that records each event.
 */
package com.facebook.react.modules.core;

import javax.annotation.Nullable;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, @Nullable Object data);
  }
}
