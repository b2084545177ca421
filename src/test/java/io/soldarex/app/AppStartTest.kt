/*
 * Starts MainActivity under Robolectric while capturing System.out, then checks the first
 * "[ReactHost] started" line: on a first launch the host runs SoldaRex from the built-in asset
 * bundle with both native modules.
 */
package io.soldarex.app

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the app as Android does and shows what the React host loaded (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test fun firstLaunchStartsSoldaRexOnTheBuiltInBundleWithBothModules() {
    val out = ByteArrayOutputStream()
    val console = System.out
    System.setOut(PrintStream(out, true))
    try {
      Robolectric.buildActivity(MainActivity::class.java).setup()
    } finally {
      // Restoring the console in finally keeps a failed setup from leaving System.out redirected;
      // the captured text is then echoed to it.
      System.setOut(console)
    }
    print(out)
    assertEquals(
      "[ReactHost] started \"SoldaRex\" on assets://index.android.bundle with native modules DordaRen, NativePhoneState",
      out.toString().lines().first { it.startsWith("[ReactHost] started") },
    )
  }
}
