/*
 * Stands in for React Native's ReactModuleInfo: what a package tells the runtime about one of its
 * native modules. The host uses name() to ask the package for the module.
 */
package com.facebook.react.module.model;

public record ReactModuleInfo(
    String name,
    String className,
    boolean canOverrideExistingModule,
    boolean needsEagerInit,
    boolean isCxxModule,
    boolean isTurboModule) {}
