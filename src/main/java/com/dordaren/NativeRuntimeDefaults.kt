/*
 * Each field is volatile, so a value written on one thread is seen by later readers on any other
 * thread without locking.
 */
package com.dordaren

/**
 * Runtime-set values for the android runtime, with the fingerprint hash baked
 * into the native build as fallback.
 */
object NativeRuntimeDefaults {
    @Volatile
    var channel: String? = null

    @Volatile
    var fingerprintHash: String? = null

    @Volatile
    var isolationKey: String? = null

    @Volatile
    var publicKey: String? = null

    /** Fingerprint hash baked into the native build; an empty value reads as null. */
    @Volatile
    var buildFingerprintHash: String? = DordaRenBuildFingerprintHash.get().takeIf { it.isNotEmpty() }
}
