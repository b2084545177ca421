/*
 * Declares the state and operations an update check works with. It exposes read-only identity,
 * version, crash and offline properties, and a release catalog cache keyed by partition. Selection
 * checks take a ReleaseSelectionGuard, and bundle staging goes through updateBundle with a
 * StageBundleRequest.
 */
package com.dordaren

import org.json.JSONException

interface UpdateCheckState {
    val cohort: String
    val minBundleId: String
    val defaultChannel: String
    val bundleId: String
    val channel: String
    val fingerprintHash: String
    val appVersion: String
    val crashHistory: List<String>
    val isOffline: Boolean
    val activeUpdateState: ActiveSelections
    /**
     * The cache get, set and remove calls all take the same partition string as their key.
     */
    fun getReleaseCatalogCache(partition: String): String?
    fun setReleaseCatalogCache(partition: String, payload: String): Boolean
    fun removeReleaseCatalogCache(partition: String): Boolean
    suspend fun commitReleaseSelection(selection: PersistedSelection): Boolean
    fun acceptReleaseCatalog(guard: ReleaseSelectionGuard): Boolean
    fun isReleaseSelectionCurrent(guard: ReleaseSelectionGuard): Boolean
    suspend fun resetChannelIfSelectionCurrent(guard: ReleaseSelectionGuard): Boolean
    /**
     * Suspends, so it must be called from a coroutine; onProgress may be null to skip progress
     * reporting.
     */
    suspend fun updateBundle(request: StageBundleRequest, onProgress: ((Double) -> Unit)?): UpdateBundleResult
    // The network the device is on, for failures that the network may explain; null when unknown.
    fun currentNetworkTransport(): UpdateFailureTransport? = null
    // Default null: no event sink.
    fun eventSink(cohort: () -> String?): UpdateEventSink? = null

    /** Records a recovery request; does nothing by default. */
    @Throws(JSONException::class)
    fun recordRecoveryRequest(request: NativeCheckRequest) = Unit
}
