/*
 * Stands in for React Native's PermissionAwareActivity: an activity that native modules can ask
 * for runtime permissions, getting the answer through a PermissionListener.
 */
package com.facebook.react.modules.core;

public interface PermissionAwareActivity {
  void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
