/*
 * Records one bundle install attempt and reports it as JSON. It keeps each transfer, keyed by path
 * and method, with its byte counts and outcome, plus the current phase. Callers may first plan the
 * expected files. For each transfer they then call begin, then progress, received and settle.
 * snapshot gives an interim report and finish the final one. Every method that reads or changes
 * state is synchronized on the instance, so calls from different threads see consistent state.
 */
package com.dordaren

import android.os.SystemClock
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal class InstallAttempt(
    private val bundleId: String,
    private val releaseId: String?,
    private val clock: () -> Long = { SystemClock.elapsedRealtime() }
) {
    // Captured at construction; finish measures durationMs from here with the same clock.
    private val started = clock()
    // LinkedHashMap keeps begin order for the JSON list. One path may hold two entries under
    // different methods, such as "bsdiff" and "file".
    private val transfers = LinkedHashMap<Pair<String, String>, Transfer>()
    private var phase = "downloading"
    // Stays null until plan is called, and while it is null snapshot reports totalBytes as null.
    private var plannedFiles: Set<String>? = null

    @Synchronized
    fun plan(paths: Set<String>) {
        plannedFiles = paths.toSet()
    }

    @Synchronized
    fun setPhase(value: String) {
        phase = value
    }

    @Synchronized
    fun begin(path: String, method: String) {
        // Starting any transfer moves the phase back to downloading, even after an earlier
        // transfer reached verifying.
        phase = "downloading"
        transfers[path to method] = Transfer(path, method)
    }

    @Synchronized
    fun progress(path: String, method: String, value: DownloadProgress) {
        // getValue throws if begin was not called first for this path and method pair.
        transfers.getValue(path to method).also {
            it.bytes = value.transferredBytes
            it.total = value.transferTotalBytes
        }
    }

    @Synchronized
    fun received(path: String, method: String, size: Long) {
        transfers.getValue(path to method).let {
            // Keeps the larger of the last progress count and the final size; if no progress
            // arrived, size alone is used. With progress 900 and size 1000, bytes becomes 1000.
            it.bytes = it.bytes?.coerceAtLeast(size) ?: size
            it.outcome = "downloaded"
        }
        phase = "verifying"
    }

    @Synchronized
    fun settle(path: String, method: String, applied: Boolean) {
        // Unlike progress and received, an unknown pair is silently ignored here.
        transfers[path to method]?.outcome = if (applied) "applied" else "failed"
    }

    private fun contents() = JSONObject().apply {
        // One transfer with unknown bytes makes the summed downloadedBytes null; with no
        // transfers, all() is true and the sum is 0.
        val known = transfers.values.all { it.bytes != null }
        put("bundleId", bundleId)
        put("releaseId", releaseId ?: JSONObject.NULL)
        put("downloadedBytes", if (known) transfers.values.sumOf { it.bytes!! } else JSONObject.NULL)
        put("transfers", JSONArray().apply {
            transfers.values.forEach { transfer ->
                put(JSONObject().apply {
                    put("path", transfer.path)
                    put("method", transfer.method)
                    put("downloadedBytes", transfer.bytes ?: JSONObject.NULL)
                    put("totalBytes", transfer.total ?: JSONObject.NULL)
                    put("outcome", transfer.outcome)
                })
            }
        })
    }

    @Synchronized
    fun snapshot(): String = contents().apply {
        // A transfer still in flight overrides the stored phase.
        put("phase", if (transfers.values.any { it.outcome == "downloading" }) "downloading" else phase)
        // Failed transfers count only the bytes actually fetched (none before any progress), while
        // the others count their expected total.
        val totals = transfers.values.map { if (it.outcome == "failed") it.bytes ?: 0L else it.total }
        // A path counts as selected if any of its transfers did not fail. Take plan {a, b}, a
        // failed as bsdiff but succeeded as file, and b succeeded: the selected set is {a, b}.
        val selectedFiles = transfers.values
            .filter { it.outcome != "failed" }
            .map { it.path }
            .toSet()
        // The total is only known once every planned file has a usable transfer with a known size.
        put("totalBytes", plannedFiles
            ?.takeIf { selectedFiles.containsAll(it) && totals.all { value -> value != null } }
            ?.let { totals.sumOf { value -> value!! } }
            ?: JSONObject.NULL)
    }.toString()

    @Synchronized
    fun finish(result: UpdateBundleResult?, failure: Exception?): String {
        // Anything not settled as applied or failed ends as failed, so the final report has no
        // in-flight outcomes.
        transfers.values
            .filter { it.outcome == "downloading" || it.outcome == "downloaded" }
            .forEach { it.outcome = "failed" }
        return contents().apply {
            put("outcome", if (failure == null) "staged" else "failed")
            put("durationMs", (clock() - started).coerceAtLeast(0))
            // Without a result, fallback is inferred when a failed bsdiff transfer has a "file"
            // transfer for the same path.
            put("patchFallback", result?.patchFallback ?: transfers.values.any {
                it.method == "bsdiff" && it.outcome == "failed" && transfers.containsKey(it.path to "file")
            })
            if (failure != null) {
                val typed = (failure as? DordaRenException)?.failure
                val reason = typed?.reason
                put("error", JSONObject().apply {
                    // Known reasons map to a fixed phase; an untyped failure uses whatever phase
                    // was current when finish ran.
                    put("phase", when (reason) {
                        UpdateFailureReason.SIGNATURE,
                        UpdateFailureReason.HASH_MISMATCH,
                        UpdateFailureReason.PATCH,
                        UpdateFailureReason.EXTRACT -> "verifying"
                        UpdateFailureReason.HTTP,
                        UpdateFailureReason.NETWORK -> "downloading"
                        UpdateFailureReason.STORAGE -> "staging"
                        else -> phase
                    })
                    put("code", when {
                        // Cancellation is checked first, so it wins over any failure reason.
                        failure is CancellationException || typed?.transport == UpdateFailureTransport.CANCELLED -> "CANCELLED"
                        failure is StaleReleaseSelectionException -> "SUPERSEDED"
                        reason == UpdateFailureReason.SIGNATURE -> "SIGNATURE_INVALID"
                        reason != null -> reason.name
                        else -> "UNKNOWN"
                    })
                })
            }
        }.toString()
    }

    // Mutable per-transfer record. Its outcome moves from "downloading" to "downloaded", then to
    // "applied" or "failed".
    private class Transfer(
        val path: String,
        val method: String,
        var bytes: Long? = null,
        var total: Long? = null,
        var outcome: String = "downloading"
    )
}
