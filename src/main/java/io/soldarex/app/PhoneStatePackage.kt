/*
 * Exposes the "NativePhoneState" TurboModule to React Native. The info provider tells the runtime
 * the module exists and how it behaves, and getModule builds it lazily when JS asks for it.
 */
package io.soldarex.app

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/** Registers the phone-state module as a TurboModule (New Architecture). */
class PhoneStatePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "NativePhoneState")
      NativePhoneStateModule(reactContext)
    else
      null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    // The key and name here must match the string checked in getModule, or the module is listed
    // but never created.
    mapOf(
      "NativePhoneState" to
        ReactModuleInfo(
          "NativePhoneState", // name
          "NativePhoneState", // className
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          true, // isTurboModule
        ),
    )
  }
}
