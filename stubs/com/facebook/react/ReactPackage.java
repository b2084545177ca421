/*
 * Stands in for React Native's ReactPackage: a group of native modules an app registers with its
 * React host (the host reads BaseReactPackage's module list).
 */
package com.facebook.react;

public interface ReactPackage {}
