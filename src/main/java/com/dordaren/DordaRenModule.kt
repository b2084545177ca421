/*
 * The JS module "DordaRen": every method is joined to the instance "main" (DordaRenImpl and its
 * bundle storage). Installs send their progress to JS as "onProgress" events; async methods run on
 * Dispatchers.IO and reject with a code and a message (an install's code as InstallAttempt names
 * it). reload restarts the JS on the bundle DordaRen now selects; background tasks hold a partial
 * wake lock until they end or time out.
 */
package com.dordaren

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * impl, storage and state are looked up on every access. The DordaRen.impl lookup is in charge of
 * how many instances exist, and each use of state builds a new adapter over that impl.
 */
internal class DordaRenModule(reactContext: ReactApplicationContext) : NativeDordaRenSpec(reactContext) {
  /**
   * SupervisorJob keeps one failed call from cancelling the scope and, with it, the other calls in
   * flight.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Maps task ids to wake locks. Begin and end may be called from different threads.
   */
  private val wakeLocks = ConcurrentHashMap<Int, PowerManager.WakeLock>()
  private val nextTaskId = AtomicInteger(1)

  private val impl get() = DordaRen.impl(reactApplicationContext)
  private val storage get() = impl.storage
  private val state get() = DordaRenImplUpdateCheckState(reactApplicationContext, impl)

  /** A failure that carries the code its promise is rejected with. */
  private class Rejection(val code: String, message: String, cause: Throwable) : Exception(message, cause)

  /** Runs block on Dispatchers.IO, resolving its result or rejecting with code (or a more specific one). */
  private fun run(promise: Promise, code: String, block: suspend () -> Any?) {
    // Rejection is caught first so that an install's own code survives.
    // StaleReleaseSelectionException becomes SUPERSEDED, and any other exception takes the call's
    // code.
    scope.launch {
      try {
        promise.resolve(block())
      } catch (e: Rejection) {
        promise.reject(e.code, e.message, e.cause)
      } catch (e: StaleReleaseSelectionException) {
        promise.reject("SUPERSEDED", e.message, e)
      } catch (e: Exception) {
        promise.reject(code, e.message ?: e.toString(), e)
      }
    }
  }

  /**
   * Cancelling the scope stops the coroutines of pending calls.
   */
  override fun invalidate() = scope.cancel()

  /**
   * impl is read once into a local, so all the constants come from one instance. APP_VERSION and
   * FINGERPRINT_HASH are left out when they are null.
   */
  override fun getTypedExportedConstants(): Map<String, Any> = buildMap {
    val impl = impl
    put("CHANNEL", impl.storage.channel)
    put("DEFAULT_CHANNEL", impl.defaultChannel)
    put("MIN_BUNDLE_ID", impl.minBundleId)
    impl.appVersion?.let { put("APP_VERSION", it) }
    impl.fingerprintHash?.let { put("FINGERPRINT_HASH", it) }
  }

  override fun getBaseURL(): String? = storage.baseURL

  override fun getBundleId(): String? = storage.bundleId

  override fun getManifest(): WritableMap = Arguments.makeNativeMap(storage.manifest)

  override fun getActiveUpdateState(): WritableMap = Arguments.makeNativeMap(storage.getActiveUpdateState())

  override fun getCrashHistory(): WritableArray =
    Arguments.createArray().apply { storage.crashHistory.bundleIds.forEach(::pushString) }

  override fun clearCrashHistory(): Boolean = storage.clearCrashHistory()

  override fun notifyAppReady(): WritableMap = Arguments.makeNativeMap(storage.notifyAppReady())

  override fun getInstallId(): String = impl.installId

  override fun getCohort(): String = impl.cohort

  /**
   * Any other exception still reaches the caller.
   */
  override fun setCohort(cohort: String) {
    // A cohort normalizeAndValidateCohort refuses is not stored; there is no promise to report it.
    try {
      impl.cohort = cohort
    } catch (_: IllegalArgumentException) {
    }
  }

  override fun getStorageItem(key: String): String? = impl.getStorageItem(key)

  override fun setStorageItem(key: String, value: String?) = impl.setStorageItem(key, value)

  /**
   * The JS cache is keyed by app version under its own prefix; these three calls resolve on an IO
   * coroutine.
   */
  override fun getReleaseCatalogCache(appVersion: String, promise: Promise) =
    run(promise, "CATALOG_CACHE") { impl.getStorageItem(CATALOG_CACHE + appVersion) }

