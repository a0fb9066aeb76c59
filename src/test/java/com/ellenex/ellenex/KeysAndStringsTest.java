/*
 * Tests key handling and string encryption through the module. initMasterKeyNatively either adopts
 * a legacy hex key or creates a random primary key stored in master.key, and an existing
 * master.key always wins. Folder keys are created by lockFolder, dropped by removeSessionDek,
 * restored by unlockFolder, and removed by removeFolderLock. migrateLegacyFolder has to reuse the
 * key it wrapped the first time.
 */
package com.ellenex.ellenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.crypto.FolderKeyCache;

import java.lang.reflect.Field;

import org.junit.Test;

public class KeysAndStringsTest extends ModuleTestSupport {
    /**
     * Sixty-four hex digits make a 32-byte key.
     */
    private static final String LEGACY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    @Test
    public void stringRoundTripThroughThePackage() {
        initMasterKey();
        // A null folder id encrypts under the primary key.
        String b64 = resolved(p -> module.encryptStringNative("hello", null, p));
        assertEquals("hello", resolved(p -> module.decryptStringNative(b64, null, p)));
    }

    @Test
    public void legacyKeyBecomesThePrimaryKeyAndIsReloadedFromDisk() throws Exception {
        assertEquals(true, resolved(p -> module.initMasterKeyNatively(LEGACY, p)));
        assertEquals(LEGACY, resolved(p -> module.getActiveKeyHex(null, p)));
        // The key file holds more than 12 bytes once the key has been wrapped and saved.
        assertTrue(files("master.key").length() > 12);
        // As after a restart, the cached copy is gone and getPrimaryKey unwraps master.key.
        Field cached = FolderKeyCache.class.getDeclaredField("primaryKey");
        cached.setAccessible(true);
        // primaryKey is static, so setting it on null clears the class-wide copy.
        cached.set(null, null);
        assertEquals(LEGACY, resolved(p -> module.getActiveKeyHex(null, p)));
    }

    @Test
    public void newPrimaryKeyIsRandomAndKeptAcrossInit() {
        initMasterKey();
        String first = resolved(p -> module.getActiveKeyHex(null, p));
        // Sixty-four hex characters means a 32-byte key.
        assertEquals(64, first.length());
        // An existing master.key wins over a given legacy key.
        assertEquals(true, resolved(p -> module.initMasterKeyNatively(LEGACY, p)));
        assertEquals(first, resolved(p -> module.getActiveKeyHex(null, p)));
    }

    @Test
    public void pinHashIsStablePerSalt() {
        String a = resolved(p -> module.deriveAppLockPinHash("1234", "0a0b0c0d", p));
        assertEquals(64, a.length());
        assertEquals(a, resolved(p -> module.deriveAppLockPinHash("1234", "0a0b0c0d", p)));
        // Changing one salt digit changes the hash.
        assertNotEquals(a, resolved(p -> module.deriveAppLockPinHash("1234", "0a0b0c0e", p)));
    }

    @Test
    public void lockedFolderKeyEncryptsAndLocksAgain() {
        initMasterKey();
        assertEquals(true, resolved(p -> module.lockFolder("f1", "1357", p)));
        String b64 = resolved(p -> module.encryptStringNative("secret", "f1", p));
        assertEquals("secret", resolved(p -> module.decryptStringNative(b64, "f1", p)));
        // A string encrypted under the folder key fails under the primary key.
        assertRejects("DECRYPT_STRING_ERROR", p -> module.decryptStringNative(b64, null, p));

        assertEquals(true, resolved(p -> module.removeSessionDek("f1", p)));
        assertRejects("KEY_LOCKED", p -> module.encryptStringNative("x", "f1", p));
        // A wrong PIN rejects without restoring the key; the right PIN then brings back the same
        // key, so the earlier ciphertext decrypts.
        assertRejects("WRONG_PIN", p -> module.unlockFolder("f1", "0000", p));
        assertEquals(true, resolved(p -> module.unlockFolder("f1", "1357", p)));
        assertEquals("secret", resolved(p -> module.decryptStringNative(b64, "f1", p)));
    }

    @Test
    public void unknownFolderAndShortBlobReject() {
        initMasterKey();
        assertRejects("FOLDER_NOT_CONFIGURED", p -> module.unlockFolder("nope", "1357", p));
        String shortBlob = Base64.encodeToString(new byte[12], Base64.NO_WRAP);
        // Twelve bytes of input are too short to decrypt and reject under the same code as any
        // other decrypt failure.
        assertRejects("DECRYPT_STRING_ERROR", p -> module.decryptStringNative(shortBlob, null, p));
    }

    @Test
    public void removeFolderLockDropsFilesAndKey() {
        initMasterKey();
        resolved(p -> module.lockFolder("f2", "2468", p));
        assertEquals(true, resolved(p -> module.removeFolderLock("f2", p)));
        // Removing the lock deletes both the wrapped folder key and its salt file.
        assertFalse(files("folder_deks/f2.wrapped").exists());
        assertFalse(files("folder_salts/f2.salt").exists());
        // No longer locked: the primary key serves the folder id.
        String primary = resolved(p -> module.getActiveKeyHex(null, p));
        // Once the folder is no longer locked, its id resolves to the primary key.
        assertEquals(primary, resolved(p -> module.getActiveKeyHex("f2", p)));
    }

    @Test
    public void migrateReusesTheWrappedKey() {
        initMasterKey();
        resolved(p -> module.migrateLegacyFolder("f3", "9999", "a1b2", p));
        String dek = resolved(p -> module.getActiveKeyHex("f3", p));
        // Migration also caches a key under legacy_ plus the folder id.
        assertNotNull(FolderKeyCache.instance.getKey("legacy_f3"));
        resolved(p -> module.removeSessionDek("f3", p));
        resolved(p -> module.migrateLegacyFolder("f3", "9999", "a1b2", p));
        // The second migration yields the same folder key, so it reuses the one already wrapped
        // rather than creating a new one.
        assertEquals(dek, resolved(p -> module.getActiveKeyHex("f3", p)));
    }
}
