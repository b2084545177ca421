/*
 * Calls the NativePhoneState module the way JS does, taken from the app's React host: files,
 * downloads from a local server, the hash chain, the keep-alive service and the device's values.
 */
package io.soldarex.app

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.os.PowerManager
import com.facebook.react.bridge.ReadableMap
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class NativePhoneStateModuleTest {
  /**
   * TemporaryFolder gives each test a fresh, empty root, which the file and download tests count
   * at their end.
   */
  @get:Rule val tmp = TemporaryFolder()

  private val app get() = RuntimeEnvironment.getApplication() as MainApplication
  private lateinit var module: NativePhoneStateModule

  /**
   * %02x prints each byte as two lowercase hex digits, treating it as unsigned, so byte -1 becomes
   * "ff" and the string matches the module's lowercase hex.
   */
  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

  /**
   * Starts the host under the component name "SoldaRex" and takes the module from its current
   * React context, so each test calls the instance JS would.
   */
  @Before
  fun startHost() {
    val host = app.reactHost
    host.start("SoldaRex")
    module = host.currentReactContext!!.getNativeModule("NativePhoneState") as NativePhoneStateModule
  }

  @Test
  fun filesGiveSizesAndHashesRenameAndDelete() {
    val a = File(tmp.root, "a.txt").apply { writeText("abc") }.path
    // Sizes come back as Double, as JS numbers are: "abc" is 3 bytes, so 3.0.
    assertEquals(3.0, call { module.fileSize(a, it) }.value)
    assertEquals(hex(sha("abc".toByteArray())), call { module.fileSha256(a, it) }.value)

    val c = File(tmp.root, "c.txt").path
    assertEquals(true, call { module.renameFile(a, c, it) }.value)
    // After the rename the old path rejects with E_NO_FILE for both size and hash.
    assertEquals("E_NO_FILE", call { module.fileSize(a, it) }.code)
    assertEquals("E_NO_FILE", call { module.fileSha256(a, it) }.code)
    assertEquals(true, call { module.deleteFile(c, it) }.value)
    // Deleting a missing file resolves false rather than rejecting, and the root ends up empty.
    assertEquals(false, call { module.deleteFile(c, it) }.value)
    assertEquals(0, tmp.root.list()!!.size)
  }

  @Test
  fun downloadWritesTheFileAndRejectsAWrongSizeOrAnHttpError() {
    // 5000 bytes counting 0 to 255 and wrapping, so a truncated or reordered copy would differ.
    val body = ByteArray(5000) { it.toByte() }
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/model.bin") { ex ->
      ex.sendResponseHeaders(200, body.size.toLong())
      ex.responseBody.use { it.write(body) }
    }
    server.start()
    try {
      val url = "http://127.0.0.1:${server.address.port}/model.bin"
      val dest = File(tmp.root, "models/model.bin")
      // With the right expected size the module resolves the byte count as a Double and creates
      // the missing models directory.
      assertEquals(5000.0, call { module.downloadFile(url, dest.path, 5000.0, 10.0, it) }.value)
      assertArrayEquals(body, dest.readBytes())

      val wrong = File(tmp.root, "wrong.bin").path
      // Expecting 4999 bytes of a 5000-byte body rejects with E_SIZE; /missing has no context, so
      // the server answers 404 and the call rejects with E_HTTP.
      assertEquals("E_SIZE", call { module.downloadFile(url, wrong, 4999.0, 10.0, it) }.code)
      val missing = "http://127.0.0.1:${server.address.port}/missing"
      assertEquals("E_HTTP", call { module.downloadFile(missing, wrong, 0.0, 10.0, it) }.code)
      // Only models remains, so neither failed download left wrong.bin behind.
      assertEquals(listOf("models"), tmp.root.list()!!.toList())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun hashRoundsChainsDigests() {
    val once = sha("pw".toByteArray())
    assertEquals(hex(once), call { module.hashRounds("pw", 1.0, it) }.value)
    // Each round digests the previous digest: 1 round is sha("pw"), 3 rounds are
    // sha(sha(sha("pw")))), and 0 rounds reject with E_HASH.
    assertEquals(hex(sha(sha(once))), call { module.hashRounds("pw", 3.0, it) }.value)
    assertEquals("E_HASH", call { module.hashRounds("pw", 0.0, it) }.code)
  }

  @Test
  fun keepAliveShowsUpdatesAndStopsTheForegroundService() {
    // A null code means the promise resolved; the service is then built from the intent the app
    // actually started.
    assertNull(call { module.setKeepAlive(true, true, "Contributing", "3 tasks", it) }.code)
    val controller = Robolectric.buildService(KeepAliveService::class.java, shadowOf(app).nextStartedService)
    val service = controller.create().startCommand(0, 1).get()
    val shown = shadowOf(service).lastForegroundNotification
    assertEquals("Contributing", shown.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

    // With the second flag false the same call updates notification 1 in place and releases the
    // wake lock taken before.
    assertNull(call { module.setKeepAlive(true, false, "Paused", "idle", it) }.code)
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    assertEquals("Paused", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE))
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)

    // Turning keep-alive off stops the service; destroy then ends its lifecycle.
    assertNull(call { module.setKeepAlive(false, false, "Paused", "idle", it) }.code)
    assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    controller.destroy()
  }

  @Test
  fun thermalStateAndHardwareComeFromTheDevice() {
    // THERMAL_STATUS_SEVERE reaches JS as "serious".
    shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
    assertEquals("serious", call { module.getThermalState(it) }.value)

    ShadowBuild.setModel("FP5")
    ShadowBuild.setManufacturer("Fairphone")
    ShadowBuild.setVersionRelease("15")
    ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
    // 8L shl 30 is 8 GiB, 8589934592 bytes, which getHardware hands to JS as a Double.
    shadowOf(app.getSystemService(ActivityManager::class.java))
      .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30 })
    val hardware = call { module.getHardware(it) }.value as ReadableMap
    assertEquals("FP5", hardware.getString("model"))
    assertEquals("Fairphone", hardware.getString("manufacturer"))
    assertEquals("15", hardware.getString("androidVersion"))
    assertEquals(Runtime.getRuntime().availableProcessors(), hardware.getInt("cpuCores"))
    assertEquals("arm64-v8a", hardware.getArray("abis")!!.getString(0))
    assertEquals((8L shl 30).toDouble(), hardware.getDouble("totalMemory"), 0.0)
  }
}
