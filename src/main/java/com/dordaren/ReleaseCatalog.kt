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
