/*
 * Holds the settings for one update check in properties fixed at construction.
 */
package com.dordaren

public class DordaRenCheckOptions
    /**
     * Only updateStrategy is required; other options default to null or no headers.
     */
    constructor(
        public val updateStrategy: DordaRenUpdateStrategy,
        public val channel: String? = null,
        public val requestHeaders: Map<String, String> = emptyMap(),
        public val requestTimeoutMillis: Long? = null,
        public val baseURL: String? = null,
        public val nativeCompatibilityKey: String? = null,
    )
