/*
 * Reads a loosely typed state map into two optional persisted selections, active and stable. Each
 * entry is decoded on its own, so one malformed entry does not affect the other.
 */
package com.dordaren

class ActiveSelections(
  val activeSelection: PersistedSelection?,
  val stableSelection: PersistedSelection?
) {
  companion object {
    fun from(state: Map<String, Any?>): ActiveSelections = ActiveSelections(
      selectionOf(state["activeSelection"]),
      selectionOf(state["stableSelection"])
    )

    @Suppress("UNCHECKED_CAST")
    private fun selectionOf(value: Any?): PersistedSelection? {
      // A value that is not a map, including null or a missing key, yields no selection rather
      // than an error.
      val record = value as? Map<String, Any?> ?: return null
      // kind and bundleId are required, and a missing or non-string value makes the whole
      // selection null; channel falls back to empty; generation accepts any numeric type, so an
      // Int 3 becomes 3L.
      return PersistedSelection(
        kind = record["kind"] as? String ?: return null,
        releaseId = record["releaseId"] as? String,
        bundleId = record["bundleId"] as? String ?: return null,
        catalogId = record["catalogId"] as? String,
        scopeKey = record["scopeKey"] as? String,
        generation = (record["generation"] as? Number)?.toLong(),
        catalogHash = record["catalogHash"] as? String,
        channel = record["channel"] as? String ?: "",
        selectionContextHash = record["selectionContextHash"] as? String,
        label = releaseLabel(record["label"]),
      )
    }
  }
}
