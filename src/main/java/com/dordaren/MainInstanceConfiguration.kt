/*
 * Guards the channel, fingerprintHash and publicKey that DordaRenOptions set for the instance
 * named "main". snapshot stores the values main is created with. claim checks options against
 * those values, or, before creation, against what DordaRenConfig holds, and throws on a mismatch
 * before changing anything. Accepted values stay claimed so that warnIfLegacyWriteOverrides can
 * log when another writer replaces one. Each entry point locks the shared instance.
 */
package com.dordaren

import android.content.Context
import android.util.Log

class MainInstanceConfiguration {
    companion object {
        private const val TAG = "DordaRenConfig"

        val shared = MainInstanceConfiguration()
    }

    private class Field(
        val name: String,
        val requested: String?,
        val held: String?,
        val inUse: String?
    )

    /**
     * Set only by snapshot; while it is null, claim treats main as not yet created.
     */
    var createdWith: MainImplValues? = null
        @Synchronized get
        private set
    /**
     * Maps a field name to the option value that claim accepted; warnIfLegacyWriteOverrides
     * consumes it.
     */
    private var claimed: Map<String, String> = emptyMap()

    /**
     * Volatile so that a replaced sink is seen by whichever thread logs the warning.
     */
    @Volatile
    internal var logWarning: (String) -> Unit = { message ->
        Log.w(TAG, message)
    }

    /** @brief Records values selected before `main` was created. */
    @Synchronized
    fun snapshot(context: Context): MainImplValues {
        return MainImplValues.read(context).also { createdWith = it }
    }

    @Synchronized
    fun claim(options: DordaRenOptions) {
        claim(options, createdWith)
    }

    @Synchronized
    fun claim(options: DordaRenOptions, createdWith: MainImplValues?) {
        // Once main exists its values are fixed, so a request must equal them exactly, even where
        // the in-use value is null. Before that, only a differing held value conflicts. Example:
        // with channel "beta" in use, a request for "prod" throws.
        val created = createdWith != null
        val fields = listOf(
            Field(
                name = "channel",
                requested = options.channel.nonEmpty(),
                held = DordaRenConfig.channel.nonEmpty(),
                inUse = createdWith?.channel
            ),
            Field(
                name = "fingerprintHash",
                requested = options.fingerprintHash.nonEmpty(),
                held = DordaRenConfig.fingerprintHash.nonEmpty(),
                inUse = createdWith?.fingerprintHash
            ),
            Field(
                name = "publicKey",
                requested = options.publicKey.nonEmpty(),
                held = DordaRenConfig.publicKey.nonEmpty(),
                inUse = createdWith?.publicKey
            )
        )

        // Validate before any mutation so a rejected claim leaves
        // DordaRenConfig and the claimed map unchanged.
        for (field in fields) {
            // An empty or absent option requests nothing and never conflicts.
            val requested = field.requested ?: continue
            val conflicts = if (created) {
                field.inUse != requested
            } else {
                field.held != null && field.held != requested
            }
            if (conflicts) {
                throw IllegalArgumentException(
                    "DordaRen instance \"main\" was already created with another ${field.name}"
                )
            }
        }

        claimed = claimed + fields.mapNotNull { field ->
            field.requested?.let { field.name to it }
        }
        // Main already runs on its values, so nothing is recorded into DordaRenConfig.
        if (created) return

        options.channel.nonEmpty()?.let { DordaRenConfig.recordedChannel = it }
        options.fingerprintHash.nonEmpty()?.let { DordaRenConfig.recordedFingerprintHash = it }
        options.publicKey.nonEmpty()?.let { DordaRenConfig.recordedPublicKey = it }
    }

    @Synchronized
    fun warnIfLegacyWriteOverrides(source: String, written: Map<String, String?>) {
        val overridden = written.mapNotNull { (field, value) ->
            val requested = claimed[field] ?: return@mapNotNull null
            if (requested == value.nonEmpty()) return@mapNotNull null
            // The warning names publicKey without showing its value.
            if (field == "publicKey") return@mapNotNull "publicKey"
            // Example: a claimed channel "beta" with "alpha" written gives channel "beta" with
            // "alpha"; a null or empty write shows none.
            val current = value.nonEmpty()?.let { "\"$it\"" } ?: "none"
            "$field \"$requested\" with $current"
        }

        // Every written field drops its claim, so later writes to it never warn again.
        claimed = claimed - written.keys

        if (overridden.isEmpty()) return
        logWarning(
            "$source replaced the ${overridden.joinToString()} that DordaRenOptions " +
                "of instance \"main\" set. It is deprecated: pass " +
                "channel, fingerprintHash, and publicKey only through DordaRenOptions."
        )
    }

    private fun String?.nonEmpty(): String? =
        if (this != null && isNotEmpty()) this else null
}
