/*
 * Bundles channel, fingerprint hash, public key and isolation key into one value. read(context)
 * fills them from NativeBuildValues, SignatureVerifier config and NativeRuntimeDefaults.
 */
package com.dordaren

import android.content.Context

class MainImplValues(
  val channel: String,
  val fingerprintHash: String?,
  val publicKey: String?,
  val isolationKey: String?
) {
  companion object {
    fun read(context: Context): MainImplValues = MainImplValues(
      channel = NativeBuildValues.getChannel(context),
      fingerprintHash = NativeBuildValues.getFingerprintHash(),
      publicKey = SignatureVerifier.getPublicKeyFromConfig(context),
      isolationKey = NativeRuntimeDefaults.isolationKey
    )
  }
}
