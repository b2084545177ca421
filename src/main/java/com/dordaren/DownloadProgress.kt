/*
 * Adds bytes from earlier attempts to one attempt's counts to give overall transfer figures.
 */
package com.dordaren

internal data class DownloadProgress(
  val progress: Double,
  val downloadedBytes: Long,
  val totalBytes: Long? = null,
) {
  /** Bytes received by earlier attempts. */
  internal var receivedBeforeAttempt: Long = 0L

  internal val transferredBytes: Long
    get() = receivedBeforeAttempt + downloadedBytes

  /**
   * Stays null when the total is unknown. For example, 400 earlier bytes plus a total of 600 gives
   * 1000.
   */
  internal val transferTotalBytes: Long?
    get() = totalBytes?.plus(receivedBeforeAttempt)
}
