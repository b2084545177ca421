/*
 * The persisted receipt of one release selection (the active or the stable one), and the guard that
 * ties a selection to the catalog it was made from. The guard's six values are the ones the bundle
 * storage compares before it commits or resets anything.
 */
package com.dordaren

data class PersistedSelection(
  val kind: String,
  val releaseId: String?,
  val bundleId: String,
  val catalogId: String?,
  val scopeKey: String?,
  val generation: Long?,
  val catalogHash: String?,
  val channel: String,
  val selectionContextHash: String?,
  val label: Long?,
) {
  // The label only decorates a release, so two receipts that differ in nothing else are the same.
  fun sameSelection(other: PersistedSelection?): Boolean = other != null && copy(label = other.label) == other

  fun toMap(): Map<String, Any?> = mapOf(
    "kind" to kind,
    "releaseId" to releaseId,
    "bundleId" to bundleId,
    "catalogId" to catalogId,
    "scopeKey" to scopeKey,
    "generation" to generation,
    "catalogHash" to catalogHash,
    "channel" to channel,
    "selectionContextHash" to selectionContextHash,
    "label" to label,
  )
}

data class ReleaseSelectionGuard(
  val catalogId: String,
  val scopeKey: String,
  val generation: Long,
  val catalogHash: String,
  val channel: String,
  val selectionContextHash: String,
)
