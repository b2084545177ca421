/*
 * One DordaRen instance's native side: its bundle storage, its key-value items (storage.json), its
 * install id and cohort, and the network it sees. DordaRenImplUpdateCheckState adapts it to the
 * update check.
 */
package com.dordaren

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.UUID

/**
 * Every value below is read once, when the instance is built, except cohort and installId, which
 * are read from the items on each access. The parameter context is replaced by its application
 * context, so an Activity passed in is not kept alive by this instance.
 */
internal class DordaRenImpl(
  context: Context,
  val name: String,
  values: MainImplValues,
) {
  private val context = context.applicationContext
  private val environment = DordaRenInstanceEnvironment(name)
  /**
   * All of this instance's key-value reads and writes go through this one service, backed by the
   * file DordaRenInstanceEnvironment names for the instance.
   */
  private val items = KeyValueStorageService(environment.keyValueStorageFile(this.context))
  val defaultChannel = values.channel
  val fingerprintHash = values.fingerprintHash
  val minBundleId = NativeBuildValues.getMinBundleId()
  val appVersion = NativeBuildValues.getAppVersion(this.context)
  /**
   * The bundle storage gets an empty string when the app version is null. The installer gets a
   * reference to currentNetworkTransport, so it can ask about the network at install time rather
   * than at construction.
   */
  val storage =
    BundleStorage(
      environment.noBackupRoot(this.context),
      defaultChannel,
      minBundleId,
      appVersion.orEmpty(),
      BundleInstaller(AssetBuiltInAssetResolver(this.context.assets), values.publicKey, ::currentNetworkTransport),
    )
  /**
   * The key lambda runs on every queue call, so a later cohort change sends new events to a new
   * key and leaves older ones under the old key. For example, app version "1.2", minBundleId "b0"
   * and cohort "17" give "dordaren/events/1.2/b0/17".
   */
  val events =
    NativeUpdateEventQueue(::getStorageItem, ::setStorageItem) {
      NativeUpdateEventQueue.storageKeyOf(appVersion.orEmpty(), minBundleId, cohort)
    }

  fun getStorageItem(key: String): String? = items.get(key)

  fun setStorageItem(key: String, value: String?) = items.set(key, value)

  /** Made once per install and kept. */
  val installId: String
    /**
     * Synchronized, so two first readers cannot each create and store a different UUID. The cohort
     * getter depends on this id: hashCode().mod(...) keeps a negative hash in range, so with a
     * size of 1000 a hash of -7 gives 993, plus 1, giving cohort "994".
     */
    @Synchronized get() = getStorageItem(INSTALL_ID_KEY) ?: UUID.randomUUID().toString().also { setStorageItem(INSTALL_ID_KEY, it) }

  /** The kept cohort, else a numeric cohort 1..1000 derived from the install id. */
  var cohort: String
    get() = getStorageItem(COHORT_KEY) ?: (installId.hashCode().mod(ReleaseSelector.NUMERIC_COHORT_SIZE) + 1).toString()
    // An invalid cohort throws before anything is stored.
    set(value) = setStorageItem(COHORT_KEY, NativeUpdateChecker.normalizeAndValidateCohort(value))

  suspend fun resetChannel(): Boolean = storage.resetChannel()

  /**
   * The six guard values are passed in the order the storage expects them; the two other callers
   * of the storage repeat that same order.
   */
  suspend fun resetChannelIfSelectionCurrent(guard: ReleaseSelectionGuard): Boolean =
    storage.resetChannelIfSelectionCurrent(
      guard.catalogId, guard.scopeKey, guard.generation, guard.catalogHash, guard.channel, guard.selectionContextHash,
    )

  /**
   * Returns null only when there is no connectivity service. It returns OFFLINE when there is no
   * active network, or when reading its capabilities fails or yields null.
   */
  fun currentNetworkTransport(): UpdateFailureTransport? {
    val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
    val capabilities = runCatching { connectivity.getNetworkCapabilities(connectivity.activeNetwork) }.getOrNull()
      ?: return UpdateFailureTransport.OFFLINE
    // The checks run in this order, so a network that reports both Wi-Fi and cellular counts as
    // WIFI.
    return when {
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> UpdateFailureTransport.WIFI
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> UpdateFailureTransport.CELLULAR
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> UpdateFailureTransport.ETHERNET
      else -> UpdateFailureTransport.OTHER
    }
  }

  /**
   * These keys share one key space with the items JS sets through setStorageItem, so a JS write to
   * either key replaces the kept value.
   */
  private companion object {
    const val INSTALL_ID_KEY = "dordaren/install-id"
    const val COHORT_KEY = "dordaren/cohort"
  }
}

