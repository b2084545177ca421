/*
 * Stands in for React Native's ReactBuildConfig: the build flags of the React Native library.
 * This is a debug build, so development-only checks (such as the spec constant checks) run.
 */
package com.facebook.react.common.build;

public final class ReactBuildConfig {
  private ReactBuildConfig() {}

  public static final boolean DEBUG = true;
  public static final boolean IS_INTERNAL_BUILD = false;
}
