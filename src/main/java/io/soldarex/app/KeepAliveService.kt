/*
 * Runs a foreground service that keeps a headless JS task alive, showing an ongoing notification
 * and holding a partial wake lock when asked. The wanted state (on, title, text) is saved in
 * shared preferences through remember, so a sticky restart with a null intent can rebuild the same
 * notification or stop at once. Starting order matters: the service enters the foreground first,
 * then publishes itself in running, sets the wake lock, and launches the JS task only once per
 * instance. update lets callers change the notification and wake lock of the running instance, and
 * onDestroy undoes both.
 */
package io.soldarex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * A foreground service that keeps the JS runtime alive for contribution while the app is
 * in the background. It shows an ongoing notification and, when asked to stay awake, holds
 * a partial wake lock.
 */
class KeepAliveService : HeadlessJsTaskService() {

    /**
     * Non-null only while awake; created non-reference-counted, so one release frees it however
     * many times it was acquired.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    // Guards against starting the headless JS task more than once per service instance.
    private var taskStarted = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Restarts arrive with a null intent; fall back to the persisted wanted state.
        val persisted = wanted(this)
        // A null intent here means the system restarted the sticky service; if the saved state
        // says off, the service stops without going foreground.
        if (intent == null && !persisted.getBoolean(KEY_ON, false)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Precedence is intent extra, then saved value, then the app name; text falls back to an
        // empty string instead.
        val title = intent?.getStringExtra(EXTRA_TITLE)
            ?: persisted.getString(KEY_TITLE, null) ?: getString(R.string.app_name)
        val text = intent?.getStringExtra(EXTRA_TEXT)
            ?: persisted.getString(KEY_TEXT, null) ?: ""
        // On Android 14 and later a foreground service type must be given, so special-use is
        // passed; older versions take 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
        try {
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification(title, text), type)
        } catch (e: Exception) {
            // Foreground start was refused: stop cleanly.
            stopSelf()
            return START_NOT_STICKY
        }
        // Set only after the foreground start succeeded, so running never points at a service that
        // stopped itself above.
        running = this
        // A restart without an intent stays awake; otherwise the intent's awake flag decides.
        val awake = intent?.getBooleanExtra(EXTRA_AWAKE, false) ?: true
        setAwake(awake)
        // super.onStartCommand is what starts the JS task from getTaskConfig; later starts still
        // refresh the notification and wake lock above.
        if (!taskStarted) {
            taskStarted = true
            super.onStartCommand(intent, flags, startId)
        }
        return START_STICKY
    }

    /** Replaces the notification text and switches the wake lock on or off. */
    fun update(title: String, text: String, awake: Boolean) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification(title, text))
        setAwake(awake)
    }

    /**
     * Runs TASK_NAME with empty arguments and timeout 0, which HeadlessJsTaskContext treats as no
     * timeout, and lets it run while the app is in the foreground.
     */
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig =
        HeadlessJsTaskConfig(TASK_NAME, Arguments.createMap(), 0, true)

    override fun onDestroy() {
        // The identity check keeps a newer instance that has already replaced this one from being
        // cleared.
        if (running === this) running = null
        setAwake(false)
        super.onDestroy()
    }

    /**
     * Calling with true while already holding the lock does nothing, so repeated starts and
     * updates never stack wake locks.
     */
    private fun setAwake(on: Boolean) {
        if (on && wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoldaRex:contributing")
                .apply { setReferenceCounted(false); acquire() }
        } else if (!on) {
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null
        }
    }

    private fun notification(title: String, text: String): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android 8; re-creating an existing channel leaves the
        // importance the user set unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Contribution", NotificationManager.IMPORTANCE_LOW),
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_contributing)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        const val TASK_NAME = "SoldaRexKeepAlive"
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
        const val EXTRA_AWAKE = "awake"
        private const val CHANNEL_ID = "contribution"
        private const val NOTIFICATION_ID = 1

        // Persisted wanted state, so an OS restart after process death can re-enter
        // foreground immediately.
        private const val KEY_ON = "on"
        private const val KEY_TITLE = "title"
        private const val KEY_TEXT = "text"

        /** The currently started service, if any. */
        @Volatile
        var running: KeepAliveService? = null
            /**
             * Only the service assigns running, in onStartCommand and onDestroy.
             */
            private set

        /**
         * All saved keys live in the private "keep_alive" preferences file.
         */
        private fun wanted(context: Context) =
            context.getSharedPreferences("keep_alive", Context.MODE_PRIVATE)

        /** Persist the wanted foreground state. */
        fun remember(context: Context, on: Boolean, title: String, text: String) {
            // apply writes asynchronously, so a read right after still sees the new values in
            // memory.
            wanted(context).edit()
                .putBoolean(KEY_ON, on).putString(KEY_TITLE, title).putString(KEY_TEXT, text)
                .apply()
        }

        /** Starts the service in the foreground if it was last wanted on. */
        fun startIfWanted(context: Context) {
            // Any exception from the start request is swallowed, so the caller gets no sign that
            // the service failed to start.
            if (wanted(context).getBoolean(KEY_ON, false)) {
                try {
                    ContextCompat.startForegroundService(context, Intent(context, KeepAliveService::class.java))
                } catch (_: Exception) {
                }
            }
        }
    }
}
