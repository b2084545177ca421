/*
 * Records which bundle was rejected, when, and under which native build id, and converts the
 * record to and from JSON.
 */
package com.dordaren

import org.json.JSONObject

data class RejectedBundleEntry(
  val bundleId: String,
  val rejectedAt: Long,
  val nativeBuildId: String
) {
  fun toJson(): JSONObject {
    return JSONObject().apply {
      put("bundleId", bundleId)
      put("rejectedAt", rejectedAt)
      put("nativeBuildId", nativeBuildId)
    }
  }

  companion object {
    fun fromJson(json: JSONObject): RejectedBundleEntry? {
      val bundleId = optNullableString(json, "bundleId") ?: return null
      val nativeBuildId = optNullableString(json, "nativeBuildId") ?: return null
      return RejectedBundleEntry(
        bundleId = bundleId,
        rejectedAt = json.optLong("rejectedAt", 0L),
        nativeBuildId = nativeBuildId
      )
    }
  }
}
