/*
 * Reads and copies APK-packaged artifacts, checking them against expected hashes. Only
 * copyIfMatches must be implemented; the other members return null by default.
 */
package com.dordaren

import java.io.File

/**
 * Narrow surface for reading APK-packaged DordaRen artifacts.
 */
internal interface BuiltInAssetResolver {
  fun packagedHashIfSourceMatches(assetPath: String, expectedHash: String): String? = null

  /**
   * Copies the packaged asset source at [assetPath] into [destination] and
   * verifies the final file against [expectedHash].
   */
  fun copyIfSourceMatches(assetPath: String, expectedHash: String, destination: File): String? = null

  /**
   * Unlike copyIfSourceMatches, this reports only success or failure, with no hash returned.
   */
  fun copyIfMatches(assetPath: String, expectedHash: String, destination: File): Boolean

  fun readAsset(assetPath: String): ByteArray? = null
}
