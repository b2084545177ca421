/*
 * Every read and available call runs through tracked, which calls onFailure and then rethrows the
 * same IOException, so only IOExceptions trigger the callback.
 */
package com.dordaren

import java.io.IOException
import java.io.InputStream

/**
 * Reports IOExceptions thrown while reading from the underlying InputStream through
 * [onFailure] and rethrows them. Closing the stream is not tracked.
 */
internal class ReadFailureTrackingInputStream(
  private val input: InputStream,
  private val onFailure: () -> Unit,
) : InputStream() {
  private inline fun <T> tracked(block: () -> T): T =
    try {
      block()
    } catch (error: IOException) {
      // This runs once per failed call, so a caller that retries reads can trigger it several
      // times.
      onFailure()
      throw error
    }

  override fun read(): Int = tracked { input.read() }

  /**
   * read(ByteArray) without offsets is not overridden; InputStream's default forwards it here, so
   * it is tracked too.
   */
  override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
    tracked { input.read(buffer, offset, length) }

  override fun available(): Int = tracked { input.available() }

  override fun close() = input.close()
}
