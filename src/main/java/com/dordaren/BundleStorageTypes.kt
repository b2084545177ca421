/*
 * The values the bundle storage provider takes and gives: changed assets, install progress and
 * result, crash history and the launch's bundle.
 */
package com.dordaren

/** A file of the desired bundle that differs from the current one. */
data class ChangedAssetDescriptor(val fileHash: String)

/** Turns the files URL's answer into the URL of each changed file. */
internal fun interface ArtifactFileResolver {
  fun urlOf(path: String): String?
}

internal data class UpdateProgressPayload(
  val progress: Double,
  val downloadedBytes: Long,
  val totalBytes: Long?,
)

enum class ArtifactDelivery(val value: String) { ARCHIVE("archive"), FILES("files") }

class UpdateBundleResult(val delivery: ArtifactDelivery, val patchFallback: Boolean)

/** Bundle ids whose launch crashed, oldest first. */
internal class CrashedHistory(val bundleIds: List<String>)

/** Called when a crashed launch is found, so the post-crash update check runs on this launch. */
internal fun interface PendingCrashRecovery {
  fun markPending()
}

/** The bundle this launch runs; bundlePath is null for the built-in bundle. */
internal class LaunchSelection(val bundleId: String, val bundlePath: String?)
