/*
 * Stands in for React Native's BaseReactPackage: a package that lists its modules through a
 * ReactModuleInfoProvider and builds each one on request in getModule.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import javax.annotation.Nullable;

public abstract class BaseReactPackage implements ReactPackage {
  @Nullable
  public abstract NativeModule getModule(String name, ReactApplicationContext reactContext);

  public abstract ReactModuleInfoProvider getReactModuleInfoProvider();
}
