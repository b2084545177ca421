/*
 * Describes one release in a catalog: its kind, bundle, rollout cohorts, force-update flag,
 * message and optional compatibility key.
 */
package com.dordaren

data class ReleaseCatalogDescriptor(
  val releaseId: String,
  val kind: String,
  val bundleId: String?,
  val rolloutCohortCount: Int,
  val targetCohorts: List<String>,
  val shouldForceUpdate: Boolean,
  val message: String?,
  val label: Long? = null,
  val nativeCompatibilityKey: String? = null,
)
