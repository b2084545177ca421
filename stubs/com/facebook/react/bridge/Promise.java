/*
 * Stands in for React Native's Promise: how an asynchronous module method settles the JS promise.
 */
package com.facebook.react.bridge;

import javax.annotation.Nullable;

public interface Promise {
  void resolve(@Nullable Object value);

  void reject(String code, @Nullable String message);

  void reject(String code, @Nullable String message, @Nullable Throwable throwable);
}
