package com.dordaren

/**
 * Base configuration options for initializing a runtime update client.
 */
open class RuntimeClientOptions(
  /** Base URL of the update server. */
  val baseURL: String,
  /** Additional HTTP request headers included in server requests. */
  val requestHeaders: Map<String, String> = emptyMap(),
  /** Timeout for update requests in milliseconds. */
  val requestTimeoutMillis: Long = 5000L,
  /** OTA client state namespace. Defaults to "main". */
  val name: String = "main",
  /** Update channel used by this client. */
  val channel: String? = null,
  /** Fingerprint hash used by this client. */
  val fingerprintHash: String? = null,
  /** Public key for bundle signature verification. */
  val publicKey: String? = null,
  /** Bundled asset file name used as the built-in fallback bundle. */
  val bundleAssetName: String
)
