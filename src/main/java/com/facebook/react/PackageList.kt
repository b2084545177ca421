/*
 * The packages React Native's autolinking finds in the app's dependencies; here DordaRen's.
 */
package com.facebook.react

import android.app.Application
import com.dordaren.DordaRenPackage

class PackageList(application: Application) {
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(DordaRenPackage())
}
