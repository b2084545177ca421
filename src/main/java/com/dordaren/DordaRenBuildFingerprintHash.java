/*
 * Exposes a fixed build fingerprint hash string through one static, non-instantiable accessor.
 */
package com.dordaren;

final class DordaRenBuildFingerprintHash {
  private DordaRenBuildFingerprintHash() {}

  static String get() {
    return "";
  }
}
