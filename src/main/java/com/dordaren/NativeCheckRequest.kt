/*
 * Describes one native update check. The secondary constructor merges the instance-wide client
 * options with the options of a single call. The check's base URL and timeout win when they are
 * set, and the channel and compatibility key come only from the check.
 */
package com.dordaren

class NativeCheckRequest(
    val baseURL: String,
    val updateStrategy: DordaRenUpdateStrategy,
    val requestHeaders: Map<String, String> = emptyMap(),
    val channel: String? = null,
    val requestTimeoutMillis: Long = 5000L,
    val allowsOlderThanBuiltIn: Boolean = false,
    val nativeCompatibilityKey: String? = null
) {
    /**
     * @brief Resolves instance options and one call's check options into a request.
     * Instance headers apply only when the check targets the instance base URL.
     */
    constructor(
        instance: RuntimeClientOptions,
        check: DordaRenCheckOptions,
        allowsOlderThanBuiltIn: Boolean = false
    ) : this(
        baseURL = check.baseURL ?: instance.baseURL,
        updateStrategy = check.updateStrategy,
        requestHeaders = LinkedHashMap(
            if ((check.baseURL ?: instance.baseURL) == instance.baseURL) {
                // A check sent to a different base URL gets no instance headers, so those headers
                // never reach another server.
                instance.requestHeaders
            } else {
                emptyMap()
            }
        ).apply {
            // Header names match case-insensitively; the check's header replaces the instance's.
            for (pair in check.requestHeaders) {
                // Example: an instance "Authorization" and a check "authorization" leave only the
                // check's entry, placed last in the map's order.
                keys.removeAll { it.equals(pair.key, ignoreCase = true) }
                put(pair.key, pair.value)
            }
        },
        channel = check.channel,
        requestTimeoutMillis = check.requestTimeoutMillis ?: instance.requestTimeoutMillis,
        allowsOlderThanBuiltIn = allowsOlderThanBuiltIn,
        nativeCompatibilityKey = check.nativeCompatibilityKey
    )
}
