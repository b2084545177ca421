/*
 * Calls the DordaRen module the way JS does, taken from the app's React host: a release served by
 * the update server stand-in is accepted, installed, committed, reloaded into and taken by the next
 * launch, and getBaseURL gives main's after a check; cohorts, stored items and constants.
 */
package com.dordaren

import android.content.ContextWrapper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import io.soldarex.app.MainActivity
import io.soldarex.app.MainApplication
import io.soldarex.app.call
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import updateserver.UpdateServer

/**
 * module looks the DordaRen module up in the current React context on every call, so after a
 * reload or restart it finds the new one. restart imitates a new process by clearing the cached
 * instances and building a new MainApplication over the same files. guard and selection build the
 * maps the catalog and selection methods check against, from a catalog the server returned.
 */
@RunWith(RobolectricTestRunner::class)
class DordaRenModuleTest {
  @get:Rule val tmp = TemporaryFolder()

  /**
   * Looked up anew each time, so after reload it returns the module of the new React context.
   */
  private fun module(app: Any = RuntimeEnvironment.getApplication()) =
    (app as ReactApplication).reactHost!!.currentReactContext!!.getNativeModule("DordaRen") as NativeDordaRenSpec

  /** A new process: a new Application starts on the same files. */
  private fun restart(): MainApplication {
    DordaRen.impls.clear()
    val base = RuntimeEnvironment.getApplication().baseContext
    return MainApplication().also { app ->
      shadowOf(app).callAttach(object : ContextWrapper(base) { override fun getApplicationContext() = app })
      app.onCreate()
      // Starting the host creates the React context that module looks up.
      app.reactHost.start("SoldaRex")
    }
  }

  @Before
  fun launch() {
    DordaRen.impls.clear()
    // Launching MainActivity brings up the React host and its context before each test.
    Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /**
   * The first four fields are copied from the served catalog; channel and selectionContextHash are
   * fixed values.
   */
  private fun guard(catalog: JSONObject) = mapOf(
    "catalogId" to catalog["catalogId"], "scopeKey" to catalog["scopeKey"], "generation" to catalog["generation"],
    "catalogHash" to catalog["catalogHash"], "channel" to "production", "selectionContextHash" to "ctx",
  )

  private fun selection(catalog: JSONObject, bundleId: String) =
    Arguments.makeNativeMap(guard(catalog) + mapOf("kind" to "BUNDLE", "releaseId" to "r2", "bundleId" to bundleId))

  @Test
  fun aServedReleaseIsInstalledCommittedReloadedAndTakenByTheNextLaunch() {
    val id = "01a25b60-0000-7000-8000-000000000001"
    File(tmp.root, "bundles/$id/assets").mkdirs()
    File(tmp.root, "bundles/$id/index.android.bundle").writeText("// release 2")
    File(tmp.root, "bundles/$id/assets/logo.png").writeText("logo")
    val channel = File(tmp.root, "channels/production.json")
    channel.parentFile!!.mkdirs()
    // One release r2 pointing at the bundle, with no rollbacks.
    channel.writeText("""{"releases":[{"releaseId":"r2","bundleId":"$id"}],"rollbacks":[]}""")
    val server = UpdateServer.start(tmp.root.toPath(), 0)
    try {
      val catalog = JSONObject(URL("${server.baseUrl()}/release-catalogs/app-version/android/production/1.0.0").readText())
      val module = module()
      assertTrue(module.acceptReleaseCatalog(Arguments.makeNativeMap(guard(catalog))))
      assertTrue(module.isReleaseSelectionCurrent(Arguments.makeNativeMap(guard(catalog))))

      val artifact = JSONObject(URL("${server.baseUrl()}/artifacts/android/${NativeBuildValues.getMinBundleId()}/$id").readText())
      val target = artifact.toMap()
      // A manifest hash that cannot match the served manifest makes updateBundle fail with
      // HASH_MISMATCH.
      val corrupt = Arguments.makeNativeMap(target + ("manifestFileHash" to "0".repeat(64)))
      assertEquals("HASH_MISMATCH", call { module.updateBundle(corrupt, it) }.code)
      // A null code means the promise resolved.
      assertNull(call { module.updateBundle(Arguments.makeNativeMap(target), it) }.code)
      assertTrue(module.reactApplicationContext.emittedEvents.any { it.name == "onProgress" })

      assertEquals(true, call { module.commitReleaseSelection(selection(catalog, id), it) }.value)
      call { module.reload(it) }
      val reloaded = module()
      assertEquals(id, reloaded.bundleId)
      // After the reload, notifyAppReady reports the new bundle as STABLE.
      assertEquals("STABLE", reloaded.notifyAppReady().getString("status"))
      val main = DordaRen.instance(RuntimeEnvironment.getApplication(), DordaRenOptions(server.baseUrl()))
      runBlocking { main.checkForUpdate(DordaRenCheckOptions(DordaRenUpdateStrategy.APP_VERSION)) }
      // After main's check, the reloaded module reports the server's URL as its base.
      assertEquals(server.baseUrl(), reloaded.baseURL)

      // A restarted process still launches the installed bundle.
      assertEquals(id, module(restart()).bundleId)
    } finally {
      server.stop()
    }
  }

  private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    // Only nested objects are turned into maps; every other value, arrays included, stays as the
    // JSON parser gave it.
    when (val value = get(it)) {
      is JSONObject -> value.toMap()
      else -> value
    }
  }

  @Test
  fun aValidCohortIsNormalizedAndAnInvalidOneIsNotStored() {
    // Upper case is lowered when stored.
    module().setCohort("Beta-Users")
    assertEquals("beta-users", module().cohort)
    // A value with a space is refused and the earlier cohort stays.
    module().setCohort("a b")
    assertEquals("beta-users", module().cohort)
  }

  @Test
  fun storedItemsOutliveARestartAndTheConstantsPassTheSpecCheck() {
    module().setStorageItem("greeting", "hello")
    val module = module(restart())
    assertEquals("hello", module.getStorageItem("greeting"))
    // The constants must match this map exactly, with no extra keys.
    assertEquals(
      mapOf("CHANNEL" to "production", "DEFAULT_CHANNEL" to "production", "MIN_BUNDLE_ID" to NativeBuildValues.getMinBundleId(), "APP_VERSION" to "1.0.0"),
      module.constants,
    )
  }
}
