/*
 * Exposes a fixed minimum bundle identifier string through one static, non-instantiable accessor.
 */
package com.dordaren;

final class DordaRenMinBundleId {
  private DordaRenMinBundleId() {}

  static String get() {
    return "01a25b5d-dee7-7000-8000-000000000000";
  }
}
