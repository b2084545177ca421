/*
 * Stands in for React Native's PermissionListener: receives the result of a permission request
 * made through a PermissionAwareActivity; returning true means it is done and can be dropped.
 */
package com.facebook.react.modules.core;

public interface PermissionListener {
  boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
