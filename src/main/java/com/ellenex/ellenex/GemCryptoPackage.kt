/*
 * Registers GemCryptoModule with React Native, so a host that adds this package gets exactly that
 * one native module.
 */
package com.ellenex.ellenex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class GemCryptoPackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(GemCryptoModule(reactContext))
}
