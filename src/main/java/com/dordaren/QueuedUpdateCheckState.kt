/*
 * Backs the event sink with a NativeUpdateEventQueue that persists through getStorageItem and
 * setStorageItem, using keys built from appVersion, minBundleId and a cohort.
 */
package com.dordaren

import org.json.JSONObject

internal interface QueuedUpdateCheckState : UpdateCheckState {
  fun getStorageItem(key: String): String?

  fun setStorageItem(key: String, value: String?)

  override fun eventSink(cohort: () -> String?): UpdateEventSink {
    // The default key is a lambda over cohort(), not a value fixed when the sink is built.
    val queue =
      NativeUpdateEventQueue(
        getStorageItem = ::getStorageItem,
        setStorageItem = ::setStorageItem,
        storageKey = { buildEventSinkName(cohort()) },
      )

    return object : UpdateEventSink {
      override fun add(name: String, payload: JSONObject, cohort: String?) {
        // An explicit cohort gets the same key format as the default, and a null cohort is passed
        // on to the queue as null.
        queue.add(name, payload, cohort?.let { buildEventSinkName(it) })
      }

      override fun remove(name: String) = queue.remove(name)
    }
  }

  private fun buildEventSinkName(cohort: String?): String =
    NativeUpdateEventQueue.storageKeyOf(appVersion, minBundleId, cohort)
}
