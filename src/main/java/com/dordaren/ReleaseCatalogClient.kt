/*
 * Fetches and validates release catalogs and resolves release artifacts over the update check's
 * transport, so every request is recorded. A fetched catalog is kept in the state's release catalog
 * cache, which answers instead of the server while the device is offline.
 */
package com.dordaren

import org.json.JSONArray
import org.json.JSONObject

internal class ReleaseCatalogClient(
  private val state: UpdateCheckState,
  private val transport: UpdateCheckTransport,
) {
  suspend fun fetchReleaseCatalog(
    baseURL: String,
    requestUrl: String,
    scope: ReleaseCatalogScope,
    requestHeaders: Map<String, String>,
    requestTimeoutMillis: Long,
  ): ReleaseCatalog? {
    val partition = requestUrl.removePrefix(baseURL)
    // While offline no request is made. The result is null when nothing is cached, and a damaged
    // cached body throws from parseCatalog.
    if (state.isOffline) return state.getReleaseCatalogCache(partition)?.let(::parseCatalog)
    // A 204 or empty answer yields null and leaves the cache as it was.
    val body = request(requestUrl, requestHeaders, requestTimeoutMillis, "catalog") ?: return null
    // The body is parsed before it is cached, so an invalid catalog throws and is never stored.
    return parseCatalog(body).also { state.setReleaseCatalogCache(partition, body) }
  }

  suspend fun resolveArtifact(
    baseURL: String,
    currentBundleId: String,
    desiredBundleId: String,
    requestHeaders: Map<String, String>,
    requestTimeoutMillis: Long,
  ): ReleaseArtifact {
    // Both ids are encoded as path segments, so "a b" becomes "a%20b" and a "/" inside an id
    // becomes "%2F".
    val url = "$baseURL/artifacts/android/${encodeURIComponent(currentBundleId)}/${encodeURIComponent(desiredBundleId)}"
    // An empty or 204 answer throws InvalidUpdateResponseException; a body that is not JSON throws
    // JSONException.
    val json = JSONObject(
      request(url, requestHeaders, requestTimeoutMillis, "artifact")
        ?: throw InvalidUpdateResponseException("Empty artifact response"),
    )
    // assets is required, and each of its entries must be an object that holds fileHash.
    val assets = json.getJSONObject("assets")
    return ReleaseArtifact(
      manifestUrl = json.getString("manifestUrl"),
      manifestFileHash = json.getString("manifestFileHash"),
      assets = assets.keys().asSequence().associateWith {
        ChangedAssetDescriptor(assets.getJSONObject(it).getString("fileHash"))
      },
      archiveUrl = optNullableString(json, "archiveUrl"),
      filesUrl = optNullableString(json, "filesUrl"),
    )
  }

  // A 204 answer carries no catalog; any other answer outside 2xx is an HTTP failure.
  private suspend fun request(url: String, headers: Map<String, String>, timeout: Long, resource: String): String? {
    val response = transport.execute(UpdateCheckRequest(url, headers, timeout, resource))
    // Any status outside 200..299 throws with that status; only 2xx answers return.
    if (response.status !in 200..299) throw UpdateHttpException(response.status)
    return response.body?.takeIf { response.status != 204 && it.isNotEmpty() }
  }

  private fun parseCatalog(body: String): ReleaseCatalog {
    val json = JSONObject(body)
    // generation must be a JSON number; a string such as "3" gives null here, and the catalog is
    // then refused.
    val generation = json.opt("generation") as? Number
    val catalogId = optNullableString(json, "catalogId")
    val scopeKey = optNullableString(json, "scopeKey")
    val catalogHash = optNullableString(json, "catalogHash")
    if (generation == null || catalogId == null || scopeKey == null || catalogHash == null) {
      throw InvalidUpdateResponseException("Received an invalid Release catalog")
    }
    return ReleaseCatalog(
      catalogId = catalogId,
      scopeKey = scopeKey,
      generation = generation.toLong(),
      catalogHash = catalogHash,
      fallbackPolicy = optNullableString(json, "fallbackPolicy"),
      releases = descriptors(json.optJSONArray("releases")),
      rollbackReleases = descriptors(json.optJSONArray("rollbackReleases")),
    )
  }

  /**
   * A missing array yields an empty list.
   */
  private fun descriptors(array: JSONArray?): List<ReleaseCatalogDescriptor> =
    (0 until (array?.length() ?: 0)).map { index ->
      val release = array!!.getJSONObject(index)
      val targets = release.optJSONArray("targetCohorts")
      // A missing releaseId throws. kind defaults to BUNDLE, shouldForceUpdate to false, and
      // rolloutCohortCount to the selector's default; a missing targetCohorts gives an empty list.
      ReleaseCatalogDescriptor(
        releaseId = optNullableString(release, "releaseId")
          ?: throw InvalidUpdateResponseException("Release without releaseId"),
        kind = optNullableString(release, "kind") ?: "BUNDLE",
        bundleId = optNullableString(release, "bundleId"),
        rolloutCohortCount = release.optInt("rolloutCohortCount", ReleaseSelector.DEFAULT_ROLLOUT_COHORT_COUNT),
        targetCohorts = (0 until (targets?.length() ?: 0)).map { targets!!.getString(it) },
        shouldForceUpdate = release.optBoolean("shouldForceUpdate", false),
        message = optNullableString(release, "message"),
        label = releaseLabel(release.opt("label")),
        nativeCompatibilityKey = optNullableString(release, "nativeCompatibilityKey"),
      )
    }
}

/** What takes the device from its current bundle to the desired one. */
internal class ReleaseArtifact(
  val manifestUrl: String,
  val manifestFileHash: String,
  val assets: Map<String, ChangedAssetDescriptor>,
  val archiveUrl: String?,
  val filesUrl: String?,
)
