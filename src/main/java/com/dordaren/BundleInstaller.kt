/*
 * Installs one bundle: downloads its manifest and checks it (file hash, and the signature when a
 * public key is configured), fetches the changed files from a zip archive or one by one through the
 * files URL, copies the unchanged ones from the running bundle or the APK's assets, checks every
 * file's SHA-256 in a staging folder and moves that folder into place whole. Every failure throws a
 * DordaRenException. Also here: the APK asset reader and the files-URL resolver the install uses.
 */
package com.dordaren

import android.content.res.AssetManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

internal class BundleInstaller(
  private val builtInAssets: BuiltInAssetResolver,
  private val publicKey: String?,
  private val currentNetworkTransport: () -> UpdateFailureTransport?,
) {
  private val client = OkHttpClient()

  suspend fun install(
    attempt: InstallAttempt, bundleId: String, manifestUrl: String, manifestFileHash: String?,
    assets: Map<String, ChangedAssetDescriptor>, archiveUrl: String?, fileResolver: ArtifactFileResolver?,
    runningBundleDir: File?, stagingDir: File, targetDir: File, progress: (UpdateProgressPayload) -> Unit,
  ): UpdateBundleResult = withContext(Dispatchers.IO) {
    try {
      stagingDir.deleteRecursively()
      if (!stagingDir.mkdirs()) throw failure(UpdateFailureReason.STORAGE, "Cannot create $stagingDir")
      val run = Run(attempt, progress)
      val files = run.manifest(bundleId, manifestUrl, manifestFileHash)
      val changed = files.filterKeys(assets::containsKey)
      files.filterKeys { it !in changed }.forEach { (path, hash) ->
        if (!copyUnchanged(path, hash, runningBundleDir, File(stagingDir, path))) {
          throw failure(UpdateFailureReason.HASH_MISMATCH, "No local copy of $path matches its hash")
        }
      }
      val delivery = if (archiveUrl != null) ArtifactDelivery.ARCHIVE else ArtifactDelivery.FILES
      if (changed.isNotEmpty()) {
        if (archiveUrl != null) run.archive(archiveUrl, changed, stagingDir) else run.files(fileResolver, changed, stagingDir)
      }
      attempt.setPhase("staging")
      targetDir.deleteRecursively()
      targetDir.parentFile?.mkdirs()
      if (!stagingDir.renameTo(targetDir)) throw failure(UpdateFailureReason.STORAGE, "Cannot move the bundle into $targetDir")
      UpdateBundleResult(delivery, patchFallback = false)
    } catch (error: Exception) {
      stagingDir.deleteRecursively()
      throw when (error) {
        is DordaRenException -> error
        is UpdateHttpException -> failure(UpdateFailureReason.HTTP, "Download failed: HTTP ${error.status}", error, error.status)
        is IOException -> failure(UpdateFailureReason.NETWORK, "Download failed: $error", error,
          transport = UpdateFailure.transportOf(error, currentNetworkTransport))
        is JSONException -> failure(UpdateFailureReason.INVALID_RESPONSE, "Invalid manifest or files list", error)
        else -> error
      }
    }
  }

  /** One install's downloads; transfers count the planned downloads for the overall progress. */
  private inner class Run(private val attempt: InstallAttempt, private val progress: (UpdateProgressPayload) -> Unit) {
    private var transfers = 1
    private var done = 0
    private var doneBytes = 0L

    /** The manifest's path -> hash map, after its file hash and signature are checked. */
    fun manifest(bundleId: String, url: String, fileHash: String?): Map<String, String> {
      val bytes = fetch(url, null) { it.readBytes() }
      if (fileHash != null && sha256(bytes) != fileHash) throw failure(UpdateFailureReason.HASH_MISMATCH, "Manifest hash mismatch")
      val json = JSONObject(String(bytes))
      val assets = json.getJSONObject("assets")
      val files = assets.keys().asSequence().associateWith { assets.getJSONObject(it).getString("fileHash") }.toSortedMap()
      if (publicKey != null) {
        val text = "$bundleId\n" + files.entries.joinToString("") { "${it.key} ${it.value}\n" }
        val signature = json.optString("signature").takeIf { it.isNotEmpty() }
        if (signature == null || !SignatureVerifier.verify(publicKey, text, signature)) {
          throw failure(UpdateFailureReason.SIGNATURE, "The manifest's signature is missing or invalid")
        }
      }
      return files
    }

    fun archive(url: String, changed: Map<String, String>, dir: File) {
      val name = url.substringAfterLast('/')
      attempt.plan(setOf(name))
      val hashes = fetch(url, name to "archive") { input ->
        ZipInputStream(input).use { zip ->
          generateSequence { zip.nextEntry }.filter { it.name in changed }.associate { it.name to save(zip, File(dir, it.name)) }
        }
      }
      val missing = changed.keys - hashes.keys
      val wrong = changed.filter { (path, hash) -> path in hashes && hashes[path] != hash }.keys
      attempt.settle(name, "archive", missing.isEmpty() && wrong.isEmpty())
      if (missing.isNotEmpty()) throw failure(UpdateFailureReason.EXTRACT, "The archive lacks $missing")
      if (wrong.isNotEmpty()) throw failure(UpdateFailureReason.HASH_MISMATCH, "Hash mismatch for $wrong")
    }

    fun files(resolver: ArtifactFileResolver?, changed: Map<String, String>, dir: File) {
      attempt.plan(changed.keys)
      transfers = changed.size
      changed.forEach { (path, hash) ->
        val url = resolver?.urlOf(path) ?: throw failure(UpdateFailureReason.INVALID_RESPONSE, "No URL for $path")
        val matches = fetch(url, path to "file") { save(it, File(dir, path)) } == hash
        attempt.settle(path, "file", matches)
        if (!matches) throw failure(UpdateFailureReason.HASH_MISMATCH, "Hash mismatch for $path")
      }
    }

    /**
     * GETs url and reads its body; a transfer (path to method) is recorded in the attempt and the
     * progress. An IOException that did not come from the network means a broken payload (EXTRACT).
     */
    fun <T> fetch(url: String, transfer: Pair<String, String>?, read: (InputStream) -> T): T {
      client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (!response.isSuccessful) throw UpdateHttpException(response.code)
        transfer?.let { (path, method) -> attempt.begin(path, method) }
        val body = ProgressResponseBody(response.body!!) { value ->
          transfer?.let { (path, method) ->
            attempt.progress(path, method, value)
            report(value.progress, value.transferredBytes, value.transferTotalBytes)
          }
        }
        var networkFailed = false
        val result = try {
          read(ReadFailureTrackingInputStream(body.byteStream()) { networkFailed = true })
        } catch (error: IOException) {
          if (networkFailed) throw error
          throw failure(UpdateFailureReason.EXTRACT, "Cannot read the download from $url", error)
        }
        transfer?.let { (path, method) ->
          attempt.received(path, method, body.totalBytesRead)
          report(1.0, body.totalBytesRead, body.totalBytesRead)
          done++
          doneBytes += body.totalBytesRead
        }
        return result
      }
    }

    private fun report(fraction: Double, bytes: Long, total: Long?) = progress(
      UpdateProgressPayload((done + fraction) / transfers, doneBytes + bytes, total?.takeIf { done == transfers - 1 }?.plus(doneBytes)),
    )
  }

  /** Copies an unchanged file from the running bundle, else from the APK's assets; false when neither matches. */
  private fun copyUnchanged(path: String, hash: String, runningBundleDir: File?, destination: File): Boolean = storing {
    val running = runningBundleDir?.let { File(it, path) }?.takeIf(File::isFile)
    running != null && FileInputStream(running).use { save(it, destination) } == hash ||
      builtInAssets.copyIfMatches(path, hash, destination)
  }

  private fun <T> storing(block: () -> T): T =
    try {
      block()
    } catch (error: IOException) {
      throw failure(UpdateFailureReason.STORAGE, "Cannot write the bundle: $error", error)
    }

  /** Writes input to destination and returns its SHA-256; a failed write is STORAGE, a failed read is rethrown. */
  private fun save(input: InputStream, destination: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    storing { destination.parentFile!!.mkdirs(); FileOutputStream(destination) }.use { output ->
      while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        digest.update(buffer, 0, count)
        storing { output.write(buffer, 0, count) }
      }
    }
    return digest.digest().toHex()
  }

  private fun failure(reason: UpdateFailureReason, message: String, cause: Throwable? = null, status: Int? = null,
    transport: UpdateFailureTransport? = null) =
    DordaRenException(UpdateFailure(UpdateFailureStage.DOWNLOAD, reason, status, UpdateFailureResource.ARTIFACT, transport), message, cause)
}

