/*
 * The NativePhoneState module JS calls: device facts, app traffic, file operations, downloads,
 * the password hash chain, the tapped push message, the keep-alive service, the notification
 * permission and short wake locks. The push token, sign-in, background work and image
 * classification are handed to their own classes. Slow work runs on one background thread; a
 * failing call rejects its promise with a code and a message.
 */
package io.soldarex.app

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.TrafficStats
import android.os.Build
import android.os.PowerManager
import android.os.Process
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.google.firebase.messaging.FirebaseMessaging
import io.soldarex.app.specs.NativePhoneStateSpec
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Quick reads of device state resolve at once on the calling thread. File, download, hash and
 * classification calls go through work, which queues them on a single worker thread, so they run
 * one after another in the order JS made them. Each queued call rejects with its caller's default
 * code unless the block threw a Failure, whose own code wins. beginBackgroundTime and
 * endBackgroundTime share backgroundTimes, keyed by tokens from nextToken, so JS ends a wake lock
 * by the number it was given. invalidate shuts the worker down when the React context goes away.
 */
class NativePhoneStateModule(reactContext: ReactApplicationContext) : NativePhoneStateSpec(reactContext) {

  /**
   * A single thread means two queued calls never overlap, so a rename queued after a download sees
   * the finished file.
   */
  private val worker = Executors.newSingleThreadExecutor()
  /**
   * downloadFile derives a per-call client from this one with its own call timeout; newBuilder
   * shares this client's connection pool and dispatcher.
   */
  private val http = OkHttpClient()
  /**
   * Wake locks JS still holds, keyed by the token beginBackgroundTime handed out; a concurrent
   * map, since begin and end may arrive on different threads.
   */
  private val backgroundTimes = ConcurrentHashMap<Int, PowerManager.WakeLock>()
  /**
   * Starts at 1 and only grows, so each token is distinct for this module's life; JS gets it back
   * as a number and endBackgroundTime turns it into an Int again.
   */
  private val nextToken = AtomicInteger(1)

  /** A failure that carries the code its promise is rejected with. */
  private class Failure(val code: String, message: String) : Exception(message)

  /** Runs block on the worker thread, resolving its result or rejecting with code (or the Failure's own). */
  private fun work(promise: Promise, code: String, block: () -> Any?) {
    // Queued, not run: the caller returns at once and the promise settles later from the worker
    // thread.
    worker.execute {
      try {
        // block's return value goes to JS as is, so it must be a type the bridge accepts, such as
        // Double, Boolean, String or a bridge array.
        promise.resolve(block())
      } catch (e: Failure) {
        // A Failure, such as E_NO_FILE from existing, overrides the caller's code; it is caught
        // before Exception because it is one too.
        promise.reject(e.code, e.message)
      } catch (e: Exception) {
        // Any other exception rejects with the caller's code; a null message falls back to
        // toString, which at least names the exception class.
        promise.reject(code, e.message ?: e.toString(), e)
      }
    }
  }

  /**
   * A missing path, or one naming a directory, becomes E_NO_FILE, so callers report that instead
   * of their generic E_FILE.
   */
  private fun existing(path: String): File =
    File(path).takeIf { it.isFile } ?: throw Failure("E_NO_FILE", "No file at $path")

