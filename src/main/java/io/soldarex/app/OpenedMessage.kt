/*
 * Stores the data of the swarm push notification that opened the app as a JSON string until JS
 * takes it. MainActivity calls keep on every incoming intent, and take returns the stored text and
 * clears it, so each message is delivered once. An empty string means nothing is pending.
 */
package io.soldarex.app

import android.content.Intent
import org.json.JSONObject

/**
 * Holds the data of the push notification that was tapped to open the app, until JS
 * takes it.
 */
object OpenedMessage {
    /**
     * Volatile so a value written by keep is visible to take on another thread; a newer keep
     * overwrites an unread one.
     */
    @Volatile
    private var json: String = ""

    /** Capture the tapped notification's data extras (PushService puts them on the intent). */
    @Synchronized
    fun keep(intent: Intent?) {
        val extras = intent?.extras ?: return
        // Only intents that carry a "type" extra, which PushService copies from the push data, are
        // treated as swarm messages.
        if (extras.getString("type") == null) return // not a swarm push
        val obj = JSONObject()
        for (key in extras.keySet()) {
            // Drop FCM's own wrapper keys; keep the app's data fields.
            if (key.startsWith("google.") || key.startsWith("gcm.") || key == "from" ||
                key == "collapse_key"
            ) continue
            // Non-string extras are dropped, because getString returns null for them.
            extras.getString(key)?.let { obj.put(key, it) }
        }
        json = obj.toString()
        // Consume it so the same intent is not captured again.
        intent.removeExtra("type")
    }

    /** Returns and clears the pending message. */
    @Synchronized
    fun take(): String {
        // Returns "" when nothing is pending.
        val value = json
        json = ""
        return value
    }
}
