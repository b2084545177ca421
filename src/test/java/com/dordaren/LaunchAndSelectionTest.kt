/*
 * Launches through DordaRen.getJSBundleFile as the app makes them: the built-in bundle first, then
 * a committed bundle, the fallback after a launch that never reported ready, stable bundles kept,
 * and resetChannel; plus the storage's refusal of stale catalogs and superseded selections.
 */
package com.dordaren

import android.app.Activity
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import updateserver.UpdateServer

/**
 * Every test drives DordaRen through the Robolectric application, so bundles, catalogs and
 * selections land in that application's directories.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchAndSelectionTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Empties DordaRen.impls before each test, so instances held there from an earlier test are
   * dropped.
   */
  @Before
  fun freshDordaRen() = DordaRen.impls.clear()

  @Test
  fun launchesTakeCommittedBundlesFallBackAfterCrashesAndKeepStableOnes() = runBlocking<Unit> {
    val impl = DordaRen.impl(app)
    val storage = impl.storage
    // A null launch means getJSBundleFile gave no file, which these tests read as the built-in
    // bundle; nothing is committed yet.
    assertNull(launch())
    // Each launch the test treats as healthy is followed by notifyAppReady; a launch left
    // unreported is what sends the next one to a fallback, as B shows.
    storage.notifyAppReady()

    install("B")
    commit(storage, selection("B", 1, "ctx"))
    // Committing a selection also moves the storage to that selection's channel, here the "beta"
    // that selection() builds.
    assertEquals("beta", storage.channel)
    assertEquals("B", launch())
    // B never reported ready, so the next launch takes the built-in bundle.
    assertNull(launch())
    // The fallback records the crashed bundle id and stores "1" under
    // PostCrashUpdateCheck.PENDING_KEY, the key the recovery test below waits on to be cleared.
    assertEquals(listOf("B"), storage.crashHistory.bundleIds)
    assertEquals("1", impl.getStorageItem(PostCrashUpdateCheck.PENDING_KEY))
    // The first ready report after a fallback says RECOVERED and names both the crashed bundle and
    // the one now running, the built-in minBundleId.
    assertEquals(
      mapOf("status" to "RECOVERED", "crashedBundleId" to "B", "bundleId" to impl.minBundleId),
      storage.notifyAppReady(),
    )

    install("C")
    commit(storage, selection("C", 2, "ctx"))
    assertEquals("C", launch())
    // The first ready report on a committed bundle says STABLE, and C keeps launching afterwards.
    assertEquals("STABLE", storage.notifyAppReady()["status"])
    assertEquals("C", launch())
    storage.notifyAppReady()

    // A later bundle that crashes falls back to the stable C, not to the built-in bundle.
    install("D")
    commit(storage, selection("D", 3, "ctx"))
    assertEquals("D", launch())
    assertEquals("C", launch())
    assertEquals("C", ActiveSelections.from(storage.getActiveUpdateState()).stableSelection?.bundleId)

    storage.resetChannel()
    assertEquals(impl.defaultChannel, storage.channel)
    assertNull(launch())
  }

  @Test
  fun refusesOlderOrInconsistentCatalogsAndSupersededSelections() = runBlocking<Unit> {
    // A BundleStorage built directly on its own directory under cacheDir, apart from the main
    // instance's root, with an installer that reads built-in bundles from the app's assets.
    val storage = BundleStorage(
      File(app.cacheDir, "dordaren"), "production", "builtin", "1.0",
      BundleInstaller(AssetBuiltInAssetResolver(app.assets), null) { null },
    )
    val accepted = selection("builtin", 5, "old")
    assertTrue(accept(storage, accepted))
    // Generation 4 after 5 is refused, and so is generation 5 again with a different catalogHash.
    assertFalse(accept(storage, selection("builtin", 4, "old")))
    assertFalse(accept(storage, accepted.copy(catalogHash = "other")))
    // The same catalog checked again with another selection context supersedes the first guard.
    assertTrue(accept(storage, selection("builtin", 5, "new")))
    // The "old" context no longer passes isReleaseSelectionCurrent once "new" was accepted, and
    // committing it throws StaleReleaseSelectionException instead of returning false, here on a
    // copy whose kind is BUILTIN.
    assertFalse(guarded(accepted) { c, s, g, h, ch, x -> storage.isReleaseSelectionCurrent(c, s, g, h, ch, x) })
    assertThrows(StaleReleaseSelectionException::class.java) {
      runBlocking { storage.commitReleaseSelection(accepted.copy(kind = "BUILTIN")) }
    }
  }

  @Test
  fun afterACrashTheRecoveryCheckRunsOnceTheUiShowsAndStagesTheOfferedRelease() = runBlocking<Unit> {
    // serve writes each bundle and a catalog listing the ids newest first, then sets the catalog's
    // modification time ids.size seconds ahead: serve(b) gives now plus 1 s with [b], serve(b, c)
    // now plus 2 s with [c, b], so the second catalog is always newer than the first.
    val root = Files.createTempDirectory("server").toFile()
    val channel = File(root, "channels/production.json").apply { parentFile!!.mkdirs() }
    fun serve(vararg ids: String) {
      for (id in ids) File(root, "bundles/$id/index.android.bundle").apply { parentFile!!.mkdirs() }.writeText("// $id")
      channel.writeText(ids.reversed().joinToString(",", """{"releases":[""", "]}") { """{"releaseId":"r-$it","bundleId":"$it"}""" })
      channel.setLastModified(System.currentTimeMillis() + ids.size * 1000L)
    }
    val b = "01a25b5d-dee7-7000-8000-00000000000b"
    val c = "01a25b5d-dee7-7000-8000-00000000000c"
    serve(b)
    // Port 0 lets the server pick a free port, which baseUrl() carries.
    val server = UpdateServer.start(root.toPath(), 0)
    try {
      assertNull(launch())
      val instance = DordaRen.instance(app, DordaRenOptions(server.baseUrl()))
      assertTrue(instance.checkForUpdate(DordaRenCheckOptions(DordaRenUpdateStrategy.APP_VERSION))!!.updateBundle(null))
      assertEquals(b, launch())
      serve(b, c)
      // b crashed; the check waits for the UI, then stages c, which b's crash leaves as the newest safe release.
      assertNull(launch())
      // Creating and resuming an Activity lets the pending recovery check go ahead; the loop then
      // polls PENDING_KEY every 100 ms for up to 20 s until it is removed.
      Robolectric.buildActivity(Activity::class.java).setup()
      val deadline = System.currentTimeMillis() + 20_000
      while (DordaRen.impl(app).getStorageItem(PostCrashUpdateCheck.PENDING_KEY) != null) {
        check(System.currentTimeMillis() < deadline) { "recovery check did not finish" }
        Thread.sleep(100)
      }
      assertEquals(c, launch())
    } finally {
      server.stop()
    }
    val claim = DordaRenOptions("http://127.0.0.1/", channel = "beta")
    assertThrows(IllegalArgumentException::class.java) { DordaRen.instance(app, claim) }
  }

  /**
   * Returns the name of the bundle file's parent directory, the bundle id for files under
   * bundles/<id>: bundles/C/index.android.bundle gives "C", and null stays null.
   */
  private fun launch(): String? = DordaRen.getJSBundleFile(app)?.let { File(it).parentFile!!.name }

  // Installed bundles sit in the main instance's root; the installer itself is tested elsewhere.
  private fun install(id: String) =
    File(NoBackupStorage.root(app), "bundles/$id").run {
      mkdirs()
      File(this, "index.android.bundle").writeText("// $id")
    }

  /**
   * Each commit first has its catalog accepted, and both steps must report true.
   */
  private suspend fun commit(storage: BundleStorage, selection: PersistedSelection) {
    assertTrue(accept(storage, selection))
    assertTrue(storage.commitReleaseSelection(selection))
  }

  private fun accept(storage: BundleStorage, selection: PersistedSelection) =
    guarded(selection) { c, s, g, h, ch, x -> storage.acceptReleaseCatalog(c, s, g, h, ch, x) }

  /**
   * Passes catalogId, scopeKey, generation, catalogHash, channel and selectionContextHash in that
   * order; if any nullable one is null, the !! throws before the call.
   */
  private fun guarded(
    selection: PersistedSelection,
    call: (String, String, Long, String, String, String) -> Boolean,
  ) = with(selection) { call(catalogId!!, scopeKey!!, generation!!, catalogHash!!, channel, selectionContextHash!!) }

  /**
   * Builds a BUNDLE selection for the beta channel whose release id and catalog hash follow the
   * generation: selection("B", 1, "ctx") gives "r1" and "hash1", so two generations never share a
   * catalogHash.
   */
  private fun selection(bundleId: String, generation: Long, context: String) = PersistedSelection(
    "BUNDLE", "r$generation", bundleId, "android/beta", "app-version:android:beta",
    generation, "hash$generation", "beta", context, null,
  )
}