  override fun getHardware(promise: Promise) {
    // Filled in place by getMemoryInfo on the next line; totalMem is in bytes.
    val memory = ActivityManager.MemoryInfo()
    (reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
    val abis = Arguments.createArray()
    // The platform lists ABIs in order of preference, so the first entry is the primary one.
    Build.SUPPORTED_ABIS.forEach { abis.pushString(it) }
    val map = Arguments.createMap()
    map.putString("model", Build.MODEL)
    map.putString("manufacturer", Build.MANUFACTURER)
    map.putString("androidVersion", Build.VERSION.RELEASE)
    map.putInt("cpuCores", Runtime.getRuntime().availableProcessors())
    map.putArray("abis", abis)
    // Sent as a double because the bridge map has no long; byte counts up to 2^53 stay exact.
    map.putDouble("totalMemory", memory.totalMem.toDouble())
    promise.resolve(map)
  }

  override fun getThermalState(promise: Promise) {
    // Thermal status exists from Android 10; earlier devices report nothing, read as nominal.
    val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      (reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager).currentThermalStatus
    else PowerManager.THERMAL_STATUS_NONE
    // The branch order makes each case a range: NONE gives nominal, LIGHT and MODERATE give fair,
    // SEVERE gives serious, and CRITICAL, EMERGENCY and SHUTDOWN fall through to critical.
    promise.resolve(
      when {
        status <= PowerManager.THERMAL_STATUS_NONE -> "nominal"
        status <= PowerManager.THERMAL_STATUS_MODERATE -> "fair"
        status == PowerManager.THERMAL_STATUS_SEVERE -> "serious"
        else -> "critical"
      },
    )
  }

  override fun getPushToken(promise: Promise) {
    // getInstance throws when Firebase is not initialised (no google-services configuration).
    try {
      // The token arrives asynchronously; the listener settles the promise, and a failed task with
      // no exception message rejects with a fixed text.
      FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
        if (task.isSuccessful) promise.resolve(task.result)
        else promise.reject("E_PUSH_TOKEN", task.exception?.message ?: "No push token", task.exception)
      }
    } catch (e: Exception) {
      promise.reject("E_PUSH_TOKEN", e.message ?: e.toString(), e)
    }
  }

  override fun dataBytes(promise: Promise) {
    val uid = Process.myUid()
    val map = Arguments.createMap()
    // Counts since boot for this app's uid; where counting is unsupported TrafficStats returns
    // UNSUPPORTED (-1), which JS receives as -1.
    map.putDouble("received", TrafficStats.getUidRxBytes(uid).toDouble())
    map.putDouble("sent", TrafficStats.getUidTxBytes(uid).toDouble())
    promise.resolve(map)
  }

  /**
   * File.length would give 0 for a missing file; existing turns that case into E_NO_FILE instead.
   */
  override fun fileSize(path: String, promise: Promise) =
    work(promise, "E_FILE") { existing(path).length().toDouble() }

  /**
   * A failed delete resolves false rather than rejecting, for instance when nothing is at the path
   * or it names a non-empty directory.
   */
  override fun deleteFile(path: String, promise: Promise) =
    work(promise, "E_FILE") { File(path).delete() }

  /**
   * renameTo reports failure as false, so a blocked move resolves false; only a thrown exception
   * becomes E_FILE.
   */
  override fun renameFile(from: String, to: String, promise: Promise) =
    work(promise, "E_FILE") { File(from).renameTo(File(to)) }

