/*
 * Stands in for React Native's ReactModuleInfoProvider: lists a package's modules by name
 * (a functional interface, so Kotlin can build it from a lambda).
 */
package com.facebook.react.module.model;

import java.util.Map;

@FunctionalInterface
public interface ReactModuleInfoProvider {
  Map<String, ReactModuleInfo> getReactModuleInfos();
}
