/*
 * Wraps an OkHttp ResponseBody so that reading it reports download progress. Every read through
 * the wrapped source adds to totalBytesRead. At most once per 100 ms, the callback receives a
 * DownloadProgress holding the fraction read, the byte count and the length when it is known.
 * Content type and length come straight from the wrapped body.
 */
package com.dordaren

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

internal class ProgressResponseBody(
        private val responseBody: ResponseBody,
        private val progressCallback: (DownloadProgress) -> Unit,
) : ResponseBody() {
    /**
     * The wrapper is cached so that repeated source() calls share one counting stream, and no byte
     * is counted twice.
     */
    private var bufferedSource: BufferedSource? = null
    var totalBytesRead = 0L
        private set

    override fun contentType(): MediaType? = responseBody.contentType()

    override fun contentLength(): Long = responseBody.contentLength()

    override fun source(): BufferedSource {
        if (bufferedSource == null) {
            bufferedSource = source(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    private fun source(delegate: Source): Source =
            object : ForwardingSource(delegate) {
                var lastProgressTime = System.currentTimeMillis()

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // A read of -1 at end of stream adds nothing.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0

                    val currentTime = System.currentTimeMillis()
                    // Calls are throttled from when the source is created. Reads 40 ms and 90 ms
                    // in report nothing, and a read at 120 ms reports and restarts the window.
                    if (currentTime - lastProgressTime >= 100) {
                        val contentLength = contentLength()
                        val progress =
                                if (contentLength > 0) {
                                    // For example, 512 bytes read of 2048 gives 0.25.
                                    totalBytesRead.toDouble() / contentLength
                                } else {
                                    // A length of zero or -1 (unknown) gives 0.0 here and a null
                                    // length below.
                                    0.0
                                }
                        progressCallback(
                                DownloadProgress(
                                        progress,
                                        totalBytesRead,
                                        contentLength.takeIf { it > 0 }
                                )
                        )
                        // The window resets only when a report is sent.
                        lastProgressTime = currentTime
                    }
                    return bytesRead
                }
            }
}
