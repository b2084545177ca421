/*
 * The JobScheduler job behind scheduleBackgroundWork. schedule puts one job (network required)
 * with the platform; when it runs, it starts the app's background JS work the way the app already
 * runs it, through KeepAliveService (only when the user wanted keep-alive on), and the job stays
 * open until JS reports its work no longer active through setActive(false).
 */
package io.soldarex.app

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

class BackgroundWorkService : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        running = this to params
        KeepAliveService.startIfWanted(this)
        // Stays open until setActive(false) calls jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        if (running?.first === this) running = null
        // The system stopped the job before JS reported its work done, so it asks to run again.
        return true
    }

    companion object {
        private const val JOB_ID = 1

        /** The job the platform is running, if any, with its parameters for jobFinished. */
        @Volatile
        private var running: Pair<BackgroundWorkService, JobParameters>? = null

        private fun scheduler(context: Context) =
            context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

        /** Schedules the job; returns whether the platform accepted it. */
        fun schedule(context: Context): Boolean {
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, BackgroundWorkService::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            return scheduler(context).schedule(job) == JobScheduler.RESULT_SUCCESS
        }

        fun cancel(context: Context) {
            scheduler(context).cancel(JOB_ID)
        }

        /** JS reports whether its background work is still active; false finishes the running job. */
        fun setActive(active: Boolean) {
            // true needs nothing: the job is held open from onStartJob until false arrives.
            if (active) return
            val (service, params) = running ?: return
            running = null
            service.jobFinished(params, false)
        }
    }
}
