/*
 * Reads values fixed by the app build or by runtime defaults: the package version name, the
 * configured channel, the minimum bundle id and the effective fingerprint hash.
 */
package com.dordaren

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object NativeBuildValues {
    /**
     * Channel used when native config has no com.dordaren.CHANNEL value.
     */
    const val DEFAULT_CHANNEL = "production"

    /** @brief Reads the current app's version name from package metadata. */
    fun getAppVersion(context: Context): String? {
        return try {
            val packageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(0),
                    )
                } else {
                    @Suppress("DEPRECATION") context.packageManager.getPackageInfo(
                        context.packageName,
                        0,
                    )
                }
            packageInfo.versionName
        } catch (_: Exception) {
            null
        }
    }

    /** @brief Reads the release channel from native config, defaulting to production. */
    fun getChannel(context: Context): String =
        NativeConfigUtils.getString(context, "com.dordaren.CHANNEL") ?: DEFAULT_CHANNEL

    /** @brief Reads the minimum bundle id. */
    fun getMinBundleId(): String = DordaRenMinBundleId.get()

    /** @brief Runtime fingerprint hash, falling back to the build fingerprint hash. */
    fun getFingerprintHash(): String? =
        NativeRuntimeDefaults.fingerprintHash?.takeIf { it.isNotEmpty() }
            ?: NativeRuntimeDefaults.buildFingerprintHash
}
