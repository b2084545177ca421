/*
 * Declares the abstract React Native module contract named NativePhoneState that a concrete
 * subclass implements for JavaScript. Nearly every method reports its result through a Promise.
 * cancelBackgroundWork and endBackgroundTime return nothing and give the caller no completion
 * signal.
 */
package io.soldarex.app.specs;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativePhoneStateSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Registered module name returned by getName; JavaScript looks the module up by this exact
   * string.
   */
  public static final String NAME = "NativePhoneState";

  public NativePhoneStateSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getHardware(Promise promise);

  @ReactMethod
  public abstract void getThermalState(Promise promise);

  @ReactMethod
  public abstract void getPushToken(Promise promise);

  @ReactMethod
  public abstract void dataBytes(Promise promise);

  @ReactMethod
  public abstract void fileSize(String path, Promise promise);

  @ReactMethod
  public abstract void deleteFile(String path, Promise promise);

  @ReactMethod
  public abstract void renameFile(String from, String to, Promise promise);

  @ReactMethod
  public abstract void fileSha256(String path, Promise promise);

  /**
   * expectedBytes and timeoutSeconds arrive as doubles because JavaScript numbers cross the bridge
   * as double; any conversion to an integer type in the implementation truncates fractions.
   */
  @ReactMethod
  public abstract void downloadFile(String url, String dest, double expectedBytes, double timeoutSeconds, Promise promise);

  @ReactMethod
  public abstract void engineVersion(Promise promise);

  @ReactMethod
  public abstract void backgroundWorkActive(boolean active, Promise promise);

  @ReactMethod
  public abstract void cancelBackgroundWork();

  @ReactMethod
  public abstract void scheduleBackgroundWork(Promise promise);

  @ReactMethod
  public abstract void beginBackgroundTime(Promise promise);

  /**
   * Takes the token as a double, the bridge's number type, and has no Promise, so JavaScript
   * cannot learn whether ending succeeded.
   */
  @ReactMethod
  public abstract void endBackgroundTime(double token);

  @ReactMethod
  public abstract void setKeepAlive(boolean active, boolean completion, String title, String body, Promise promise);

  @ReactMethod
  public abstract void askToNotify(Promise promise);

  @ReactMethod
  public abstract void googleSignIn(String nonce, Promise promise);

  @ReactMethod
  public abstract void appleSignIn(Promise promise);

  @ReactMethod
  public abstract void takeOpenedMessage(Promise promise);

  /**
   * rounds arrives as a double, so a fractional or very large count reaches the implementation
   * unchanged.
   */
  @ReactMethod
  public abstract void hashRounds(String password, double rounds, Promise promise);

  @ReactMethod
  public abstract void classifyImage(String base64, String bundlePath, Promise promise);
}
