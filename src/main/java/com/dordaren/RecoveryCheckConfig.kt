/*
 * Holds the settings for a recovery update check and converts them to and from NativeCheckRequest.
 * It also stores them as versioned JSON under KEY, where toJson and parse form a round trip and
 * parse returns null for any payload whose shape or values fail its checks.
 */
package com.dordaren

import org.json.JSONObject

class RecoveryCheckConfig(
  val baseURL: String,
  val requestHeaders: Map<String, String>,
  val requestTimeoutMillis: Long,
  val updateStrategy: DordaRenUpdateStrategy,
) {
  fun toRequest(): NativeCheckRequest =
    NativeCheckRequest(
      baseURL = baseURL,
      updateStrategy = updateStrategy,
      requestHeaders = requestHeaders,
      requestTimeoutMillis = requestTimeoutMillis,
    )

  /**
   * The keys written here are exactly the ones parse reads back, and the timeout is written in
   * milliseconds under requestTimeoutMs.
   */
  fun toJson(): String =
    JSONObject()
      .put("version", VERSION)
      .put("baseURL", baseURL)
      .put("requestHeaders", JSONObject(requestHeaders))
      .put("requestTimeoutMs", requestTimeoutMillis)
      .put("updateStrategy", updateStrategy.value)
      .toString()

  companion object {
    const val KEY = "hot-updater/recovery-check-config"
    private const val VERSION = 1
    private const val DEFAULT_TIMEOUT_MS = 5_000L

    // The headers pass through effectiveHeaders before they are stored, so the raw request map is
    // not what gets kept.
    fun of(request: NativeCheckRequest): RecoveryCheckConfig =
      RecoveryCheckConfig(
        baseURL = request.baseURL,
        requestHeaders = effectiveHeaders(request.requestHeaders),
        requestTimeoutMillis = request.requestTimeoutMillis,
        updateStrategy = request.updateStrategy,
      )

    fun parse(value: String?): RecoveryCheckConfig? {
      val json = runCatching { JSONObject(value ?: return null) }.getOrNull() ?: return null
      // The version must equal the number 1, so a payload without a version, or with the version
      // stored as a string, is rejected.
      if (json.opt("version") != VERSION) return null
      val baseURL = json.opt("baseURL") as? String ?: return null
      runCatching { requireValidBaseURL(baseURL) }.getOrElse { return null }
      val strategyKey = json.opt("updateStrategy") as? String
      val updateStrategy = DordaRenUpdateStrategy.entries.firstOrNull { it.value == strategyKey }
                           ?: return null
      val headers = buildMap {
        if (json.has("requestHeaders")) {
          // Because buildMap is inline, these returns exit parse itself, so one non-string header
          // value discards the whole config.
          val headersJson = json.opt("requestHeaders") as? JSONObject ?: return null
          headersJson.keys().forEach { key -> put(key, headersJson.opt(key) as? String ?: return null) }
        }
      }
      val timeout =
        if (json.has("requestTimeoutMs")) {
          val number = json.opt("requestTimeoutMs") as? Number ?: return null
          val value = number.toDouble()
          // For example, 2500.7 becomes 2500, while 0.5, NaN or a negative value rejects the
          // config.
          if (!value.isFinite() || value < 1.0) return null
          value.toLong()
        } else DEFAULT_TIMEOUT_MS
      return RecoveryCheckConfig(baseURL, headers, timeout, updateStrategy)
    }
  }
}
