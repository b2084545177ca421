/*
 * Turns incoming FCM messages into system notifications whose tap opens MainActivity, carrying the
 * message's data payload as intent extras. Those extras are what OpenedMessage.keep later reads
 * and turns into JSON for JS.
 */
package io.soldarex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Receives FCM pushes and shows them as OS notifications. */
class PushService : FirebaseMessagingService() {
  override fun onMessageReceived(message: RemoteMessage) {
    // Messages without a notification block or a title are dropped, so data-only pushes show
    // nothing.
    val n = message.notification ?: return
    val title = n.title ?: return
    // Skips everything when the user has turned notifications off for the app.
    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL, "Messages from your swarm", NotificationManager.IMPORTANCE_DEFAULT),
      )
    }
    // The same message id, or the same title when there is no id, gives the same notification id,
    // so a repeat replaces the shown notification.
    val id = (message.messageId ?: title).hashCode()
    val open = Intent(this, MainActivity::class.java)
      .setAction(OPEN)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Pass the push's data payload on to the activity, which hands it to JS.
    message.data.forEach { (k, v) -> open.putExtra(k, v) }
    val pending =
      PendingIntent.getActivity(
        this,
        id,
        open,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
    val notification =
      NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_contributing)
        .setContentTitle(title)
        .setContentText(n.body ?: "")
        .setStyle(NotificationCompat.BigTextStyle().bigText(n.body ?: ""))
        .setAutoCancel(true)
        .setContentIntent(pending)
        .build()
    nm.notify(id, notification)
  }

  override fun onNewToken(token: String) {
  }

  companion object {
    const val CHANNEL = "messages"
    const val OPEN = "io.soldarex.app.OPEN_MESSAGE"
  }
}
