/*
 * Defines the abstract React Native module contract that a concrete subclass implements for
 * JavaScript. It fixes the module name, checks the exported constants and declares every method
 * JavaScript can call. Methods marked as blocking synchronous return their value straight to the
 * JS caller. The rest either return nothing or settle a Promise later. Constants come from the
 * subclass through getTypedExportedConstants and pass through getConstants, which in development
 * builds rejects unknown keys and missing required keys before the map reaches JavaScript.
 */
package com.dordaren;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeDordaRenSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Module name that JavaScript uses to look this module up; getName returns it, so changing it
   * breaks the JS binding.
   */
  public static final String NAME = "DordaRen";

  public NativeDordaRenSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Final so subclasses cannot skip the key check; they supply constants through
   * getTypedExportedConstants instead.
   */
  @Override
  @Nullable
  public final Map<String, Object> getConstants() {
    Map<String, Object> constants = getTypedExportedConstants();
    // Checks run only in debug or internal builds; release builds return the subclass's map as it
    // is, whatever keys it holds.
    boolean isDevelopment = ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD;
    if (isDevelopment) {
      final String REQUIRED_CONSTANT_KEY1 = "CHANNEL";
      final String REQUIRED_CONSTANT_KEY2 = "DEFAULT_CHANNEL";
      final String REQUIRED_CONSTANT_KEY3 = "MIN_BUNDLE_ID";
      HashSet<String> requiredConstants = new HashSet<>(Arrays.asList(REQUIRED_CONSTANT_KEY1, REQUIRED_CONSTANT_KEY2, REQUIRED_CONSTANT_KEY3));
      final String OPTIONAL_CONSTANT_KEY1 = "APP_VERSION";
      final String OPTIONAL_CONSTANT_KEY2 = "FINGERPRINT_HASH";
      HashSet<String> optionalConstants = new HashSet<>(Arrays.asList(OPTIONAL_CONSTANT_KEY1, OPTIONAL_CONSTANT_KEY2));
      // Keys left after removing the required and optional ones are undeclared; for example, keys
      // {CHANNEL, DEFAULT_CHANNEL, MIN_BUNDLE_ID, EXTRA} leave {EXTRA}, and the call throws.
      Set<String> unsupportedConstants = new HashSet<String>(constants.keySet());
      unsupportedConstants.removeAll(requiredConstants);
      unsupportedConstants.removeAll(optionalConstants);
      if (!unsupportedConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", unsupportedConstants));
      }
      // Reuses the required set: after removing the keys that are present, what remains is
      // missing; for example, keys {CHANNEL, APP_VERSION} leave {DEFAULT_CHANNEL, MIN_BUNDLE_ID},
      // and the call throws, while APP_VERSION and FINGERPRINT_HASH may be absent.
      requiredConstants.removeAll(constants.keySet());
      if (!requiredConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", requiredConstants));
      }
    }
    return constants;
  }

  /**
   * Subclass hook that builds the constants map; it must hold CHANNEL, DEFAULT_CHANNEL and
   * MIN_BUNDLE_ID and nothing beyond those plus APP_VERSION and FINGERPRINT_HASH, or development
   * builds fail in getConstants.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean acceptReleaseCatalog(ReadableMap catalog);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getCohort();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getBaseURL();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getBundleId();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getInstallProgress();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String getInstallId();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getLastInstallReport();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getActiveUpdateState();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap getManifest();

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String takeNativeUpdateEvents();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableArray getCrashHistory();

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean clearCrashHistory();

  /**
   * Returns the task id as a double, the bridge's number type, matching the taskId parameter of
   * endBackgroundTask.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract double beginBackgroundTask();

  /**
   * Promise-based methods return nothing directly; the implementation resolves or rejects the
   * promise when done.
   */
  @ReactMethod
  public abstract void getReleaseCatalogCache(String appVersion, Promise promise);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isReleaseSelectionCurrent(ReadableMap selection);

  /**
   * Takes no Promise and returns nothing, so JavaScript gets no signal of success or failure.
   */
  @ReactMethod
  public abstract void setCohort(String cohort);

  @ReactMethod(isBlockingSynchronousMethod = true)
  @Nullable
  public abstract String getStorageItem(String key);

  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract WritableMap notifyAppReady();

  @ReactMethod
  public abstract void setStorageItem(String key, @Nullable String value);

  @ReactMethod
  public abstract void installArtifact(ReadableMap target, Promise promise);

  @ReactMethod
  public abstract void updateBundle(ReadableMap target, Promise promise);

  @ReactMethod
  public abstract void commitReleaseSelection(ReadableMap selection, Promise promise);

  @ReactMethod
  public abstract void resetChannelIfSelectionCurrent(ReadableMap selection, Promise promise);

  @ReactMethod
  public abstract void setReleaseCatalogCache(String appVersion, String catalog, Promise promise);

  @ReactMethod
  public abstract void reloadProcess(Promise promise);

  @ReactMethod
  public abstract void reload(Promise promise);

  @ReactMethod
  public abstract void resetChannel(Promise promise);

  @ReactMethod
  public abstract void removeReleaseCatalogCache(String appVersion, Promise promise);

  /**
   * addListener and removeListeners take no Promise; removeListeners gets its count as a double
   * because JS numbers cross the bridge that way.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void endBackgroundTask(double taskId);
}
