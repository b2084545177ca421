/*
 * Process-wide configuration read before the "main" instance exists. Values that DordaRenOptions
 * claim for main are recorded as runtime defaults, which native config answers before the
 * manifest's meta-data, so main is created with them. SignatureVerifier checks manifests against
 * the configured public key.
 */
package com.dordaren

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

object DordaRenConfig {
  var recordedChannel: String? by NativeRuntimeDefaults::channel
  var recordedFingerprintHash: String? by NativeRuntimeDefaults::fingerprintHash
  var recordedPublicKey: String? by NativeRuntimeDefaults::publicKey

  val channel: String? get() = recordedChannel
  val fingerprintHash: String? get() = recordedFingerprintHash
  val publicKey: String? get() = recordedPublicKey
}

object NativeConfigUtils {
  const val CHANNEL_KEY = "com.dordaren.CHANNEL"
  const val PUBLIC_KEY_KEY = "com.dordaren.PUBLIC_KEY"

  /** The runtime-set value for key, else the application's manifest meta-data. */
  fun getString(context: Context, key: String): String? {
    val runtime = when (key) {
      CHANNEL_KEY -> NativeRuntimeDefaults.channel
      PUBLIC_KEY_KEY -> NativeRuntimeDefaults.publicKey
      else -> null
    }
    if (!runtime.isNullOrEmpty()) return runtime
    val metaData = runCatching {
      @Suppress("DEPRECATION")
      context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
    }.getOrNull()
    return metaData?.getString(key)?.takeIf { it.isNotEmpty() }
  }
}

object SignatureVerifier {
  fun getPublicKeyFromConfig(context: Context): String? =
    NativeConfigUtils.getString(context, NativeConfigUtils.PUBLIC_KEY_KEY)

  /** publicKey is the base64 X.509 SubjectPublicKeyInfo of an RSA key; the signature is SHA256withRSA. */
  fun verify(publicKey: String, signedText: String, signature: String): Boolean = runCatching {
    val key = KeyFactory.getInstance("RSA")
      .generatePublic(X509EncodedKeySpec(Base64.decode(publicKey.filterNot(Char::isWhitespace), Base64.DEFAULT)))
    Signature.getInstance("SHA256withRSA").run {
      initVerify(key)
      update(signedText.toByteArray())
      verify(Base64.decode(signature, Base64.DEFAULT))
    }
  }.getOrDefault(false)
}