/** Copies the APK's packaged assets; the packaged files are listed once and matched through ArtifactEntry. */
internal class AssetBuiltInAssetResolver(private val assets: AssetManager) : BuiltInAssetResolver {
  private val entries by lazy { list("").map(::ArtifactEntry) }

  private fun list(dir: String): List<String> = assets.list(dir).orEmpty().flatMap { name ->
    val path = if (dir.isEmpty()) name else "$dir/$name"
    if (assets.list(path).isNullOrEmpty()) listOf(path) else list(path)
  }

  override fun copyIfMatches(assetPath: String, expectedHash: String, destination: File): Boolean {
    val entry = entries.firstOrNull { it.matchesInstall(assetPath) } ?: return false
    destination.parentFile?.mkdirs()
    val digest = MessageDigest.getInstance("SHA-256")
    assets.open(entry.path).use { input ->
      FileOutputStream(destination).use { output -> input.copyTo(DigestOutputStream(output, digest)) }
    }
    return (digest.digest().toHex() == expectedHash).also { if (!it) destination.delete() }
  }
}

/** Fetches the files URL once, hands its status and body to onFilesResponse and maps each path to its URL. */
internal class FilesUrlResolver(
  private val filesUrl: String,
  private val headers: Map<String, String>,
  timeoutMillis: Long,
  private val onFilesResponse: ((Int, String) -> Unit)?,
) : ArtifactFileResolver {
  private val client = OkHttpClient.Builder().callTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build()

  private val urls: Map<String, String> by lazy {
    client.newCall(Request.Builder().url(filesUrl).headers(headers.toHeaders()).build()).execute().use { response ->
      val body = response.body!!.string()
      onFilesResponse?.invoke(response.code, body)
      if (!response.isSuccessful) throw UpdateHttpException(response.code)
      val files = JSONObject(body).getJSONObject("files")
      files.keys().asSequence().associateWith(files::getString)
    }
  }

  override fun urlOf(path: String): String? = urls[path]
}

internal fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
