/*
 * Stands in for React Native's TurboModule: a marker interface for modules of the new
 * architecture. Nothing reads it here.
 */
package com.facebook.react.turbomodule.core.interfaces;

public interface TurboModule {}
