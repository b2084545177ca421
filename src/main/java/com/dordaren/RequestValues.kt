/*
 * Small helpers for building update requests and event payloads.
 */
package com.dordaren

import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

/** Throws IllegalArgumentException unless baseURL is an absolute http(s) URL with a host. */
fun requireValidBaseURL(baseURL: String) {
  val uri = runCatching { URI(baseURL) }.getOrNull()
  require(uri != null && (uri.scheme == "http" || uri.scheme == "https") && !uri.host.isNullOrEmpty()) {
    "baseURL must be an http(s) URL: $baseURL"
  }
}

/** Percent-encodes one path segment as JavaScript's encodeURIComponent does. */
fun encodeURIComponent(value: String): String =
  URLEncoder.encode(value, "UTF-8")
    .replace("+", "%20")
    .replace("%21", "!")
    .replace("%27", "'")
    .replace("%28", "(")
    .replace("%29", ")")
    .replace("%7E", "~")

/** Header names match case-insensitively; the last of several spellings wins. */
fun effectiveHeaders(headers: Map<String, String>): Map<String, String> =
  LinkedHashMap<String, String>().apply {
    for ((key, value) in headers) {
      keys.removeAll { it.equals(key, ignoreCase = true) }
      put(key, value)
    }
  }

fun putNullable(json: JSONObject, key: String, value: String?) {
  json.put(key, value ?: JSONObject.NULL)
}

/** The string at key, or null when the key is missing or holds JSON null. */
fun optNullableString(json: JSONObject, key: String): String? =
  if (json.isNull(key)) null else json.opt(key) as? String
