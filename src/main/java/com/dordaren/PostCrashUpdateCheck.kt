/*
 * Runs a one-time update check on the launch after a crash. markPending stores a marker holding
 * this build's value. startIfPending later schedules the check only if that marker matches and the
 * process is not a restart, and then waits until the UI is shown. The check reads a stored
 * request, calls check, and passes any update to stageUpdate. The marker is cleared afterward on
 * every outcome. By default, background work runs on one shared daemon thread.
 */
package com.dordaren

import android.util.Log
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class PostCrashUpdateCheck(
  private val getItem: (String) -> String?,
  private val setItem: (String, String?) -> Unit,
  private val whenUiShown: (() -> Unit) -> Unit,
  private val check: suspend (NativeCheckRequest) -> DordaRenUpdate?,
  private val stageUpdate: suspend (DordaRenUpdate) -> Boolean,
  private val isRestartProcess: () -> Boolean,
  private val background: (Runnable) -> Unit = defaultBackground,
  private val pendingBuild: String = PENDING_VALUE,
  private val readRequest: () -> NativeCheckRequest? = {
    RecoveryCheckConfig.parse(getItem(RecoveryCheckConfig.KEY))?.toRequest()
  },
) {
  private val started = AtomicBoolean(false)

  fun markPending() {
    setItem(PENDING_KEY, pendingBuild)
  }

  fun clearPending() {
    setItem(PENDING_KEY, null)
  }

  fun startIfPending() {
    // This is only a fast exit. The compareAndSet below is the real guard, because two callers can
    // both pass this get.
    if (started.get()) return
    background {
      // Only runs when this is not a restart and the pending marker matches this build.
      if (isRestartProcess() || getItem(PENDING_KEY) != pendingBuild) return@background
      if (readRequest() == null) {
        log("skipped no config")
        return@background
      }
      // The flag is set only after the marker and config checks pass, so a skipped attempt leaves
      // later calls free to retry.
      if (!started.compareAndSet(false, true)) return@background

      // run blocks on the check, so it is moved off whatever thread whenUiShown calls back on.
      whenUiShown {
        background { run() }
      }
    }
  }

  private fun run() {
    // The request is read again at run time. If it is now absent, the return comes before the try,
    // so the finally block doesn't run and the marker stays set.
    val request = readRequest() ?: run {
      log("skipped no config")
      return
    }
    log("started")
    try {
      // UI is visible before this.
      val update = runBlocking { check(request) }
      when {
        update == null -> {
          log("no update")
        }
        // The Boolean from stageUpdate picks the branch: true logs the staged id, and false logs
        // superseded.
        runBlocking { stageUpdate(update) } -> log("staged ${update.id}")
        else -> log("skipped superseded")
      }
    } catch (error: Exception) {
      // The message falls back to the exception's simple class name when it is null.
      log("failed ${error.message ?: error::class.java.simpleName}")
    } finally {
      // The marker is cleared after success, no update, supersession and failure, so each marker
      // yields at most one check.
      setItem(PENDING_KEY, null)
    }
  }

  private fun log(status: String) {
    Log.i(TAG, "[DordaRenRecovery] Post-crash update check: $status")
  }

  companion object {
    const val PENDING_KEY = "hot-updater/recovery-check-pending"
    private const val PENDING_VALUE = "1"
    private const val TAG = "DordaRenRecovery"

    /**
     * The thread is created lazily, on the first default background task. Its single worker runs
     * tasks one at a time, and as a daemon it doesn't keep the JVM alive.
     */
    private val executor: ExecutorService by lazy {
      Executors.newSingleThreadExecutor {
        Thread(it, "DordaRenPostCrashCheck").apply { isDaemon = true }
      }
    }

    private val defaultBackground: (Runnable) -> Unit = { task ->
      executor.execute(task)
    }
  }
}
