/*
 * Installs bundles served by the update server stand-in through the main instance's storage, as the
 * update check does: B over the built-in bundle (files), C over B (archive), and the hash, archive
 * and signature failures.
 */
package com.dordaren

import java.io.File
import java.net.URL
import java.security.KeyPairGenerator
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import updateserver.UpdateServer

/**
 * setUp rebuilds the main instance and the served folder for every test: it writes the built-in
 * bundle, B and C under root/bundles, signs with a new key pair and starts the server on a free
 * port. install then fetches the artifact description for a from/to pair and passes it to
 * storage.updateBundle. Tests read back storage's progress, its last install report and the files
 * on disk.
 */
@RunWith(RobolectricTestRunner::class)
class BundleInstallTest {
  @get:Rule val tmp = TemporaryFolder()
  private val app get() = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each use reads whatever main instance DordaRen.impl currently holds, which
   * setUp's clear makes anew.
   */
  private val storage get() = DordaRen.impl(app).storage
  private val builtIn = NativeBuildValues.getMinBundleId()
  /**
   * The launch file as packed in the APK's assets; B is served with the same bytes, so B's
   * installed launch file must equal it.
   */
  private val launch by lazy { app.assets.open("index.android.bundle").readBytes() }
  private lateinit var root: File
  private lateinit var server: UpdateServer

  @Before
  fun setUp() {
    // Each test signs with new keys, so main is made anew with the new public key.
    DordaRen.impls.clear()
    root = tmp.newFolder()
    val keys = newKeys()
    // The server signs manifests with the private key written under root, so that file must match
    // the public key set next.
    signWith(keys.private.encoded)
    NativeRuntimeDefaults.publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    // The server knows the built-in bundle, so B's artifact lists only what B changes.
    mapOf("$builtIn/index.android.bundle" to launch, "B/index.android.bundle" to launch, "B/assets/logo.png" to LOGO,
      "C/index.android.bundle" to "C code".toByteArray(), "C/assets/logo.png" to LOGO)
      .forEach { (path, bytes) -> File(root, "bundles/$path").apply { parentFile!!.mkdirs() }.writeBytes(bytes) }
    // Port 0 lets the system choose a free port; baseUrl gives the address to request.
    server = UpdateServer.start(root.toPath(), 0)
    // Nothing has been installed yet, so no downloaded bundle is offered for launch.
    assertNull(DordaRen.getJSBundleFile(app))
  }

  @After
  fun tearDown() {
    server.stop()
    // Cleared so that a later test does not start with this test's key.
    NativeRuntimeDefaults.publicKey = null
  }

  @Test
  fun installsChangedFilesAndCopiesTheRest() {
    // The progress callback overwrites it on each call, so after install it holds the last
    // progress storage recorded.
    var during: JSONObject? = null
    var filesStatus = 0
    // onFiles receives the HTTP status of the files request; 200 shows the files route was used.
    val result = install(builtIn, "B", ArtifactDelivery.FILES, onFiles = { status, _ -> filesStatus = status }) {
      during = JSONObject(storage.installProgress!!)
    }

    assertEquals(ArtifactDelivery.FILES, result.delivery)
    assertEquals(200, filesStatus)
    // Only the logo's 10 bytes count as downloaded, both mid-install and in the final report.
    assertEquals(LOGO.size.toLong(), during!!.getLong("downloadedBytes"))
    assertEquals("downloaded", during!!.getJSONArray("transfers").getJSONObject(0).getString("outcome"))
    val report = JSONObject(storage.lastInstallReport!!)
    assertEquals("staged", report.getString("outcome"))
    assertEquals(LOGO.size.toLong(), report.getLong("downloadedBytes"))
    // Only the changed logo travelled; the launch file came from the APK's assets.
    val transfers = report.getJSONArray("transfers")
    assertEquals(1, transfers.length())
    assertEquals("assets/logo.png applied", transfers.getJSONObject(0).run { getString("path") + " " + getString("outcome") })
    val bundleB = File(DordaRen.getJSBundleFile(app)!!)
    assertEquals("B/index.android.bundle", bundleB.parentFile!!.name + "/" + bundleB.name)
    assertBundle(bundleB.parentFile!!, launch)

    // C changes only the launch file; the logo is copied from the running bundle B.
    assertEquals(ArtifactDelivery.ARCHIVE, install("B", "C", ArtifactDelivery.ARCHIVE).delivery)
    // cachedBundleURL points at C's launch file; its folder must hold C's code and the logo copied
    // over from B.
    assertBundle(File(storage.cachedBundleURL!!).parentFile!!, "C code".toByteArray())
  }

