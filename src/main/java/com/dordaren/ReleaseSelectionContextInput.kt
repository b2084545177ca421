/*
 * Groups active release, cohort, strategy and crashed bundle IDs into one read-only value.
 */
package com.dordaren

data class ReleaseSelectionContextInput(
  val activeBundleId: String?,
  val activeReleaseId: String?,
  val cohort: String?,
  val minBundleId: String,
  val strategy: ReleaseStrategy,
  val strategyValue: String,
  val crashedBundleIds: List<String>
)
