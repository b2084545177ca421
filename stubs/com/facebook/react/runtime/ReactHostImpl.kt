/*
 * Stands in for React Native's ReactHostImpl, the ReactHost that DefaultReactHost returns. Loading
 * the "JS" means: the bundle must exist (a file path must be a file; null or "assets://name" must
 * be an app asset), then a fresh ReactApplicationContext gets the modules of every BaseReactPackage
 * (info provider names -> getModule, non-null results kept by name). start loads once and prints
 * `[ReactHost] started "<component>" on <bundle> with native modules A, B`; reload invalidates the
 * modules and loads again; a headless task loads if needed and is recorded in startedTasks.
 */
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

class ReactHostImpl(
  val context: Context,
  private val packages: List<ReactPackage>,
  @Volatile override var jsBundleFilePath: String?,
) : ReactHost {

  @Volatile
  override var currentReactContext: ReactContext? = null
    private set

  private val tasks = CopyOnWriteArrayList<String>()
  override val startedTasks: List<String>
    get() = tasks

  private var modules: Map<String, NativeModule> = emptyMap()
  private var loadedBundle: String? = null
  private var mainComponentName: String? = null
  private var activity: Activity? = null

  @Synchronized
  override fun start(mainComponentName: String) {
    if (currentReactContext == null) load()
    this.mainComponentName = mainComponentName
    println(
      "[ReactHost] started \"$mainComponentName\" on $loadedBundle with native modules " +
        modules.keys.joinToString(", ").ifEmpty { "(none)" },
    )
  }

  @Synchronized
  override fun reload(reason: String) {
    modules.values.forEach { it.invalidate() }
    modules = emptyMap()
    currentReactContext = null
    val name = mainComponentName
    if (name != null) start(name) else load()
  }

  @Synchronized
  override fun startHeadlessTask(config: HeadlessJsTaskConfig) {
    if (currentReactContext == null) load()
    tasks.add(config.taskKey)
    println("[ReactHost] headless task ${config.taskKey} started")
  }

  @Synchronized
  override fun onHostResume(activity: Activity?) {
    this.activity = activity
    currentReactContext?.onHostResume(activity)
  }

  @Synchronized
  override fun onHostDestroy(activity: Activity?) {
    if (activity === this.activity) {
      this.activity = null
      currentReactContext?.onHostDestroy()
    }
  }

  private fun load() {
    val bundle = checkBundle()
    val reactContext = ReactApplicationContext(context)
    val created = LinkedHashMap<String, NativeModule>()
    for (pkg in packages) {
      if (pkg !is BaseReactPackage) continue
      for (info in pkg.reactModuleInfoProvider.getReactModuleInfos().values) {
        pkg.getModule(info.name(), reactContext)?.let { created[info.name()] = it }
      }
    }
    reactContext.setNativeModules(created)
    activity?.let { reactContext.onHostResume(it) }
    modules = created
    loadedBundle = bundle
    currentReactContext = reactContext
  }

  /** Returns the bundle as printed, or throws IllegalStateException when it is missing. */
  private fun checkBundle(): String {
    val path = jsBundleFilePath
    if (path != null && !path.startsWith(ASSET_PREFIX)) {
      check(File(path).isFile) { "JS bundle file not found: $path" }
      return path
    }
    val asset = path?.removePrefix(ASSET_PREFIX) ?: DEFAULT_BUNDLE_ASSET
    try {
      context.assets.open(asset).close()
    } catch (e: IOException) {
      throw IllegalStateException("JS bundle asset not found: $asset", e)
    }
    return ASSET_PREFIX + asset
  }

  private companion object {
    const val ASSET_PREFIX = "assets://"
    const val DEFAULT_BUNDLE_ASSET = "index.android.bundle"
  }
}
