/*
 * Keeps per-folder data keys in app-private files. A KEK is derived from a PIN, a stored
 * per-folder salt and an HMAC from a per-folder Android Keystore key, and it AES-GCM-wraps the
 * folder's data key, which is saved as two header bytes, the IV and the ciphertext. Callers run
 * unlockFolder, then either wrapDek and saveWrappedDek, or loadWrappedDek and unwrapDek. A
 * separate master key lives in master.key, encrypted under a Keystore AES key.
 */
package app.crypto

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.ellenex.ellenex.CryptoUtils
import com.ellenex.ellenex.KeyStore2
import java.io.File
import java.security.KeyStore
import java.util.Arrays
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec

class FolderKeyStore(private val context: Context) {

    /**
     * One wrapped key: the AES-GCM output with its tag, the 12-byte IV used, and the version that
     * chooses the KDF.
     */
    data class WrappedDek(
        val ciphertext: ByteArray,
        val iv: ByteArray,
        val kdfVersion: Int
    )

    fun loadWrappedDek(folderId: String): WrappedDek? {
        val file = File(context.filesDir, "folder_deks/$folderId.wrapped")
        if (!file.exists()) return null

        // Layout: [kdfVersion][ivLength][iv][ciphertext]
        val bytes = file.readBytes()
        /**
         * Files shorter than the header, or shorter than the IV length they declare, count as
         * absent.
         */
        if (bytes.size < 2) return null

        /**
         * Header bytes are read unsigned: a 62-byte file with ivLen 12 gives a 12-byte IV and 48
         * ciphertext bytes.
         */
        val version = bytes[0].toInt() and 0xFF
        val ivLen = bytes[1].toInt() and 0xFF
        if (bytes.size < 2 + ivLen) return null

        val iv = ByteArray(ivLen)
        System.arraycopy(bytes, 2, iv, 0, ivLen)

        val cipherLen = bytes.size - 2 - ivLen
        val ciphertext = ByteArray(cipherLen)
        System.arraycopy(bytes, 2 + ivLen, ciphertext, 0, cipherLen)

        return WrappedDek(ciphertext, iv, version)
    }

    /**
     * Draws a fresh random 12-byte IV on each call; the use blocks lend the bytes without closing
     * either buffer.
     */
    fun wrapDek(kek: SecureBuffer, dek: SecureBuffer, kdfVersion: Int): WrappedDek {
        val iv = ByteArray(12)
        SecureRandomHolder.instance.getRandom().nextBytes(iv)

        var ciphertext: ByteArray? = null
        kek.use { kekBytes ->
            dek.use { dekBytes ->
                ciphertext = CryptoPrimitives.encrypt(dekBytes, kekBytes, iv)
            }
        }

        return WrappedDek(ciphertext!!, iv, kdfVersion)
    }

    fun saveWrappedDek(folderId: String, wrapped: WrappedDek) {
        val file = File(context.filesDir, "folder_deks/$folderId.wrapped")
        file.parentFile?.mkdirs()

        // Each header field is one byte, so only values up to 255 read back unchanged.
        val bytes = ByteArray(2 + wrapped.iv.size + wrapped.ciphertext.size)
        bytes[0] = wrapped.kdfVersion.toByte()
        bytes[1] = wrapped.iv.size.toByte()
        System.arraycopy(wrapped.iv, 0, bytes, 2, wrapped.iv.size)
        System.arraycopy(wrapped.ciphertext, 0, bytes, 2 + wrapped.iv.size, wrapped.ciphertext.size)

        file.writeBytes(bytes)
    }

    /**
     * Decryption throws on a wrong KEK or altered data; the returned buffer owns the plaintext
     * data key.
     */
    fun unwrapDek(kek: SecureBuffer, wrapped: WrappedDek): SecureBuffer {
        var dek: ByteArray? = null
        kek.use { kekBytes ->
            dek = CryptoPrimitives.decrypt(wrapped.ciphertext, kekBytes, wrapped.iv)
        }
        return SecureBuffer.wrap(dek!!)
    }

    companion object {
        fun hasWrappedDek(context: Context, folderId: String?): Boolean {
            if (folderId.isNullOrEmpty()) return false
            return File(context.filesDir, "folder_deks/$folderId.wrapped").exists()
        }
    }