/** The update check's view of a DordaRenImpl; events queue in its storage items. */
internal class DordaRenImplUpdateCheckState(
  private val context: Context,
  private val impl: DordaRenImpl,
) : QueuedUpdateCheckState {
  /**
   * The storage is read through impl on each use, so this adapter holds no copy of it.
   */
  private val storage get() = impl.storage
  override val cohort: String get() = impl.cohort
  override val minBundleId: String get() = impl.minBundleId
  override val defaultChannel: String get() = impl.defaultChannel
  /**
   * An empty string stands for "no downloaded bundle".
   */
  override val bundleId: String get() = storage.bundleId.orEmpty()
  override val channel: String get() = storage.channel
  override val fingerprintHash: String get() = impl.fingerprintHash.orEmpty()
  override val appVersion: String get() = impl.appVersion.orEmpty()
  override val crashHistory: List<String> get() = storage.crashHistory.bundleIds
  /**
   * Only OFFLINE counts as offline; a null transport (no connectivity service) counts as online.
   */
  override val isOffline: Boolean get() = impl.currentNetworkTransport() == UpdateFailureTransport.OFFLINE
  override val activeUpdateState: ActiveSelections get() = ActiveSelections.from(storage.getActiveUpdateState())

  override fun getStorageItem(key: String): String? = impl.getStorageItem(key)

  override fun setStorageItem(key: String, value: String?) = impl.setStorageItem(key, value)

  /**
   * The prefix differs from the module's "dordaren/js-release-catalog/", so this cache and the JS
   * cache never share keys. For example, partition "/c/1.2" is kept under
   * "dordaren/release-catalog//c/1.2".
   */
  override fun getReleaseCatalogCache(partition: String): String? = getStorageItem(CATALOG_CACHE + partition)

  /**
   * The item write returns nothing to check, so success is always reported.
   */
  override fun setReleaseCatalogCache(partition: String, payload: String): Boolean {
    setStorageItem(CATALOG_CACHE + partition, payload)
    return true
  }

  /**
   * Storing null removes the item.
   */
  override fun removeReleaseCatalogCache(partition: String): Boolean {
    setStorageItem(CATALOG_CACHE + partition, null)
    return true
  }

  override suspend fun commitReleaseSelection(selection: PersistedSelection): Boolean =
    storage.commitReleaseSelection(selection)

  override fun acceptReleaseCatalog(guard: ReleaseSelectionGuard): Boolean = storage.acceptReleaseCatalog(
    guard.catalogId, guard.scopeKey, guard.generation, guard.catalogHash, guard.channel, guard.selectionContextHash,
  )

  override fun isReleaseSelectionCurrent(guard: ReleaseSelectionGuard): Boolean = storage.isReleaseSelectionCurrent(
    guard.catalogId, guard.scopeKey, guard.generation, guard.catalogHash, guard.channel, guard.selectionContextHash,
  )

  override suspend fun resetChannelIfSelectionCurrent(guard: ReleaseSelectionGuard): Boolean =
    impl.resetChannelIfSelectionCurrent(guard)

  /**
   * A FilesUrlResolver is built only when the request carries a filesUrl. Only the fraction from
   * each progress report is passed on; the byte counts are dropped.
   */
  override suspend fun updateBundle(request: StageBundleRequest, onProgress: ((Double) -> Unit)?): UpdateBundleResult =
    storage.updateBundle(
      bundleId = request.bundleId,
      manifestUrl = request.manifestUrl,
      manifestFileHash = request.manifestFileHash,
      assets = request.assets,
      archiveUrl = request.archiveUrl,
      fileResolver = request.filesUrl?.let {
        FilesUrlResolver(it, request.requestHeaders, request.requestTimeoutMillis, request.onFilesResponse)
      },
      selection = request.selection,
      nativeCompatibilityKey = request.nativeCompatibilityKey,
    ) { onProgress?.invoke(it.progress) }

  /**
   * Each call replaces the previously recorded recovery config under the single fixed key.
   */
  override fun recordRecoveryRequest(request: NativeCheckRequest) =
    setStorageItem(RecoveryCheckConfig.KEY, RecoveryCheckConfig.of(request).toJson())

  override fun currentNetworkTransport(): UpdateFailureTransport? = impl.currentNetworkTransport()

  private companion object {
    const val CATALOG_CACHE = "dordaren/release-catalog/"
  }
}