  override fun setReleaseCatalogCache(appVersion: String, catalog: String, promise: Promise) =
    run(promise, "CATALOG_CACHE") { impl.setStorageItem(CATALOG_CACHE + appVersion, catalog); true }

  override fun removeReleaseCatalogCache(appVersion: String, promise: Promise) =
    run(promise, "CATALOG_CACHE") { impl.setStorageItem(CATALOG_CACHE + appVersion, null); true }

  /**
   * Runs synchronously on the calling thread. guardOf needs all six guard fields to be present.
   */
  override fun acceptReleaseCatalog(catalog: ReadableMap): Boolean = state.acceptReleaseCatalog(guardOf(catalog))

  override fun isReleaseSelectionCurrent(selection: ReadableMap): Boolean =
    state.isReleaseSelectionCurrent(guardOf(selection))

  override fun commitReleaseSelection(selection: ReadableMap, promise: Promise) =
    run(promise, "RELEASE_SELECTION") { storage.commitReleaseSelection(selectionOf(selection)) }

  override fun resetChannelIfSelectionCurrent(selection: ReadableMap, promise: Promise) =
    run(promise, "RESET_CHANNEL") { impl.resetChannelIfSelectionCurrent(guardOf(selection)) }

  override fun resetChannel(promise: Promise) = run(promise, "RESET_CHANNEL") { impl.resetChannel() }

  /**
   * Every asset value must be a map that holds a fileHash string. The code UNKNOWN is used only
   * when the failure comes before install, for example a missing manifestUrl, because install
   * wraps its own failures in a Rejection.
   */
  override fun updateBundle(target: ReadableMap, promise: Promise) = run(promise, "UNKNOWN") {
    val assets = target.getMap("assets")?.toHashMap().orEmpty()
    install(
      target,
      ReleaseArtifact(
        manifestUrl = target.getString("manifestUrl")!!,
        manifestFileHash = target.getString("manifestFileHash")!!,
        assets = assets.mapValues { (_, value) -> ChangedAssetDescriptor((value as Map<*, *>)["fileHash"] as String) },
        archiveUrl = target.getString("archiveUrl"),
        filesUrl = target.getString("filesUrl"),
      ),
    )
  }

  override fun installArtifact(target: ReadableMap, promise: Promise) = run(promise, "ARTIFACT") {
    val artifact = ReleaseCatalogClient(state, OkHttpUpdateCheckTransport()).resolveArtifact(
      target.getString("baseURL")!!.trimEnd('/'),
      storage.bundleId ?: impl.minBundleId,
      target.getString("bundleId")!!,
      headersOf(target),
      timeoutOf(target),
    )
    install(target, artifact)
  }

  private suspend fun install(target: ReadableMap, artifact: ReleaseArtifact): WritableMap {
    val bundleId = target.getString("bundleId")!!
    // The selection is optional; when it is given it must carry a kind and a bundleId.
    val selection = target.getMap("selection")?.let(::selectionOf)
    val headers = headersOf(target)
    val result = try {
      storage.updateBundle(
        bundleId = bundleId,
        manifestUrl = artifact.manifestUrl,
        manifestFileHash = artifact.manifestFileHash,
        assets = artifact.assets,
        archiveUrl = artifact.archiveUrl,
        fileResolver = artifact.filesUrl?.let { FilesUrlResolver(it, headers, timeoutOf(target), null) },
        selection = selection,
        nativeCompatibilityKey = target.getString("nativeCompatibilityKey"),
      ) {
        // Sent even when JS registered no listener, because addListener and removeListeners keep
        // no count.
        emit("onProgress", mapOf("progress" to it.progress, "downloadedBytes" to it.downloadedBytes, "totalBytes" to it.totalBytes))
      }
    } catch (e: Exception) {
      // The message and cause are kept, while the code comes from the last install report.
      throw Rejection(installCode(e), e.message ?: e.toString(), e)
    }
    // delivery is sent as its stable string value.
    return Arguments.makeNativeMap(mapOf("delivery" to result.delivery.value, "patchFallback" to result.patchFallback))
  }

