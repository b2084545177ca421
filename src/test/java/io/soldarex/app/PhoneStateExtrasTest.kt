/*
 * Calls NativePhoneState's sign-in, background-work and image-classification methods the way JS
 * does, on the module taken from the app's React host while MainActivity is current.
 */
package io.soldarex.app

import ai.onnxruntime.OrtEnvironment
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.facebook.react.bridge.ReadableArray
import io.soldarex.app.specs.NativePhoneStateSpec
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.JarURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images as a phone does; legacy mode "decodes" any bytes
class PhoneStateExtrasTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * Sets up a fresh MainActivity on every call and returns the module through its
   * NativePhoneStateSpec interface.
   */
  private fun module(): NativePhoneStateSpec {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    return app.reactHost.currentReactContext!!.getNativeModule("NativePhoneState") as NativePhoneStateSpec
  }

  /**
   * Reads the token as a JWT: its second dot-separated part is URL-safe base64 of a JSON payload.
   */
  private fun payload(token: Any?) =
    JSONObject(String(Base64.decode((token as String).split(".")[1], Base64.URL_SAFE)))

  @Test
  fun googleSignInAnswersWithTokenMadeFromTheRequest() {
    // Robolectric's framework credential service (SDK 34+) never answers; without it Credential
    // Manager falls back to the provider named in the manifest, as on phones before Android 14.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    val phone = module()
    val token = call { phone.googleSignIn("n1", it) }.value
    // The nonce passed in comes back in the token, and aud is the app's default_web_client_id
    // string.
    assertEquals("n1", payload(token).getString("nonce"))
    assertEquals(app.getString(R.string.default_web_client_id), payload(token).getString("aud"))
  }

  @Test
  fun backgroundWorkRunsKeepAliveUntilJsReportsDone() {
    val phone = module()
    // Keep-alive is remembered as wanted before the job runs, and the job's start then launches
    // KeepAliveService.
    KeepAliveService.remember(app, true, "Contributing", "")
    assertEquals(true, call { phone.scheduleBackgroundWork(it) }.value)
    val scheduler = app.getSystemService(JobScheduler::class.java)!!
    // Scheduling leaves exactly one pending job, and it requires a network.
    val job = scheduler.allPendingJobs.single()
    assertNotNull(job.requiredNetwork)

    // The platform runs the job: its service gets JobParameters (hidden constructor, empty values).
    @Suppress("UNCHECKED_CAST")
    val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
    // The constructor with the most parameters is called reflectively with 0, false or null for
    // each, by parameter type.
    val constructor = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }
    constructor.isAccessible = true
    val params = constructor.newInstance(*constructor.parameterTypes.map<Class<*>, Any?> {
      when (it) { Int::class.java -> 0; Boolean::class.java -> false; else -> null }
    }.toTypedArray()) as JobParameters
    // onStartJob returning true keeps the job running until JS reports done:
    // backgroundWorkActive(false) finishes it, and cancelBackgroundWork leaves no pending job.
    assertTrue(service.onStartJob(params))
    assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

    call { phone.backgroundWorkActive(false, it) }
    assertTrue(shadowOf(service).isJobFinished)
    phone.cancelBackgroundWork()
    assertEquals(0, scheduler.allPendingJobs.size)
  }

  private fun png(colour: Int): String {
    // Encodes a 4 by 4 bitmap of one colour as PNG, then as base64 without line breaks; PNG is
    // lossless, so the quality of 100 has no effect.
    val out = ByteArrayOutputStream()
    Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
      .compress(Bitmap.CompressFormat.PNG, 100, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
  }

  @Test
  fun classifyImageRanksColoursWithTheBundledModel() {
    val phone = module()
    // The bundle path is the test resource folder holding model.onnx.
    val bundle = File(javaClass.getResource("/colour_model/model.onnx")!!.toURI()).parent
    val red = call { phone.classifyImage(png(Color.RED), bundle, it) }.value as ReadableArray
    val blue = call { phone.classifyImage(png(Color.BLUE), bundle, it) }.value as ReadableArray
    // The first entry of each result is the top-ranked label.
    assertEquals("red", red.getMap(0)!!.getString("label"))
    assertEquals("blue", blue.getMap(0)!!.getString("label"))
    val text = Base64.encodeToString("no image".toByteArray(), Base64.NO_WRAP)
    // Base64 of plain text is no image and rejects with E_CLASSIFY.
    assertEquals("E_CLASSIFY", call { phone.classifyImage(text, bundle, it) }.code)
    // engineVersion must equal the Implementation-Version in the manifest of the jar holding
    // OrtEnvironment.
    val jar = OrtEnvironment::class.java.getResource("OrtEnvironment.class")!!.openConnection() as JarURLConnection
    assertEquals(jar.manifest.mainAttributes.getValue("Implementation-Version"), call { phone.engineVersion(it) }.value)
  }
}
