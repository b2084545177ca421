/*
 * Trims strings by a fixed whitespace set (ASCII controls, Unicode spaces, line separators, BOM);
 * releaseLabel only delegates to ReleaseCatalogs.
 */
package com.dordaren

fun releaseLabel(value: Any?): Long? = ReleaseCatalogs.releaseLabel(value)

fun String.trimJsWhitespace(): String {
  val start =
    indexOfFirst {
      !isJsWhitespace(it)
    }
      .takeIf { it >= 0 } ?: return ""
  val end = indexOfLast { !isJsWhitespace(it) }
  // end is inclusive: " ab " gives start 1, end 2, substring(1, 3) = "ab".
  return substring(start, end + 1)
}

fun isJsWhitespace(char: Char): Boolean =
  char in '\u0009'..'\u000D' ||
    char == '\u0020' ||
    char == '\u00A0' ||
    char == '\u1680' ||
    char in '\u2000'..'\u200A' ||
    char == '\u2028' ||
    char == '\u2029' ||
    char == '\u202F' ||
    char == '\u205F' ||
    char == '\u3000' ||
    char == '\uFEFF'

/** A validated release catalog for one scope, as the update server serves it. */
internal class ReleaseCatalog(
  val catalogId: String,
  val scopeKey: String,
  val generation: Long,
  val catalogHash: String,
  val fallbackPolicy: String?,
  val releases: List<ReleaseCatalogDescriptor>,
  val rollbackReleases: List<ReleaseCatalogDescriptor>,
)

/** The scope a catalog is requested for; channel is the encoded channel key. */
sealed class ReleaseCatalogScope {
  abstract val key: String

  data class AppVersion(val platform: String, val channel: String, val appVersion: String) :
    ReleaseCatalogScope() {
    override val key: String get() = "app-version:$platform:$channel:$appVersion"
  }

  data class Fingerprint(val platform: String, val channel: String, val fingerprintHash: String) :
    ReleaseCatalogScope() {
    override val key: String get() = "fingerprint:$platform:$channel:$fingerprintHash"
  }
}

object ReleaseCatalogs {
  private val APP_VERSION = Regex("[0-9]+(\\.[0-9]+)*")

  // A whole number, or a string holding one, is a label; anything else is none.
  fun releaseLabel(value: Any?): Long? = when (value) {
    is Long -> value
    is Int -> value.toLong()
    is Number -> value.toDouble().takeIf { it == Math.floor(it) && it.isFinite() }?.toLong()
    is String -> value.trimJsWhitespace().toLongOrNull()
    else -> null
  }

  fun encodeChannelKey(channel: String): String = encodeURIComponent(channel.trimJsWhitespace())

  // "v1.2.3 " gives "1.2.3"; a version that is not dot-separated numbers has no canonical form.
  fun canonicalizeAppVersion(version: String): String? =
    version.trimJsWhitespace().removePrefix("v").takeIf { APP_VERSION.matches(it) }

  fun hasExpectedScope(scopeKey: String, scope: ReleaseCatalogScope): Boolean = scopeKey == scope.key
}