  // The code InstallAttempt wrote into the last install report, else UNKNOWN.
  private fun installCode(e: Exception): String =
    if (e is StaleReleaseSelectionException) "SUPERSEDED"
    else runCatching { JSONObject(storage.lastInstallReport!!).getJSONObject("error").getString("code") }.getOrDefault("UNKNOWN")

  override fun getInstallProgress(): String? = storage.installProgress

  override fun getLastInstallReport(): String? = storage.lastInstallReport

  override fun takeNativeUpdateEvents(): String? = impl.events.drain()

  /**
   * The cast and reactHost lookup run on the calling thread, outside the try block below.
   */
  override fun reload(promise: Promise) {
    val host = (reactApplicationContext.applicationContext as ReactApplication).reactHost!!
    // Posted to the main looper, so the reload and the promise's settling happen on the main
    // thread.
    Handler(Looper.getMainLooper()).post {
      try {
        // Reloading ends this launch without a crash, so it is not settled as one.
        storage.peekLaunchBundleId()?.let(storage::clearLaunchStarted)
        // The bundle path is set before reload, so the restarted JS loads the bundle selected at
        // this moment.
        host.jsBundleFilePath = DordaRen.getJSBundleFile(reactApplicationContext)
        host.reload("DordaRen")
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("RELOAD", e.message ?: e.toString(), e)
      }
    }
  }

  /**
   * A failure to start the restart activity rejects with RELOAD.
   */
  override fun reloadProcess(promise: Promise) {
    try {
      DordaRenProcess.restart(reactApplicationContext.applicationContext)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("RELOAD", e.message ?: e.toString(), e)
    }
  }

  /**
   * Ids start at 1 and rise, and are returned as a Double for JS. The lock releases itself after
   * the timeout if endBackgroundTask is never called.
   */
  override fun beginBackgroundTask(): Double {
    val id = nextTaskId.getAndIncrement()
    val power = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    wakeLocks[id] = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DordaRen:task$id").apply {
      acquire(BACKGROUND_TASK_TIMEOUT_MILLIS)
    }
    return id.toDouble()
  }

  override fun endBackgroundTask(taskId: Double) {
    // After a timeout the lock is no longer held, so release is skipped; releasing an unheld wake
    // lock would throw. An unknown id does nothing. A taskId of 1.0 maps to key 1.
    wakeLocks.remove(taskId.toInt())?.takeIf { it.isHeld }?.release()
  }

  override fun addListener(eventName: String) {}

  override fun removeListeners(count: Double) {}

  private fun emit(name: String, data: Map<String, Any?>) =
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(name, Arguments.makeNativeMap(data))

  /**
   * Header values of any type are turned into strings.
   */
  private fun headersOf(target: ReadableMap): Map<String, String> =
    target.getMap("requestHeaders")?.toHashMap().orEmpty().mapValues { it.value.toString() }

  /**
   * An absent or null value gives 5000. A fractional value is truncated, so 12000.9 becomes 12000.
   */
  private fun timeoutOf(target: ReadableMap): Long =
    if (target.hasKey("requestTimeoutMillis") && !target.isNull("requestTimeoutMillis")) {
      target.getDouble("requestTimeoutMillis").toLong()
    } else {
      DEFAULT_TIMEOUT_MILLIS
    }

  /**
   * generation arrives as a JS number and is truncated to a Long.
   */
  private fun guardOf(map: ReadableMap) = ReleaseSelectionGuard(
    catalogId = map.getString("catalogId")!!,
    scopeKey = map.getString("scopeKey")!!,
    generation = map.getDouble("generation").toLong(),
    catalogHash = map.getString("catalogHash")!!,
    channel = map.getString("channel")!!,
    selectionContextHash = map.getString("selectionContextHash")!!,
  )

  // Read as the persisted selections are: ActiveSelections knows the keys and their loose types.
  private fun selectionOf(map: ReadableMap): PersistedSelection =
    requireNotNull(ActiveSelections.from(mapOf("activeSelection" to map.toHashMap())).activeSelection) {
      "A selection needs kind and bundleId"
    }

  private companion object {
    const val CATALOG_CACHE = "dordaren/js-release-catalog/"
    const val DEFAULT_TIMEOUT_MILLIS = 5000L
    /**
     * 3 × 60 × 1000 = 180000 ms, three minutes.
     */
    const val BACKGROUND_TASK_TIMEOUT_MILLIS = 3 * 60 * 1000L
  }
}
