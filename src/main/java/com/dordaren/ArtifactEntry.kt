/*
 * Matches an asset path against an artifact's own path for launch or install. Optional legacy
 * predicates can widen each match, and by default they never match.
 */
package com.dordaren

internal class ArtifactEntry(
  val path: String,
  private val legacyLaunchMatch: (String) -> Boolean = { false },
  private val legacyInstallMatch: (String) -> Boolean = { false }
) {
  fun matchesLaunch(assetPath: String): Boolean = assetPath == path || legacyLaunchMatch(assetPath)
  fun matchesInstall(assetPath: String): Boolean = assetPath == path || legacyInstallMatch(assetPath)
}
