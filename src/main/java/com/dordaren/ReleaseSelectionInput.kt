/*
 * Carries built-in and current bundle IDs, release IDs, cohort and crash list as one read-only
 * value.
 */
package com.dordaren

data class ReleaseSelectionInput(
  val builtInBundleId: String,
  val currentBundleId: String,
  val activeReleaseId: String?,
  val runningReleaseId: RunningReleaseId = RunningReleaseId.SameAsActive,
  val minBundleId: String,
  val cohort: String?,
  val crashedBundleIds: List<String>,
  val nativeCompatibilityKey: String? = null
)