    /**
     * Once the salt and the HMAC key are gone, unlockFolder creates new ones, so old wrapped keys
     * no longer unwrap even with the right PIN.
     */
    fun deleteFolderKeys(folderId: String) {
        val wrappedFile = File(context.filesDir, "folder_deks/$folderId.wrapped")
        if (wrappedFile.exists()) wrappedFile.delete()

        val saltFile = File(context.filesDir, "folder_salts/$folderId.salt")
        if (saltFile.exists()) saltFile.delete()

        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        val alias = "gem_folder_tee_$folderId"
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias)
        }
    }

    /**
     * The same PIN gives the same KEK only while the folder's salt file and Keystore HMAC key
     * survive; the caller's pin array is zeroed.
     */
    fun unlockFolder(pin: CharArray, folderId: String, kdfVersion: Int): SecureBuffer {
        val salt = getOrCreateSalt(folderId)
        val hmacSecret = deriveHmacSecret(folderId)
        
        // Concatenate pin + salt + hmacSecret
        val combined = ByteArray(pin.size + salt.size + hmacSecret.size)
        var pos = 0
        // Each PIN char adds its low 8 bits: a 4-digit PIN, 16 salt bytes and 16 HMAC bytes make
        // 36 bytes.
        for (c in pin) combined[pos++] = c.code.toByte()
        System.arraycopy(salt, 0, combined, pos, salt.size)
        pos += salt.size
        System.arraycopy(hmacSecret, 0, combined, pos, hmacSecret.size)

        // Convert to CharArray for KDFs
        val combinedChars = CharArray(combined.size)
        for (i in combined.indices) combinedChars[i] = (combined[i].toInt() and 0xFF).toChar()

        val defaultKey = KeyStore2.INSTANCE.getDefaultKey()
        // Version 3 uses Argon2 with 2 passes, 32768 KB and one lane; any other value uses
        // PBKDF2-SHA256 with 400000 iterations. Both yield 32 bytes and take the KeyStore2 value
        // as their salt argument.
        val kek = when (kdfVersion) {
            3 -> CryptoPrimitives.deriveKeyArgon2(combinedChars, defaultKey, 2, 32768, 1, 32)
            else -> CryptoPrimitives.deriveKeyPbkdf2(combinedChars, defaultKey, 400000, 32)
        }

        Arrays.fill(combined, 0.toByte())
        Arrays.fill(combinedChars, '\u0000')
        Arrays.fill(salt, 0.toByte())
        Arrays.fill(hmacSecret, 0.toByte())
        Arrays.fill(defaultKey, 0.toByte())
        Arrays.fill(pin, '\u0000')

        return SecureBuffer.wrap(kek)
    }

    /**
     * The first call stores 16 random bytes; later calls return the file unchanged until
     * deleteFolderKeys removes it.
     */
    private fun getOrCreateSalt(folderId: String): ByteArray {
        val saltFile = File(context.filesDir, "folder_salts/$folderId.salt")
        saltFile.parentFile?.mkdirs()
        if (saltFile.exists()) {
            return saltFile.readBytes()
        }
        val salt = ByteArray(16)
        SecureRandomHolder.instance.getRandom().nextBytes(salt)
        saltFile.writeBytes(salt)
        return salt
    }

    /**
     * Creates the per-folder Keystore HMAC-SHA256 key on first use, MACs the folder id and keeps
     * the first 16 of the 32 bytes, so the result stays fixed per folder while the key exists.
     */
    private fun deriveHmacSecret(folderId: String): ByteArray {
        val alias = "gem_folder_tee_$folderId"
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        if (!keyStore.containsAlias(alias)) {
            val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).build()
            keyGenerator.init(spec)
            keyGenerator.generateKey()
        }

        // Falls back to the default Mac lookup if the Keystore provider lookup throws.
        val mac = try {
            Mac.getInstance("HmacSHA256", "AndroidKeyStore")
        } catch (e: Exception) {
            Mac.getInstance("HmacSHA256")
        }
        mac.init(keyStore.getKey(alias, null))
        val hmac = mac.doFinal(folderId.toByteArray(Charsets.UTF_8))
        return hmac.copyOf(16)
    }

    private val KEY_ALIAS = "gem_master_key_wrap"
    private val MASTER_KEY_FILE = "master.key"

    /**
     * Returns the stored master key when master.key has more than 12 bytes, ignoring fallbackHex;
     * otherwise it stores and returns the hex-decoded fallback or 32 random bytes.
     */
    fun getOrCreateMasterKey(fallbackHex: String? = null): SecureBuffer {
        val keyFile = File(context.filesDir, MASTER_KEY_FILE)
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)

        if (!keyStore.containsAlias(KEY_ALIAS)) {
            val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
            keyGenerator.init(spec)
            keyGenerator.generateKey()
        }

        if (keyFile.exists()) {
            val wrapped = keyFile.readBytes()
            // The layout is a 12-byte IV followed by the ciphertext and tag; files of 12 bytes or
            // fewer are overwritten below.
            if (wrapped.size > 12) {
                val iv = wrapped.copyOfRange(0, 12)
                val ciphertext = wrapped.copyOfRange(12, wrapped.size)
                
                val cipher = try {
                    Cipher.getInstance("AES/GCM/NoPadding", "AndroidKeyStoreBCWorkaround")
                } catch (e: Exception) {
                    Cipher.getInstance("AES/GCM/NoPadding")
                }
                cipher.init(Cipher.DECRYPT_MODE, keyStore.getKey(KEY_ALIAS, null), GCMParameterSpec(128, iv))
                val plaintext = cipher.doFinal(ciphertext)
                return SecureBuffer.wrap(plaintext)
            }
        }

        val master = if (!fallbackHex.isNullOrEmpty()) {
            CryptoUtils.INSTANCE.hexToBytes(fallbackHex)
        } else {
            val random = ByteArray(32)
            SecureRandomHolder.instance.getRandom().nextBytes(random)
            random
        }

        val cipher = try {
            Cipher.getInstance("AES/GCM/NoPadding", "AndroidKeyStoreBCWorkaround")
        } catch (e: Exception) {
            Cipher.getInstance("AES/GCM/NoPadding")
        }
        // The cipher picks the IV, which is stored first; a 32-byte key with a 12-byte IV gives a
        // 60-byte file.
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(KEY_ALIAS, null))
        val ciphertext = cipher.doFinal(master)
        val iv = cipher.iv

        val wrapped = ByteArray(iv.size + ciphertext.size)
        System.arraycopy(iv, 0, wrapped, 0, iv.size)
        System.arraycopy(ciphertext, 0, wrapped, iv.size, ciphertext.size)

        keyFile.parentFile?.mkdirs()
        keyFile.writeBytes(wrapped)

        return SecureBuffer.wrap(master)
    }
}