  override fun fileSha256(path: String, promise: Promise) =
    work(promise, "E_FILE") {
      val digest = MessageDigest.getInstance("SHA-256")
      existing(path).inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        // Streams in 64 KiB chunks, so a large file never has to fit in memory; read returns -1 at
        // end of file, which ends the loop.
        while (true) {
          val n = input.read(buffer)
          if (n < 0) break
          // Only the n bytes just read are hashed, since after a short read the rest of the buffer
          // still holds bytes from earlier.
          digest.update(buffer, 0, n)
        }
      }
      HashChain.hex(digest.digest())
    }

  override fun downloadFile(url: String, dest: String, expectedBytes: Double, timeoutSeconds: Double, promise: Promise) =
    work(promise, "E_DOWNLOAD") {
      val target = File(dest)
      // absoluteFile gives a bare relative name a parent, where parentFile alone would be null;
      // mkdirs creates any missing folders.
      target.absoluteFile.parentFile?.mkdirs()
      // Written beside dest first, so a failed download never leaves a partial file at dest.
      val temp = File(target.path + ".part")
      try {
        // timeoutSeconds arrives from JS as a double; 30.5 becomes 30500 ms. The call timeout
        // spans the whole call, including reading the body inside use, so a slow stream ends here
        // too.
        val client = http.newBuilder().callTimeout((timeoutSeconds * 1000).toLong(), TimeUnit.MILLISECONDS).build()
        // written is the byte count copyTo returns, counted from the body as it streamed rather
        // than taken from a header.
        val written = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
          if (!response.isSuccessful) throw Failure("E_HTTP", "HTTP ${response.code} for $url")
          // outputStream truncates, so a .part file left from an earlier try does not add to the
          // count.
          temp.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        // An expectedBytes of 0 or less, or a fraction below 1 that truncates to 0, turns the size
        // check off; 1234.0 demands exactly 1234 bytes.
        val expected = expectedBytes.toLong()
        if (expected > 0 && written != expected) {
          throw Failure("E_SIZE", "Downloaded $written bytes, expected $expected")
        }
        // The move comes only after the status and size checks pass, so dest receives only a
        // complete download.
        if (!temp.renameTo(target)) throw IOException("Cannot move the download to $dest")
        written.toDouble()
      } catch (e: InterruptedIOException) {
        // OkHttp's callTimeout throws InterruptedIOException, and SocketTimeoutException is a
        // subclass, so connect and read timeouts also land here and become E_TIMEOUT.
        temp.delete()
        throw Failure("E_TIMEOUT", "Download timed out after $timeoutSeconds s: $url")
      } catch (e: Exception) {
        // Clears the partial file and rethrows unchanged, so a Failure such as E_HTTP or E_SIZE
        // keeps its code and anything else rejects as E_DOWNLOAD.
        temp.delete()
        throw e
      }
    }

  override fun engineVersion(promise: Promise) =
    work(promise, "E_ENGINE") { ImageClassifier.engineVersion() }

  override fun classifyImage(base64: String, bundlePath: String, promise: Promise) =
    work(promise, "E_CLASSIFY") {
      // Entries keep classify's order, best score first, and each score goes out as a double.
      val results = Arguments.createArray()
      for ((label, score) in ImageClassifier.classify(base64, bundlePath)) {
        val entry = Arguments.createMap()
        entry.putString("label", label)
        entry.putDouble("score", score.toDouble())
        results.pushMap(entry)
      }
      results
    }

  override fun backgroundWorkActive(active: Boolean, promise: Promise) {
    BackgroundWorkService.setActive(active)
    // Resolves at once, whether or not a job was running to finish.
    promise.resolve(null)
  }

  override fun cancelBackgroundWork() {
    // No promise here, so JS learns nothing about whether a job was pending or running.
    BackgroundWorkService.cancel(reactApplicationContext)
  }

  override fun scheduleBackgroundWork(promise: Promise) {
    // true only for RESULT_SUCCESS; scheduling with the same job id replaces any earlier pending
    // job.
    promise.resolve(BackgroundWorkService.schedule(reactApplicationContext))
  }

  override fun beginBackgroundTime(promise: Promise) {
    val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SoldaRex:background")
    // Not reference counted, so the single release in endBackgroundTime frees the lock however the
    // acquire and its timeout interleaved.
    lock.setReferenceCounted(false)
    // Bounded, so a token JS never ends cannot keep the phone awake.
    lock.acquire(BACKGROUND_TIME_MS)
    val token = nextToken.getAndIncrement()
    backgroundTimes[token] = lock
    promise.resolve(token)
  }

  override fun endBackgroundTime(token: Double) {
    // An unknown or already-ended token does nothing; isHeld skips releasing a lock whose
    // three-minute timeout has already let it go.
    backgroundTimes.remove(token.toInt())?.let { if (it.isHeld) it.release() }
  }

  override fun setKeepAlive(active: Boolean, completion: Boolean, title: String, body: String, promise: Promise) {
    val context = reactApplicationContext
    try {
      // Called before any start or stop, so it runs even when starting the service below throws.
      KeepAliveService.remember(context, active, title, body)
      // Read once: a service that is already up has its notification changed in place instead of
      // being started a second time.
      val running = KeepAliveService.running
      if (!active) {
        // stopService just returns false when no service is running.
        context.stopService(Intent(context, KeepAliveService::class.java))
      } else if (running != null) {
        running.update(title, body, completion)
      } else {
        // The extras hand the first title, text and completion flag to the service as it starts;
        // completion travels as EXTRA_AWAKE.
        ContextCompat.startForegroundService(
          context,
          Intent(context, KeepAliveService::class.java)
            .putExtra(KeepAliveService.EXTRA_TITLE, title)
            .putExtra(KeepAliveService.EXTRA_TEXT, body)
            .putExtra(KeepAliveService.EXTRA_AWAKE, completion),
        )
      }
      promise.resolve(null)
    } catch (e: Exception) {
      // Android 12+ refuses a foreground start while the app is in the background.
      promise.reject("E_KEEP_ALIVE", e.message ?: e.toString(), e)
    }
  }

  override fun askToNotify(promise: Promise) {
    val context = reactApplicationContext
    // Below Android 13 there is no runtime permission, so the answer is whether notifications are
    // switched on in settings; the same check applies once the permission is granted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
      ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    ) {
      promise.resolve(NotificationManagerCompat.from(context).areNotificationsEnabled())
      return
    }
    // Only an activity that takes a PermissionListener can ask; React Native's ReactActivity
    // implements PermissionAwareActivity.
    val activity = currentActivity as? PermissionAwareActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "No activity to ask for the notification permission")
      return
    }
    activity.requestPermissions(
      arrayOf(Manifest.permission.POST_NOTIFICATIONS),
      NOTIFY_REQUEST,
      object : PermissionListener {
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
          // Returning false leaves results for other request codes to other listeners.
          if (requestCode != NOTIFY_REQUEST) return false
          // An empty grantResults, as from an interrupted request, counts as denied; a granted
          // permission still resolves false while the user has the app's notifications off.
          promise.resolve(
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED &&
              NotificationManagerCompat.from(context).areNotificationsEnabled(),
          )
          // true tells the activity this listener consumed the result.
          return true
        }
      },
    )
  }

  override fun googleSignIn(nonce: String, promise: Promise) {
    val activity = currentActivity
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "No activity to sign in from")
      return
    }
    // The server client id comes from the default_web_client_id string resource, so the ID token
    // is issued for that id.
    GoogleSignIn.signIn(activity, nonce, activity.getString(R.string.default_web_client_id)) { token, error ->
      when {
        token != null -> promise.resolve(token)
        // A cancellation gets its own code so JS can tell a dismissal from a failure; any other
        // exception, or none at all, becomes E_SIGN_IN_FAILED.
        error is GetCredentialCancellationException ->
          promise.reject("E_SIGN_IN_CANCELLED", error.message ?: "Sign-in was cancelled", error)
        else -> promise.reject("E_SIGN_IN_FAILED", error?.message ?: "No account answered", error)
      }
    }
  }

  override fun appleSignIn(promise: Promise) {
    // Rejects on every call with E_UNSUPPORTED.
    promise.reject("E_UNSUPPORTED", "Android has no Apple sign-in provider")
  }

  override fun takeOpenedMessage(promise: Promise) {
    promise.resolve(OpenedMessage.take())
  }

  /**
   * rounds comes from JS as a double and is truncated to a whole count; the password is hashed
   * from its UTF-8 bytes.
   */
  override fun hashRounds(password: String, rounds: Double, promise: Promise) =
    work(promise, "E_HASH") { HashChain.hex(HashChain.run(password.toByteArray(Charsets.UTF_8), rounds.toLong())) }

  override fun invalidate() {
    // shutdown stops new work from being accepted but lets tasks already queued run to the end.
    worker.shutdown()
    super.invalidate()
  }

  private companion object {
    /**
     * 3 × 60 × 1000 = 180000 ms, the longest a single beginBackgroundTime token keeps the CPU
     * awake.
     */
    const val BACKGROUND_TIME_MS = 3 * 60 * 1000L
    /**
     * Lets the permission listener pick out its own result from other requests.
     */
    const val NOTIFY_REQUEST = 7301
  }
}
