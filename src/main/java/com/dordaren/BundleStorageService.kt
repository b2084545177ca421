/*
 * Defines what a bundle storage provider supplies: the active bundle and server URLs, crash
 * history, release-catalog checks, bundle download and install, and launch bookkeeping. Many
 * members have defaults of false, null, empty or no-op. A provider that does not override them
 * declines every release-selection step and reports no install state.
 */
package com.dordaren

/**
 * Common interface for bundle storage data providers.
 */
internal interface BundleStorageService {
  /**
   * The current bundle ID, or null if no bundle is set.
   */
  val bundleId: String?

  /**
   * Base URL of the update server, or null if not configured.
   */
  val baseURL: String?

  /**
   * Get the base URL for a specific bundle.
   */
  fun getBaseURLForBundle(bundleId: String): String?

  /**
   * Path to a cached bundle that should be used, or null if none.
   */
  val cachedBundleURL: String?

  /**
   * Path to the fallback bundle bundled with the app.
   */
  val fallbackBundleURL: String?

  /**
   * Manifest for the given bundle.
   */
  fun getManifestForBundle(bundleId: String): Map<String, Any>

  /**
   * Sets a local bundle path without downloading.
   */
  fun setBundleURL(localPath: String): Boolean

  /**
   * Clears crash history. Returns true if successful.
   */
  fun clearCrashHistory(): Boolean

  /**
   * Notifies that the app is ready with a bundle.
   */
  fun notifyAppReady(): Map<String, Any>

  /**
   * Resets to the initial channel state.
   */
  suspend fun resetChannel(): Boolean

  /**
   * The six arguments together identify one catalog selection. The default answers false, so
   * without an override no selection ever counts as current.
   */
  fun isReleaseSelectionCurrent(
      catalogId: String,
      scopeKey: String,
      generation: Long,
      catalogHash: String,
      channel: String,
      selectionContextHash: String,
  ): Boolean = false

  /**
   * Defaults to false, so every catalog is rejected unless this is overridden.
   */
  fun acceptReleaseCatalog(
      catalogId: String,
      scopeKey: String,
      generation: Long,
      catalogHash: String,
      channel: String,
      selectionContextHash: String,
  ): Boolean = false

  suspend fun commitReleaseSelection(selection: PersistedSelection): Boolean = false

  /**
   * Defaults to false without resetting anything. An override decides using the same six values
   * that isReleaseSelectionCurrent takes.
   */
  suspend fun resetChannelIfSelectionCurrent(
      catalogId: String,
      scopeKey: String,
      generation: Long,
      catalogHash: String,
      channel: String,
      selectionContextHash: String,
  ): Boolean = false

  val crashHistory: CrashedHistory

  val manifest: Map<String, Any>

  /**
   * Current status of the active update.
   */
  fun getActiveUpdateState(): Map<String, Any?> = emptyMap()

  val lastInstallReport: String?
    get() = null

  val installProgress: String?
    get() = null

  /**
   * Downloads and installs a bundle.
   */
  suspend fun updateBundle(
      bundleId: String,
      manifestUrl: String,
      manifestFileHash: String?,
      assets: Map<String, ChangedAssetDescriptor>,
      archiveUrl: String? = null,
      fileResolver: ArtifactFileResolver? = null,
      selection: PersistedSelection? = null,
      nativeCompatibilityKey: String? = null,
      progressCallback: (UpdateProgressPayload) -> Unit,
  ): UpdateBundleResult

  fun prepareLaunch(pendingRecovery: PendingCrashRecovery): LaunchSelection

  /**
   * Defaults to null, so a provider without an override reports no launch bundle.
   */
  fun peekLaunchBundleId(): String? = null

  fun markLaunchStarted(launchedBundleId: String)

  fun markLaunchCompleted(currentBundleId: String)

  /**
   * The recovery value is passed as a function, so it is computed only if an implementation calls
   * it. The default never does.
   */
  fun settlePreviousLaunch(pendingRecovery: () -> PendingCrashRecovery) = Unit

  fun clearLaunchStarted(launchedBundleId: String) = Unit
}
