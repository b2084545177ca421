/*
 * Stands in for React Native's ReactContextBaseJavaModule: base class of native modules that need
 * the ReactApplicationContext and the current activity. getConstants returns no constants unless
 * a subclass overrides it.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import java.util.Map;
import javax.annotation.Nullable;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public final ReactApplicationContext getReactApplicationContext() {
    return reactContext;
  }

  @Nullable
  public Activity getCurrentActivity() {
    return reactContext.getCurrentActivity();
  }

  @Nullable
  public Map<String, Object> getConstants() {
    return null;
  }
}