  @Test
  fun fileWithWrongBytesFailsAndKeepsTheRunningBundle() {
    // B goes in as an archive, so only C's install below runs through the resolver.
    install(builtIn, "B", ArtifactDelivery.ARCHIVE)
    val bundleB = File(DordaRen.getJSBundleFile(app)!!).parentFile!!
    val error = assertThrows(DordaRenException::class.java) {
      // The resolver answers with B's launch file for every path, so the bytes cannot match the
      // hash C's artifact lists.
      install("B", "C", ArtifactDelivery.FILES, resolver = { "${server.baseUrl()}/bundles/B/index.android.bundle" })
    }
    assertEquals(UpdateFailureReason.HASH_MISMATCH, error.failure.reason)
    assertEquals(File(bundleB, "index.android.bundle").path, storage.cachedBundleURL)
    assertBundle(bundleB, launch)
    // The failed C leaves no folder behind; B stands alone.
    assertEquals(listOf("B"), bundleB.parentFile!!.list()!!.toList())
  }

  @Test
  fun archiveThatIsNoZipFailsWithExtract() {
    val error = assertThrows(DordaRenException::class.java) {
      // The logo file stands as the archive URL: the download succeeds but extraction fails.
      install(builtIn, "B", ArtifactDelivery.ARCHIVE, archiveUrl = "${server.baseUrl()}/bundles/B/assets/logo.png")
    }
    assertEquals(UpdateFailureReason.EXTRACT, error.failure.reason)
  }

  @Test
  fun manifestSignedWithAnotherKeyFails() {
    // Changes the server's signing key after setUp, so manifests no longer verify against the
    // public key main holds.
    signWith(newKeys().private.encoded)
    assertThrows(DordaRenException::class.java) { install(builtIn, "B", ArtifactDelivery.ARCHIVE) }
    // The install report records its own error code, apart from the exception's reason.
    assertEquals("SIGNATURE_INVALID", JSONObject(storage.lastInstallReport!!).getJSONObject("error").getString("code"))
    // Nothing was staged, so no cached bundle exists.
    assertNull(storage.cachedBundleURL)
  }

  private fun install(
    from: String, to: String, delivery: ArtifactDelivery, archiveUrl: String? = null, resolver: ArtifactFileResolver? = null,
    onFiles: ((Int, String) -> Unit)? = null, onProgress: (UpdateProgressPayload) -> Unit = {},
  ): UpdateBundleResult {
    // The artifact description for the from/to pair; its assets map each changed path to that
    // file's hash.
    val artifact = JSONObject(URL("${server.baseUrl()}/artifacts/android/$from/$to").readText())
    val assets = artifact.getJSONObject("assets").let { json ->
      json.keys().asSequence().associateWith { ChangedAssetDescriptor(json.getJSONObject(it).getString("fileHash")) }
    }
    return runBlocking {
      // ARCHIVE passes an archive URL and FILES passes null; a resolver is passed in both cases.
      storage.updateBundle(
        to, artifact.getString("manifestUrl"), artifact.getString("manifestFileHash"), assets,
        if (delivery == ArtifactDelivery.ARCHIVE) archiveUrl ?: artifact.getString("archiveUrl") else null,
        resolver ?: FilesUrlResolver(artifact.getString("filesUrl"), emptyMap(), 5000, onFiles),
        progressCallback = onProgress,
      )
    }
  }

  private fun assertBundle(dir: File, launchBytes: ByteArray) {
    assertEquals(String(launchBytes), File(dir, "index.android.bundle").readText())
    assertEquals(String(LOGO), File(dir, "assets/logo.png").readText())
  }

  private fun signWith(privateKey: ByteArray) =
    File(root, "private-key.pem").writeText(Base64.getEncoder().encodeToString(privateKey))

  /**
   * A fresh 2048-bit RSA pair on each call.
   */
  private fun newKeys() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()

  private companion object {
    val LOGO = "logo bytes".toByteArray()
  }
}
