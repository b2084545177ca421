/*
 * Registers DordaRen's JS module "DordaRen" as a TurboModule; autolinking lists this package in
 * PackageList.
 */
package com.dordaren

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Returns a module only for NativeDordaRenSpec.NAME; every other name gets null.
 */
class DordaRenPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == NativeDordaRenSpec.NAME) DordaRenModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    // The flags are canOverrideExistingModule, needsEagerInit, isCxxModule and isTurboModule, in
    // that order; only isTurboModule is true.
    mapOf(
      NativeDordaRenSpec.NAME to
        ReactModuleInfo(NativeDordaRenSpec.NAME, NativeDordaRenSpec.NAME, false, false, false, true),
    )
  }
}
