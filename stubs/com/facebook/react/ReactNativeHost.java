/*
 * Stands in for React Native's ReactNativeHost, the old-architecture host. The app runs on the new
 * architecture (ReactHost), so nothing creates one.
 */
package com.facebook.react;

public abstract class ReactNativeHost {}
