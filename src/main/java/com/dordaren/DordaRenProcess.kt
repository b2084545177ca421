/*
 * The restart process: reloadProcess starts DordaRenRestartActivity in its own process and ends the
 * app's process; the activity waits until that process is gone, then opens the app's launcher
 * activity in a new process and finishes.
 */
package com.dordaren

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Process
import java.io.File

object DordaRenProcess {
  private const val SUFFIX = ":dordaren_restart"
  private const val EXTRA_PID = "com.dordaren.PID"

  fun isRestartProcess(context: Context): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val pid = Process.myPid()
    return manager.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName?.endsWith(SUFFIX) == true
  }

  /** Restarts the app: the restart process reopens it once this process has ended. */
  fun restart(context: Context) {
    context.startActivity(
      Intent(context, DordaRenRestartActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        .putExtra(EXTRA_PID, Process.myPid()),
    )
    Process.killProcess(Process.myPid())
  }

  internal fun relaunchAfter(activity: Activity, pid: Int) {
    // The old process is gone once /proc no longer lists it; waiting is bounded to five seconds.
    val deadline = System.currentTimeMillis() + 5_000
    while (File("/proc/$pid").exists() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.let {
      activity.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
    activity.finish()
  }

  internal fun pidOf(intent: Intent): Int = intent.getIntExtra(EXTRA_PID, -1)
}

class DordaRenRestartActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val pid = DordaRenProcess.pidOf(intent)
    Thread { DordaRenProcess.relaunchAfter(this, pid) }.start()
  }
}
