/*
 * Runs the push and keep-alive jobs as Android does: FCM messages delivered to PushService become notifications
 * whose tap hands the data to JS once, and KeepAliveService keeps one wake lock and one headless
 * JS task, and follows its remembered state across restarts.
 */
package io.soldarex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactApplication
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class PushAndKeepAliveTest {
  private val app get() = RuntimeEnvironment.getApplication()
  private val host get() = (app as ReactApplication).reactHost!!
  /**
   * These getters look the application up again on each use instead of holding one.
   */
  private val shown get() = shadowOf(app.getSystemService(NotificationManager::class.java))

  /**
   * Delivers one RemoteMessage to a freshly created PushService; a non-null title adds the gcm.n
   * keys that make it a notification with body "body of <title>", a null title leaves it
   * data-only, and each pair becomes a data entry.
   */
  private fun push(id: String, title: String?, vararg data: Pair<String, String>) =
    Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(
      RemoteMessage(Bundle().apply {
        putString("from", "1234")
        putString("google.message_id", id)
        if (title != null) {
          putString("gcm.n.e", "1")
          putString("gcm.n.title", title)
          putString("gcm.n.body", "body of $title")
        }
        data.forEach { (k, v) -> putString(k, v) }
      }),
    )

  /** What JS gets from takeOpenedMessage: the JSON object as a map, or "" when nothing is pending. */
  private fun take(): Any? {
    val module = host.currentReactContext!!.getNativeModule("NativePhoneState") as NativePhoneStateModule
    val s = call { module.takeOpenedMessage(it) }.value as String
    // An empty string passes through unchanged; anything else is parsed as a JSON object whose
    // values are read as strings.
    return if (s == "") s else JSONObject(s).let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
  }

  /**
   * Finds the single posted notification with that title and returns the intent stored in its tap
   * PendingIntent.
   */
  private fun tapIntent(title: String): Intent =
    shadowOf(shown.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == title }.contentIntent)
      .savedIntent

  @Test
  fun pushesPostReplaceAndOpenTheAppWithTheirDataOnce() {
    push("m1", "Task ready", "type" to "task", "task" to "7")
    push("m2", "Swarm news", "type" to "news")
    push("m1", "Task ready", "type" to "task", "task" to "8")
    // The repeated id m1 replaces its notification, so two remain, and its tap later carries the
    // second m1's data, task 8.
    assertEquals(2, shown.allNotifications.size)
    for (n in shown.allNotifications) {
      // Every push uses the messages channel, the ic_stat_contributing icon and the body built
      // from its title.
      assertEquals("messages", n.channelId)
      assertEquals(R.drawable.ic_stat_contributing, n.smallIcon.resId)
      assertEquals("body of " + n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT))
    }

    // A cold start also carries FCM's own keys when FCM showed the notification itself.
    val cold = tapIntent("Task ready").putExtra("google.message_id", "m1").putExtra("from", "1234")
    // The tap intent cold-starts MainActivity; the first take returns the data and the next
    // returns "", so each opening reaches JS once.
    val activity = Robolectric.buildActivity(MainActivity::class.java, cold).setup()
    assertEquals(mapOf("type" to "task", "task" to "8"), take())
    assertEquals("", take())
    // A tap while the activity runs arrives through newIntent and is handed over the same way.
    activity.newIntent(tapIntent("Swarm news"))
    assertEquals(mapOf("type" to "news"), take())
    assertEquals("", take())
  }

  @Test
  fun dataOnlyOrSwitchedOffPostsNothing() {
    push("m3", null, "type" to "task")
    // Neither the data-only message nor one sent while notifications are switched off posts
    // anything.
    shown.setNotificationsEnabled(false)
    push("m4", "Task ready", "type" to "task")
    assertTrue(shown.allNotifications.isEmpty())
  }

  /**
   * Creates the service with the given intent and delivers start id 1.
   */
  private fun start(intent: Intent?) =
    Robolectric.buildService(KeepAliveService::class.java, intent).create().also { it.startCommand(0, 1) }

  private fun keepAlive(title: String, text: String, awake: Boolean) =
    Intent(app, KeepAliveService::class.java).putExtra(KeepAliveService.EXTRA_TITLE, title)
      .putExtra(KeepAliveService.EXTRA_TEXT, text).putExtra(KeepAliveService.EXTRA_AWAKE, awake)

  /**
   * Keep-alive notifications use the contribution channel, apart from the pushes' messages
   * channel.
   */
  private fun assertShows(title: String, text: String, n: Notification) {
    assertEquals("contribution", n.channelId)
    assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT))
  }

  @Test
  fun keepAliveHoldsOneWakeLockAndStartsTheTaskOnce() {
    val controller = start(keepAlive("Contributing", "3 tasks", true))
    val lock = ShadowPowerManager.getLatestWakeLock()
    // A second start command keeps the same wake lock and does not start the headless task again;
    // destroy releases the lock and clears running.
    controller.startCommand(0, 2)
    assertSame(lock, ShadowPowerManager.getLatestWakeLock())
    assertEquals(listOf(KeepAliveService.TASK_NAME), host.startedTasks)
    controller.destroy()
    assertFalse(lock.isHeld)
    assertNull(KeepAliveService.running)
  }

  @Test
  fun restartsAndStartIfWantedFollowTheRememberedState() {
    // With nothing remembered startIfWanted starts no service; after remember with true it does.
    KeepAliveService.startIfWanted(app)
    assertNull(shadowOf(app).nextStartedService)
    KeepAliveService.remember(app, true, "Saved", "state")
    KeepAliveService.startIfWanted(app)
    assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    val restarted = Robolectric.buildService(KeepAliveService::class.java).create()
    // With a null intent the service falls back to the remembered title and text and holds the
    // wake lock.
    restarted.get().onStartCommand(null, 0, 1)
    assertShows("Saved", "state", shadowOf(restarted.get()).lastForegroundNotification)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    restarted.destroy()

    // Once remembered as unwanted, a null-intent start makes the service stop itself without going
    // to the foreground.
    KeepAliveService.remember(app, false, "Saved", "state")
    val stopped = Robolectric.buildService(KeepAliveService::class.java).create().get()
    stopped.onStartCommand(null, 0, 1)
    assertTrue(shadowOf(stopped).isStoppedBySelf)
    assertNull(shadowOf(stopped).lastForegroundNotification)
  }
}
