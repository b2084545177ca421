package io.soldarex.app

import android.os.Looper
import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/** A JS promise: remembers what it settled with. */
class Answer : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  override fun reject(code: String, message: String?) { this.code = code; settled.countDown() }
  override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)

  /** Waits for the promise, letting main-thread callbacks run meanwhile. */
  fun await(): Answer {
    repeat(400) {
      shadowOf(Looper.getMainLooper()).idle()
      if (settled.await(50, TimeUnit.MILLISECONDS)) return this
    }
    throw AssertionError("promise never settled")
  }
}

/** Calls a module method as JS would and waits for its promise. */
fun call(method: (Promise) -> Unit) = Answer().also(method).await()
