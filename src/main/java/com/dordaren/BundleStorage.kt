/*
 * The bundle storage provider of one DordaRen instance. Installed bundles live in root/bundles/<id>
 * (index.android.bundle is the launch file), installs in progress in root/staging, and its own
 * state in root/state.json: the bundle the next launch takes, the stable bundle, the channel, the
 * active and stable selections, the accepted catalog guards, the launch marker, the crash history
 * and the rejected bundles. The state is read from the file on every call and written whole
 * (temp file + rename), so a new process sees what the last one left.
 */
package com.dordaren

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class BundleStorage(
  private val root: File,
  private val defaultChannel: String,
  private val builtInBundleId: String,
  private val nativeBuildId: String,
  private val installer: BundleInstaller,
) : BundleStorageService {
  private val stateFile = File(root, "state.json")

  // The base URL of the options this instance was last given (DordaRen.impl sets it).
  @Volatile override var baseURL: String? = null

  // The bundle this process launched; null until prepareLaunch (the built-in bundle).
  @Volatile private var running: String? = null
  @Volatile private var attempt: InstallAttempt? = null

  @Volatile override var lastInstallReport: String? = null
    private set

  override val installProgress: String? get() = attempt?.snapshot()

  val channel: String get() = read { channel } ?: defaultChannel

  override val bundleId: String? get() = running

  override fun getBaseURLForBundle(bundleId: String): String? = baseURL?.let { "${it.trimEnd('/')}/bundles/$bundleId" }

  override val cachedBundleURL: String? get() = read { next?.takeIf { takeable(it) } }?.let { launchFile(it).path }

  override val fallbackBundleURL: String? get() = read { stable?.takeIf { takeable(it) } }?.let { launchFile(it).path }

  override val manifest: Map<String, Any> get() = getManifestForBundle(running ?: builtInBundleId)

  /** path -> SHA-256 of every file installed for the bundle; empty for the built-in bundle. */
  override fun getManifestForBundle(bundleId: String): Map<String, Any> {
    val dir = bundleDir(bundleId)
    return dir.walkTopDown().filter { it.isFile }.associate { it.relativeTo(dir).path to sha256(it.readBytes()) }
  }

  override fun setBundleURL(localPath: String): Boolean {
    val source = File(localPath).let { if (it.isDirectory) it else it.parentFile } ?: return false
    if (!File(source, LAUNCH_FILE).isFile) return false
    val id = source.name
    if (source.canonicalFile != bundleDir(id).canonicalFile) source.copyRecursively(bundleDir(id), overwrite = true)
    return edit { next = id; true }
  }

  override val crashHistory: CrashedHistory get() = CrashedHistory(read { crashed.toList() })

  override fun clearCrashHistory(): Boolean = edit {
    crashed.clear()
    rejected.clear()
    true
  }

  override fun notifyAppReady(): Map<String, Any> {
    val id = running ?: builtInBundleId
    return edit {
      if (launch == id) launch = null
      stable = id.takeIf { it != builtInBundleId }
      if (activeSelection?.bundleId == id) stableSelection = activeSelection
      val crashedId = recovered.also { recovered = null }
      if (crashedId == null) mapOf("status" to "STABLE", "bundleId" to id)
      else mapOf("status" to "RECOVERED", "crashedBundleId" to crashedId, "bundleId" to id)
    }
  }

  override fun isReleaseSelectionCurrent(
    catalogId: String,
    scopeKey: String,
    generation: Long,
    catalogHash: String,
    channel: String,
    selectionContextHash: String,
  ): Boolean {
    val guard = ReleaseSelectionGuard(catalogId, scopeKey, generation, catalogHash, channel, selectionContextHash)
    return read { guard in guards }
  }

  override fun acceptReleaseCatalog(
    catalogId: String,
    scopeKey: String,
    generation: Long,
    catalogHash: String,
    channel: String,
    selectionContextHash: String,
  ): Boolean = edit {
    val held = guards.firstOrNull { it.catalogId == catalogId && it.scopeKey == scopeKey }
    // Older than, or inconsistent with, the catalog already accepted for this catalog and scope.
    val older = held != null && generation < held.generation
    val inconsistent = held != null && generation == held.generation && catalogHash != held.catalogHash
    if (older || inconsistent) return@edit false
    held?.let { guards -= it }
    guards += ReleaseSelectionGuard(catalogId, scopeKey, generation, catalogHash, channel, selectionContextHash)
    true
  }

  override suspend fun commitReleaseSelection(selection: PersistedSelection): Boolean = edit {
    if (selection.guard()?.let { it in guards } != true) throw StaleReleaseSelectionException()
    next =
      if (selection.kind == SelectionKind.BUILTIN.name) null
      else selection.bundleId.also { check(launchFile(it).isFile) { "Bundle $it is not installed" } }
    channel = selection.channel.takeIf { it != defaultChannel }
    activeSelection = selection
    true
  }

  override suspend fun resetChannelIfSelectionCurrent(
    catalogId: String,
    scopeKey: String,
    generation: Long,
    catalogHash: String,
    channel: String,
    selectionContextHash: String,
  ): Boolean =
    isReleaseSelectionCurrent(catalogId, scopeKey, generation, catalogHash, channel, selectionContextHash) && resetChannel()

  override suspend fun resetChannel(): Boolean = edit {
    channel = null
    next = null
    activeSelection = null
    true
  }

  override fun getActiveUpdateState(): Map<String, Any?> =
    read { mapOf("activeSelection" to activeSelection?.toMap(), "stableSelection" to stableSelection?.toMap()) }

  override suspend fun updateBundle(
    bundleId: String, manifestUrl: String, manifestFileHash: String?, assets: Map<String, ChangedAssetDescriptor>,
    archiveUrl: String?, fileResolver: ArtifactFileResolver?, selection: PersistedSelection?,
    nativeCompatibilityKey: String?, progressCallback: (UpdateProgressPayload) -> Unit,
  ): UpdateBundleResult {
    val attempt = InstallAttempt(bundleId, selection?.releaseId).also { this.attempt = it }
    try {
      val runningDir = running?.let(::bundleDir)?.takeIf { it.isDirectory }
      val result = installer.install(
        attempt, bundleId, manifestUrl, manifestFileHash, assets, archiveUrl, fileResolver,
        runningDir, File(root, "staging"), bundleDir(bundleId), progressCallback,
      )
      if (selection != null) commitReleaseSelection(selection) else edit { next = bundleId }
      lastInstallReport = attempt.finish(result, null)
      return result
    } catch (error: Exception) {
      lastInstallReport = attempt.finish(null, error)
      throw error
    } finally {
      if (this.attempt === attempt) this.attempt = null
    }
  }

  /** A launch marked started that never completed crashed: its bundle is rejected, so prepareLaunch falls back. */
  override fun settlePreviousLaunch(pendingRecovery: () -> PendingCrashRecovery) {
    val crashedId = edit {
      val id = launch ?: return@edit null
      launch = null
      // Nothing to fall back from when the built-in bundle itself was running.
      if (id == builtInBundleId) return@edit null
      if (id !in crashed) crashed += id
      rejected += RejectedBundleEntry(id, System.currentTimeMillis(), nativeBuildId)
      recovered = id
      id
    }
    if (crashedId != null) pendingRecovery().markPending()
  }

  override fun prepareLaunch(pendingRecovery: PendingCrashRecovery): LaunchSelection {
    var missing = false
    val id = edit {
      val chosen = next
      if (chosen != null && !takeable(chosen)) {
        missing = !launchFile(chosen).isFile
        fallBack()
      }
      next
    }
    if (missing) pendingRecovery.markPending()
    val launched = id ?: builtInBundleId
    running = launched
    return LaunchSelection(launched, id?.let { launchFile(it).path })
  }

  override fun peekLaunchBundleId(): String? = read { launch }

  override fun markLaunchStarted(launchedBundleId: String) = edit { launch = launchedBundleId }

  override fun markLaunchCompleted(currentBundleId: String) = edit { if (launch == currentBundleId) launch = null }

  override fun clearLaunchStarted(launchedBundleId: String) = markLaunchCompleted(launchedBundleId)

  private fun bundleDir(bundleId: String) = File(root, "bundles/$bundleId")

  private fun launchFile(bundleId: String) = File(bundleDir(bundleId), LAUNCH_FILE)

  // Installed and not rejected for this native build.
  private fun State.takeable(bundleId: String) =
    launchFile(bundleId).isFile && rejected.none { it.bundleId == bundleId && it.nativeBuildId == nativeBuildId }

  // The next launch takes the last stable bundle, or the built-in one.
  private fun State.fallBack() {
    next = stable?.takeIf { takeable(it) }
    activeSelection = stableSelection?.takeIf { next != null }
  }

  private fun <T> read(block: State.() -> T): T = synchronized(this) { load().block() }

  private fun <T> edit(block: State.() -> T): T = synchronized(this) {
    val state = load()
    state.block().also {
      root.mkdirs()
      val temp = File(root, "state.json.tmp")
      temp.writeText(state.toJson().toString())
      temp.renameTo(stateFile)
    }
  }

  private fun load() = State(runCatching { JSONObject(stateFile.readText()) }.getOrNull() ?: JSONObject())

  private class State(json: JSONObject) {
    var next: String? = json.optString("next", null)
    var stable: String? = json.optString("stable", null)
    var channel: String? = json.optString("channel", null)
    var launch: String? = json.optString("launch", null)
    var recovered: String? = json.optString("recovered", null)
    val crashed = json.optJSONArray("crashed").items().map { it as String }.toMutableList()
    val rejected =
      json.optJSONArray("rejected").items().mapNotNull { RejectedBundleEntry.fromJson(it as JSONObject) }.toMutableList()
    val guards = json.optJSONArray("guards").items().map { it as JSONObject }.map {
      ReleaseSelectionGuard(
        it.getString("catalogId"), it.getString("scopeKey"), it.getLong("generation"),
        it.getString("catalogHash"), it.getString("channel"), it.getString("selectionContextHash"),
      )
    }.toMutableList()
    private val selections = ActiveSelections.from(json.toMap())
    var activeSelection = selections.activeSelection
    var stableSelection = selections.stableSelection

    fun toJson(): JSONObject = JSONObject()
      .put("next", next).put("stable", stable).put("channel", channel).put("launch", launch).put("recovered", recovered)
      .put("crashed", JSONArray(crashed))
      .put("rejected", JSONArray(rejected.map { it.toJson() }))
      .put("guards", JSONArray(guards.map {
        JSONObject().put("catalogId", it.catalogId).put("scopeKey", it.scopeKey).put("generation", it.generation)
          .put("catalogHash", it.catalogHash).put("channel", it.channel)
          .put("selectionContextHash", it.selectionContextHash)
      }))
      .put("activeSelection", activeSelection?.let { JSONObject(it.toMap()) })
      .put("stableSelection", stableSelection?.let { JSONObject(it.toMap()) })
  }

  private companion object {
    const val LAUNCH_FILE = "index.android.bundle"

    fun JSONArray?.items(): List<Any> = if (this == null) emptyList() else List(length()) { get(it) }

    fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
      when (val value = opt(it)) {
        JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        else -> value
      }
    }

    fun PersistedSelection.guard(): ReleaseSelectionGuard? {
      return ReleaseSelectionGuard(
        catalogId ?: return null, scopeKey ?: return null, generation ?: return null,
        catalogHash ?: return null, channel, selectionContextHash ?: return null,
      )
    }
  }
}
