/*
 * Runs the app-wide crypto setup once the process starts, calling CryptoInitializer before
 * FolderKeyCache is registered with this Application.
 */
package com.ellenex.ellenex

import android.app.Application
import app.crypto.CryptoInitializer
import app.crypto.FolderKeyCache

class MainApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Seeds the DRBG and lets FolderKeyCache reload the primary key from master.key.
        CryptoInitializer.instance.initialize(this)
        FolderKeyCache.instance.register(this)
    }
}
