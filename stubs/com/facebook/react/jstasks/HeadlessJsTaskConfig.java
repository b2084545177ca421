/*
 * Stands in for React Native's HeadlessJsTaskConfig: which JS task a HeadlessJsTaskService runs.
 */
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
  private final String taskKey;

  public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean allowedInForeground) {
    this.taskKey = taskKey;
  }

  public String getTaskKey() {
    return taskKey;
  }
}
