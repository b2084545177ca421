/*
 * Stands in for React Native's ReactHost: the app's JS runtime. Here it checks that the JS bundle
 * exists, creates the native modules of the registered packages and prints one line per start;
 * see runtime/ReactHostImpl for the behaviour.
 */
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig

interface ReactHost {
  /** The running instance's context, or null before the first start. */
  val currentReactContext: ReactContext?

  /** The bundle to run: a file path, "assets://name", or null for assets://index.android.bundle. */
  var jsBundleFilePath: String?

  /** Keys of the headless JS tasks started so far, oldest first. */
  val startedTasks: List<String>

  fun start(mainComponentName: String)

  fun reload(reason: String)

  fun startHeadlessTask(config: HeadlessJsTaskConfig)

  fun onHostResume(activity: Activity?)

  fun onHostDestroy(activity: Activity?)
}
