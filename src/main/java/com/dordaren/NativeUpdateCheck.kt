/*
 * Routes native update checks and channel resets to one NativeUpdateChecker per instance name.
 * Each checker is built on first use from the instance's DordaRenImpl, the application context
 * and an OkHttp transport. checkForUpdate first rejects calls from Hot Updater's restart process.
 * The reset entry points hand the checker a lambda that performs the reset on the impl.
 */
package com.dordaren

import android.content.Context

internal object NativeUpdateCheck {
    /** One checker per instance name, created on first use. */
    private val checkers: HashMap<String, NativeUpdateChecker> = hashMapOf()

    internal fun checker(
        context: Context,
        name: String,
        impl: () -> DordaRenImpl
    ): NativeUpdateChecker = synchronized(checkers) {
        // Creation happens under the map's lock, so concurrent first calls for a name share one
        // checker; only the first call uses impl and context.
        checkers.getOrPut(name) {
            NativeUpdateChecker(
                DordaRenImplUpdateCheckState(
                    context.applicationContext,
                    impl()
                ),
                OkHttpUpdateCheckTransport()
            )
        }
    }

    private fun requireAppProcess(context: Context, call: String) {
        // check throws IllegalStateException when the code runs in the restart process.
        check(!DordaRenProcess.isRestartProcess(context)) {
            "$call runs in the app's process, not Hot Updater's restart process"
        }
    }

    suspend fun checkForUpdate(
        context: Context,
        name: String,
        impl: () -> DordaRenImpl,
        request: NativeCheckRequest
    ): DordaRenUpdate? {
        requireAppProcess(context, "DordaRenInstance.checkForUpdate")
        return checker(context, name, impl).checkForUpdate(request)
    }

    suspend fun resetChannel(context: Context, impl: () -> DordaRenImpl): Boolean =
        resetChannel(context, "main", impl)

    suspend fun resetChannel(
        context: Context,
        name: String,
        impl: () -> DordaRenImpl
    ): Boolean {
        return checker(context, name, impl).resetChannel {
            impl().resetChannel()
        }
    }

    suspend fun resetChannelIfSelectionCurrent(
        context: Context,
        name: String,
        guard: ReleaseSelectionGuard,
        impl: () -> DordaRenImpl
    ): Boolean = checker(context, name, impl).resetChannel {
        impl().resetChannelIfSelectionCurrent(guard)
    }
}
