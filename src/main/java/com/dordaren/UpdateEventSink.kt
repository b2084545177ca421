/*
 * Declares a sink that adds named JSON payloads and removes them by name.
 */
package com.dordaren

import org.json.JSONException
import org.json.JSONObject

// Receives named event payloads and their removal.
interface UpdateEventSink {
    @Throws(JSONException::class)
    fun add(name: String, payload: JSONObject, cohort: String? = null)

    fun remove(name: String)
}
