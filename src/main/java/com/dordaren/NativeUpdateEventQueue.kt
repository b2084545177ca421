/*
 * Keeps the update check's events in key-value storage until JS takes them. Each key holds a JSON
 * array of {name, payload} entries; the key is built from the app version, the minimum bundle id
 * and the cohort, so events of another build or cohort are never mixed in. The module that drains
 * them and the update check that adds them hold queues of their own over the same items, so every
 * queue takes one process-wide lock.
 */
package com.dordaren

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class NativeUpdateEventQueue(
  private val getStorageItem: (String) -> String?,
  private val setStorageItem: (String, String?) -> Unit,
  private val storageKey: () -> String,
) {
  @Throws(JSONException::class)
  fun add(name: String, payload: JSONObject, key: String?) = synchronized(NativeUpdateEventQueue) {
    val storage = key ?: storageKey()
    setStorageItem(storage, read(storage).put(JSONObject().put("name", name).put("payload", payload)).toString())
  }

  fun remove(name: String) = synchronized(NativeUpdateEventQueue) {
    val storage = storageKey()
    val events = read(storage)
    val kept = JSONArray()
    for (index in 0 until events.length()) {
      events.getJSONObject(index).takeIf { it.optString("name") != name }?.let(kept::put)
    }
    setStorageItem(storage, if (kept.length() == 0) null else kept.toString())
  }

  /** Returns the queued events as a JSON array and clears them; null when none are queued. */
  fun drain(): String? = synchronized(NativeUpdateEventQueue) {
    val storage = storageKey()
    val events = getStorageItem(storage) ?: return null
    setStorageItem(storage, null)
    events
  }

  // A damaged entry is dropped rather than blocking every later event.
  private fun read(key: String): JSONArray =
    getStorageItem(key)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()

  companion object {
    fun storageKeyOf(appVersion: String, minBundleId: String, cohort: String?): String =
      "dordaren/events/$appVersion/$minBundleId/${cohort.orEmpty()}"
  }
}
