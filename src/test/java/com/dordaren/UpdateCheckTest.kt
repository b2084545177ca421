/*
 * Runs DordaRen.checkForUpdate against an UpdateServer that serves catalogs and bundles written
 * into a temporary directory, and against a hand-made HttpServer that fails, stalls or answers
 * with another app version's catalog. Each test uses its own instance name, and the events drained
 * from that instance show the HTTP responses, the check result and any error. The UpdateServer
 * starts on the first serve call and is stopped after each test.
 */
package com.dordaren

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import updateserver.UpdateServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
  private val context = RuntimeEnvironment.getApplication()
  private val root = Files.createTempDirectory("server").toFile()
  private var server: UpdateServer? = null
  private val b1 = "01a25b5d-dee7-7000-8000-00000000000a"
  private val b2 = "01a25b5d-dee7-7000-8000-00000000000b"

  /**
   * Writes both bundles on every call and starts the server only once, so serving a second channel
   * returns the same base URL as the first.
   */
  private fun serve(channel: String, releases: String): String {
    for (id in listOf(b1, b2)) File(root, "bundles/$id/index.android.bundle").apply { parentFile!!.mkdirs() }.writeText("js $id")
    File(root, "channels/$channel.json").apply { parentFile!!.mkdirs() }.writeText("""{"releases":[$releases]}""")
    return (server ?: UpdateServer.start(root.toPath(), 0).also { server = it }).baseUrl()
  }

  private fun check(name: String, baseURL: String, channel: String? = null, timeout: Long = 5000) = runBlocking {
    DordaRen.instance(context, DordaRenOptions(baseURL, requestTimeoutMillis = timeout, name = name))
      .checkForUpdate(DordaRenCheckOptions(DordaRenUpdateStrategy.APP_VERSION, channel = channel))
  }

  /**
   * An empty drain arrives as null and becomes an empty list; events() pairs each name with its
   * payload's status, or "" when the payload has none, as for onBundleDownloaded.
   */
  private fun drained(name: String): List<JSONObject> {
    val array = JSONArray(DordaRen.impl(context, name).events.drain() ?: "[]")
    return (0 until array.length()).map { array.getJSONObject(it) }
  }

  private fun events(name: String): List<Pair<String, String>> =
    drained(name).map { it.getString("name") to (it.getJSONObject("payload").optString("status")) }

  @After fun stop() { server?.stop() }

  @Test fun checkOffersNewestReleaseStagesItAndThenReportsUnchanged() {
    // Releases are listed newest first, so the check offers r2 and its target key names b2.
    val base = serve("production", """{"releaseId":"r2","bundleId":"$b2"},{"releaseId":"r1","bundleId":"$b1"}""")
    val update = check("first", base)!!
    assertEquals(DordaRenUpdateStatus.UPDATE, update.status)
    assertEquals("r2", update.id)
    assertTrue(update.targetKey.contains(b2))
    assertTrue(runBlocking { update.updateBundle(null) })
    // One 200 response comes from the check and one from updateBundle, before the download event.
    assertEquals(
      listOf("onHttpResponse" to "200", "onUpdateCheck" to "UPDATE_AVAILABLE", "onHttpResponse" to "200", "onBundleDownloaded" to ""),
      events("first"),
    )
    // Once r2 is staged, checking the same catalog again returns null and reports UNCHANGED.
    assertNull(check("first", base))
    assertEquals("onUpdateCheck" to "UNCHANGED", events("first").last())
  }

  @Test fun releaseRolledOutToNoCohortIsNotOffered() {
    // A rolloutCohortCount of 0 makes the check return null.
    assertNull(check("rollout", serve("production", """{"releaseId":"r1","bundleId":"$b1","rolloutCohortCount":0}""")))
  }

  private fun errorOf(name: String) = drained(name).single { it.getString("name") == "onUpdateError" }.getJSONObject("payload")

  @Test fun failingSlowOrOtherVersionServerAndBadBaseUrlFailTheCheck() {
    // The catalog of app version 2.0.0, answered to this app's 1.0.0 request.
    val other = URL("${serve("production", "")}/release-catalogs/app-version/android/production/2.0.0").readBytes()
    // HttpServer picks the longest matching context, so /slow and /other win over "/", which
    // answers 500 with no body (length -1).
    val failing = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
      createContext("/slow") { Thread.sleep(1000); it.close() }
      createContext("/other") { it.sendResponseHeaders(200, other.size.toLong()); it.responseBody.write(other); it.close() }
      start()
    }
    try {
      assertThrows(UpdateHttpException::class.java) { check("http", "http://127.0.0.1:${failing.address.port}") }
      // The 200 ms request timeout expires during the 1000 ms sleep.
      assertThrows(InterruptedIOException::class.java) { check("slow", "http://127.0.0.1:${failing.address.port}/slow", timeout = 200) }
      assertThrows(InvalidUpdateResponseException::class.java) { check("other", "http://127.0.0.1:${failing.address.port}/other") }
    } finally {
      failing.stop(0)
    }
    val error = errorOf("http")
    assertEquals("HTTP" to 500, error.getString("reason") to error.getInt("status"))
    assertEquals("TIMEOUT", errorOf("slow").getString("transport"))
    assertThrows(IllegalArgumentException::class.java) { check("ftp", "ftp://127.0.0.1/") }
  }

  @Test fun checkForAnotherChannelWhileSwitchedIsRefused() {
    serve("production", """{"releaseId":"r1","bundleId":"$b1"}""")
    val base = serve("beta", """{"releaseId":"r2","bundleId":"$b2"}""")
    // Staging a beta release through a check with channel "beta" switches the runtime channel, so
    // the later production check is refused until resetChannel is called.
    assertTrue(runBlocking { check("switch", base, "beta")!!.updateBundle(null) })
    val error = assertThrows(IllegalStateException::class.java) { check("switch", base, "production") }
    assertEquals(
      "Runtime channel is already switched to \"beta\". Call dordaRen.resetChannel() before checking \"production\".",
      error.message,
    )
  }
}
