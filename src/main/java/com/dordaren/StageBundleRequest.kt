/*
 * Holds every input that UpdateCheckState.updateBundle takes, apart from its progress callback, as
 * one immutable value.
 */
package com.dordaren

/**
 * When omitted, the optional fields mean no files URL, no extra headers, a 5000 ms timeout, no
 * files callback and no compatibility key.
 */
data class StageBundleRequest(
    val bundleId: String,
    val channel: String,
    val manifestUrl: String,
    val manifestFileHash: String,
    val assets: Map<String, ChangedAssetDescriptor>,
    val archiveUrl: String?,
    val selection: PersistedSelection,
    val filesUrl: String? = null,
    val requestHeaders: Map<String, String> = emptyMap(),
    val requestTimeoutMillis: Long = 5000,
    // Called with the status code and body of the files response.
    val onFilesResponse: ((statusCode: Int, body: String) -> Unit)? = null,
    val nativeCompatibilityKey: String? = null,
)
