/*
 * Connects JavaScript to native code as a React Native module. It keeps keys, runs AES-GCM
 * encryption and decryption of files and strings, hands archive and gem-pack work to
 * ArchiveImporter and GemImporter, and offers file and device queries. Most path-taking calls
 * first check the path with validatePathInSandbox, then resolve it with SandboxPathResolver.
 * Crypto calls pick the key the same way: the folder key from FolderKeyCache when FolderKeyStore
 * holds a wrapped DEK for the folder, otherwise the primary key. They close that buffer when done.
 * initMasterKeyNatively must run before unfoldered crypto, and unlockFolder, lockFolder or
 * migrateLegacyFolder before locked-folder crypto; otherwise those calls reject with KEY_LOCKED.
 */
package com.ellenex.ellenex

import app.archive.ArchiveImporter
import app.crypto.CryptoPrimitives
import app.crypto.FolderKeyCache
import app.crypto.FolderKeyStore
import app.crypto.SecureBuffer
import app.crypto.SecureRandomHolder
import zenrera.GemImporter

import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.util.Base64

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.security.SecureRandom

class GemCryptoModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    init {
        // Runs from the constructor, so it starts once per module instance, before any bridge
        // method of that instance can be called.
        SandboxPathResolver.INSTANCE.cleanupSharesAsync(reactApplicationContext)
    }

    /**
     * Lists the app-private roots that validatePathInSandbox accepts: internal cache and files,
     * plus the primary and every per-volume external cache and files directory. External entries
     * are skipped when the platform reports them as null, for example an unmounted volume.
     * Resolving canonicalPath can throw an IOException, which reaches the caller's catch block.
     */
    private fun collectSandboxRoots(context: Context): List<File> {
        val roots = mutableListOf(context.cacheDir, context.filesDir)
        context.externalCacheDir?.let { roots.add(it) }
        context.getExternalFilesDir(null)?.let { roots.add(it) }
        context.externalCacheDirs?.filterNotNull()?.let { roots.addAll(it) }
        context.getExternalFilesDirs(null)?.filterNotNull()?.let { roots.addAll(it) }
        val seen = HashSet<String>()
        // HashSet.add returns false for a canonical path already seen, so the first occurrence is
        // kept. For example, externalCacheDir usually reappears as externalCacheDirs[0], and the
        // second copy is dropped.
        return roots.filter { root ->
            seen.add(root.canonicalPath)
        }
    }

    // Copies into a temporary sibling file first, then swaps it into place.
    private fun copyFileAtomic(srcFile: File, destFile: File) {
        // The result of mkdirs is not checked. If the parent cannot be created, opening the temp
        // stream throws, and the catch below handles it.
        destFile.parentFile?.mkdirs()
        // The temp file sits in the destination's own directory, so the final renameTo stays on
        // one filesystem. The process id in the name keeps two processes from sharing a temp file.
        val tempCopy = File(destFile.parentFile, destFile.name + ".tmp." + android.os.Process.myPid())
        try {
            FileOutputStream(tempCopy).use { output ->
                FileInputStream(srcFile).use { input ->
                    input.copyTo(output)
                }
                // Flushes the copied bytes to storage while the stream is still open, before the
                // size check and the rename make the file visible under its final name.
                output.fd.sync()
            }
            // A short copy is caught here. For example, a 10,000-byte source that produced a
            // 9,000-byte temp is rejected before it can replace the destination.
            if (tempCopy.length() != srcFile.length()) {
                throw Exception("Copied file size mismatch")
            }
            // The destination is removed first because renameTo is not guaranteed to overwrite an
            // existing file on every platform.
            if (destFile.exists() && !destFile.delete()) {
                throw Exception("Failed to replace destination file")
            }
            if (!tempCopy.renameTo(destFile)) {
                throw Exception("Failed to finalize copied file")
            }
        } catch (e: Exception) {
            // The temp copy is removed on every failure path. The original exception is rethrown,
            // and copyFileNative turns it into COPY_ERROR.
            tempCopy.delete()
            throw e
        }
    }

    // A legacy file whose random IV starts with 2 fails authentication as version 2 and is read
    // again with legacy = true.
    private fun decryptDatFileHelper(datFile: File, tempFile: File, sensitiveKey: SecureBuffer, legacy: Boolean = false) {
        // In the version-2 branch, this first read() consumes the marker byte, so the next read
        // starts at the IV. Only the version-2 branch uses the stream afterwards. An empty file
        // returns -1 here and falls into the legacy branch.
        FileInputStream(datFile).use { input ->
            if (legacy || input.read() != 2) {
                // Legacy layout: IV (12) | tag (16) | ciphertext
                val dat = datFile.readBytes()
                // The legacy branch needs at least 28 bytes: Kotlin's copyOfRange throws when the
                // range passes the end of the array, so a shorter file fails here.
                val ivBytes = dat.copyOfRange(0, 12)
                val tag = dat.copyOfRange(12, 28)
                val ctOnly = dat.copyOfRange(28, dat.size)
                // Rebuilds the legacy IV|tag|ciphertext layout as ciphertext|tag, the order GCM
                // decryption expects. For example, a 100-byte file gives a 12-byte IV, a 16-byte
                // tag and 72 bytes of ciphertext, which become an 88-byte ctTag.
                val ctTag = ByteArray(ctOnly.size + tag.size)
                System.arraycopy(ctOnly, 0, ctTag, 0, ctOnly.size)
                System.arraycopy(tag, 0, ctTag, ctOnly.size, tag.size)
                var decryptedData: ByteArray? = null
                sensitiveKey.use { keyBytes ->
                    decryptedData = CryptoPrimitives.decrypt(ctTag, keyBytes, ivBytes)
                }
                // The legacy path holds the whole plaintext in memory, writes it in one call, and
                // then zeroes the array.
                tempFile.writeBytes(decryptedData!!)
                decryptedData!!.fill(0)
            } else {
                // Version 2 layout: 0x02 | IV (12) | streamed GCM ciphertext
                val ivBytes = ByteArray(12)
                // read may return fewer bytes than requested. Any count below 12, including -1 for
                // a file that ends after the marker byte, is treated as a corrupt file.
                if (input.read(ivBytes) < 12) {
                    throw Exception("Corrupted file: IV is too short")
                }
                // Decrypts in a stream: AES-GCM with a 128-bit tag, the key from sensitiveKey and
                // the IV that follows the marker byte.
                val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())
                sensitiveKey.use { keyBytes ->
                    cipher.init(false, AEADParameters(KeyParameter(keyBytes), 128, ivBytes))
                }
                FileOutputStream(tempFile).use { out ->
                    val buf = ByteArray(65536)
                    // 65552 is 65536 + 16. GCM decryption holds back the trailing 16 bytes as a
                    // possible tag, so one processBytes call can release a full 64 KiB chunk plus
                    // those held-back bytes.
                    val outBuf = ByteArray(65552)
                    try {
                        var bytesRead: Int
                        // Stops when read returns -1 at end of file. Each chunk's plaintext is
                        // written as soon as the cipher releases it.
                        while (input.read(buf).also { bytesRead = it } > 0) {
                            val processed = cipher.processBytes(buf, 0, bytesRead, outBuf, 0)
                            if (processed > 0) {
                                out.write(outBuf, 0, processed)
                            }
                        }
                        // doFinal checks the tag over the whole stream and releases the last
                        // plaintext. A tag mismatch throws InvalidCipherTextException, which sends
                        // the file to the legacy read.
                        val finalPos = cipher.doFinal(outBuf, 0)
                        if (finalPos > 0) {
                            out.write(outBuf, 0, finalPos)
                        }
                    } catch (e: InvalidCipherTextException) {
                        // The legacy read rewrites tempFile from the start; out writes nothing more.
                        decryptDatFileHelper(datFile, tempFile, sensitiveKey, true)
                    } finally {
                        // Both buffers are zeroed in finally, so plaintext leftovers are cleared
                        // on success, on a tag failure and after the legacy retry.
                        buf.fill(0)
                        outBuf.fill(0)
                    }
                }
            }
        }
    }

    /**
     * Looks among the external cache directories of every volume for the first one on removable,
     * mounted and writable storage.
     */
    private fun findRemovableCacheDir(context: Context): File? {
        val externalDirs = context.externalCacheDirs
        return findRemovableStorageDir(externalDirs)
    }

    /**
     * Does the same as findRemovableCacheDir for the per-volume external files directories.
     */
    private fun findRemovableFilesDir(context: Context): File? {
        val externalFiles = context.getExternalFilesDirs(null)
        return findRemovableStorageDir(externalFiles)
    }

    /**
     * Returns the first non-null entry that is on removable storage, is mounted read-write
     * (MEDIA_MOUNTED), and both exists and is writable. Returns null when no entry qualifies.
     * Exceptions from Environment are not caught here; the bridge methods that call this reject
     * with their own codes.
     */
    private fun findRemovableStorageDir(dirs: Array<File?>): File? {
        for (dir in dirs) {
            if (dir != null && Environment.isExternalStorageRemovable(dir) && Environment.getExternalStorageState(dir) == Environment.MEDIA_MOUNTED) {
                if (dir.exists() && dir.canWrite()) {
                    return dir
                }
            }
        }
        return null
    }

    /**
     * A folder counts as locked exactly when FolderKeyStore has a wrapped DEK for it on disk.
     * Callers use folderId!! only after this returns true.
     */
    private fun isFolderLocked(folderId: String?): Boolean {
        return FolderKeyStore.hasWrappedDek(reactApplicationContext, folderId)
    }

    // Version 2: 0x02 | IV (12) | ciphertext+tag; legacy: IV (12) | tag (16) | ciphertext
    private fun performB64DecryptionHelper(data: ByteArray, keyBytes: ByteArray, iv: ByteArray, legacy: Boolean = false): ByteArray {
        // A first byte of 2 is tried as version 2, and anything else is legacy. A legacy IV may
        // also start with 2, so a failed version-2 check reads the data again as legacy.
        // Empty data throws on data[0]. In version 2, bytes 1..12 are the IV and bytes 13 onward
        // are ciphertext+tag.
        return if (!legacy && data[0].toInt() == 2) {
            // Writes the IV into the caller's iv array as a side effect, so iv must hold at least
            // 12 bytes. Data shorter than 13 bytes throws from copyInto.
            data.copyInto(iv, 0, 1, 13)
            // For example, 45 bytes of data give IV bytes 1..12 and a 32-byte ciphertext+tag: 16
            // bytes of ciphertext followed by the 16-byte tag.
            val ciphertext = data.copyOfRange(13, data.size)
            try {
                CryptoPrimitives.decrypt(ciphertext, keyBytes, iv)
            } catch (e: InvalidCipherTextException) {
                // The retry reuses the same iv array, and the legacy branch overwrites it with
                // bytes 0..11.
                performB64DecryptionHelper(data, keyBytes, iv, true)
            }
        } else {
            data.copyInto(iv, 0, 0, 12)
            // Legacy data needs at least 28 bytes. For example, 60 bytes give tag bytes 12..27 and
            // 32 bytes of ciphertext, which are joined as ciphertext|tag before decrypt.
            val tag = data.copyOfRange(12, 28)
            val ctOnly = data.copyOfRange(28, data.size)
            val ctTag = ByteArray(ctOnly.size + tag.size)
            System.arraycopy(ctOnly, 0, ctTag, 0, ctOnly.size)
            System.arraycopy(tag, 0, ctTag, ctOnly.size, tag.size)
            CryptoPrimitives.decrypt(ctTag, keyBytes, iv)
        }
    }

    private fun validatePathInSandbox(context: Context, pathStr: String) {
        if (pathStr.startsWith("content://")) return
        var p = pathStr
        if (p.startsWith("file://")) {
            p = p.substring(7)
        }
        // canonicalPath resolves ".." segments and symbolic links before the comparison, so a path
        // such as cache/../../other is judged by where it really points. A relative path resolves
        // against the process working directory.
        val canonicalPath = File(p).canonicalPath
        val allowedRoots = collectSandboxRoots(context)
        for (root in allowedRoots) {
            val canonicalRoot = root.canonicalPath
            // The "/" suffix stops prefix tricks: a sibling such as /…/cache2 does not count as
            // inside /…/cache.
            if (canonicalPath == canonicalRoot || canonicalPath.startsWith("$canonicalRoot/")) {
                return
            }
        }
        throw SecurityException("Unauthorized sandbox path traversal attempt!")
    }

    /**
     * JavaScript reaches this module under this name.
     */
    override fun getName(): String = "GemCrypto"

    @ReactMethod
    fun checkLocalDeviceTrust(promise: Promise) {
        try {
            val result = DeviceTrustChecker.INSTANCE.evaluate(reactApplicationContext)
            val map = Arguments.createMap().apply {
                putBoolean("allowAds", result.allowAds)
                val reasons = Arguments.createArray()
                for (reason in result.reasons) reasons.pushString(reason)
                putArray("reasons", reasons)
            }
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("LOCAL_DEVICE_TRUST_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun initMasterKeyNatively(legacyKeyHex: String?, promise: Promise) {
        try {
            val store = FolderKeyStore(reactApplicationContext)
            val masterDek = store.getOrCreateMasterKey(legacyKeyHex)
            FolderKeyCache.instance.setPrimaryKey(masterDek)
            masterDek.close()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("INIT_MK_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun deriveAppLockPinHash(pin: String, saltHex: String, promise: Promise) {
        try {
            promise.resolve(CryptoUtils.INSTANCE.hashPin(pin, saltHex))
        } catch (e: Exception) {
            promise.reject("APP_LOCK_PIN_HASH_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun unlockFolder(folderId: String, pin: String, promise: Promise) {
        try {
            val store = FolderKeyStore(reactApplicationContext)
            val wrapped = store.loadWrappedDek(folderId)
            if (wrapped == null) {
                promise.reject("FOLDER_NOT_CONFIGURED", "Locked folder configuration not found on disk")
                return
            }
            val pinChars = pin.toCharArray()
            val kek = store.unlockFolder(pinChars, folderId, wrapped.kdfVersion)
            pinChars.fill(0.toChar())
            try {
                val dek = store.unwrapDek(kek, wrapped)
                FolderKeyCache.instance.putKey(folderId, dek)
                dek.close()
                kek.close()
                promise.resolve(true)
            } catch (e: Exception) {
                // Closes the KEK on the wrong-PIN path too, since the success path's close calls
                // are skipped once unwrapDek throws.
                kek.close()
                promise.reject("WRONG_PIN", "Invalid PIN provided", e)
            }
        } catch (e: Exception) {
            promise.reject("UNLOCK_FOLDER_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun lockFolder(folderId: String, pin: String, promise: Promise) {
        try {
            val store = FolderKeyStore(reactApplicationContext)
            val pinChars = pin.toCharArray()
            val rawDekBytes = ByteArray(32)
            SecureRandomHolder.instance.getRandom().nextBytes(rawDekBytes)
            val rawDek = SecureBuffer.wrap(rawDekBytes)
            val kek = store.unlockFolder(pinChars, folderId, 3)
            pinChars.fill(0.toChar())
            val wrappedDek = store.wrapDek(kek, rawDek, 3)
            store.saveWrappedDek(folderId, wrappedDek)
            // The DEK goes into the cache before the local buffers are closed, so the folder is
            // usable straight away without calling unlockFolder.
            FolderKeyCache.instance.putKey(folderId, rawDek)
            kek.close()
            rawDek.close()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("LOCK_FOLDER_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun removeFolderLock(folderId: String, promise: Promise) {
        try {
            val store = FolderKeyStore(reactApplicationContext)
            store.deleteFolderKeys(folderId)
            FolderKeyCache.instance.removeKey(folderId)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("REMOVE_LOCK_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun migrateLegacyFolder(folderId: String, pin: String, saltHex: String, promise: Promise) {
        try {
            val legacyKeyHex = CryptoUtils.INSTANCE.hashPinStrong(pin, saltHex)
            // The hex string from hashPinStrong becomes the raw legacy key bytes.
            val legacyKeyBytes = CryptoUtils.INSTANCE.hexToBytes(legacyKeyHex)
            val sensitiveBuffer = SecureBuffer.wrap(legacyKeyBytes)
            FolderKeyCache.instance.putKey("legacy_$folderId", sensitiveBuffer)
            sensitiveBuffer.close()
            val store = FolderKeyStore(reactApplicationContext)
            val pinChars = pin.toCharArray()
            val kek = store.unlockFolder(pinChars, folderId, 3)
            pinChars.fill(0.toChar())
            val existingWrapped = store.loadWrappedDek(folderId)
            val dek: SecureBuffer
            // If a wrapped DEK is already stored, it is reused rather than replaced, so files
            // already encrypted under it stay readable. A PIN that does not match it makes
            // unwrapDek throw.
            if (existingWrapped != null) {
                dek = store.unwrapDek(kek, existingWrapped)
            } else {
                val rawDekBytes = ByteArray(32)
                SecureRandomHolder.instance.getRandom().nextBytes(rawDekBytes)
                dek = SecureBuffer.wrap(rawDekBytes)
                val wrapped = store.wrapDek(kek, dek, 3)
                store.saveWrappedDek(folderId, wrapped)
            }
            FolderKeyCache.instance.putKey(folderId, dek)
            kek.close()
            dek.close()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("MIGRATE_FOLDER_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun removeSessionDek(folderId: String, promise: Promise) {
        FolderKeyCache.instance.removeKey(folderId)
        promise.resolve(true)
    }

    @ReactMethod
    fun encryptFile(sourcePath: String, destPath: String, folderId: String?, promise: Promise) {
        var tempSource: File? = null
        try {
            validatePathInSandbox(reactApplicationContext, sourcePath)
            validatePathInSandbox(reactApplicationContext, destPath)
            tempSource = SandboxPathResolver.INSTANCE.resolveUriToFile(reactApplicationContext, sourcePath)
            val outputFile = SandboxPathResolver.INSTANCE.resolveUriToFile(reactApplicationContext, destPath)
            val ivBytes = ByteArray(12)
            SecureRandomHolder.instance.getRandom().nextBytes(ivBytes)
            // Picks the folder key for locked folders and the primary key otherwise. A null result
            // means the needed key has not been cached.
            val sensitiveBuffer = if (isFolderLocked(folderId)) {
                FolderKeyCache.instance.getKey(folderId!!)
            } else {
                FolderKeyCache.instance.getPrimaryKey()
            }
            if (sensitiveBuffer == null) {
                promise.reject("KEY_LOCKED", "Crypto session key is locked or not initialized")
                return
            }
            try {
                outputFile.parentFile?.mkdirs()
                val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())
                sensitiveBuffer.use { kbytes ->
                    cipher.init(true, AEADParameters(KeyParameter(kbytes), 128, ivBytes))
                }
                FileInputStream(tempSource).use { input ->
                    FileOutputStream(outputFile).use { out ->
                        out.write(2)
                        out.write(ivBytes)
                        val buf = ByteArray(65536)
                        // For encryption, getOutputSize(65536) leaves room for one chunk plus the
                        // 16-byte tag, so the same buffer also holds doFinal's output.
                        val outBuf = ByteArray(cipher.getOutputSize(buf.size))
                        try {
                            var bytesRead: Int
                            while (input.read(buf).also { bytesRead = it } > 0) {
                                val processed = cipher.processBytes(buf, 0, bytesRead, outBuf, 0)
                                if (processed > 0) {
                                    out.write(outBuf, 0, processed)
                                }
                            }
                            // doFinal emits any remaining ciphertext plus the tag, which becomes
                            // the last 16 bytes of the file.
                            val finalPos = cipher.doFinal(outBuf, 0)
                            if (finalPos > 0) {
                                out.write(outBuf, 0, finalPos)
                            }
                        } finally {
                            buf.fill(0)
                            outBuf.fill(0)
                        }
                    }
                }
                promise.resolve(null)
            } finally {
                sensitiveBuffer.close()
            }
        } catch (e: java.io.FileNotFoundException) {
            promise.reject("FILE_NOT_FOUND", e.message, e)
        } catch (e: Exception) {
            // A FileNotFoundException wrapped as the cause of another exception is reported with
            // the same FILE_NOT_FOUND code as a direct one.
            if (e.cause is java.io.FileNotFoundException) {
                promise.reject("FILE_NOT_FOUND", e.message, e)
            } else {
                promise.reject("ENCRYPT_ERROR", e.message, e)
            }
        } finally {
            if (sourcePath.startsWith("content://") && tempSource != null && tempSource.exists()) {
                tempSource.delete()
            }
        }
    }

    @ReactMethod
    fun createZipArchive(archivePathStr: String, sourcePaths: ReadableArray, password: String?, promise: Promise) {
        try {
            val totalSize = ArchiveImporter.INSTANCE.createZip(reactApplicationContext, archivePathStr, sourcePaths, password)
            promise.resolve(totalSize)
        } catch (e: Exception) {
            promise.reject("CREATE_ZIP_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun create7zArchive(archivePathStr: String, sourcePaths: ReadableArray, password: String?, promise: Promise) {
        try {
            val totalSize = ArchiveImporter.INSTANCE.create7z(reactApplicationContext, archivePathStr, sourcePaths, password)
            promise.resolve(totalSize)
        } catch (e: Exception) {
            promise.reject("CREATE_7Z_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun extractArchiveNatively(archiveUriStr: String, destDirStr: String, password: String?, maxSizeLimit: Double, promise: Promise) {
        try {
            validatePathInSandbox(reactApplicationContext, archiveUriStr)
            validatePathInSandbox(reactApplicationContext, destDirStr)
            // A limit of zero or below means no limit, and null is passed on. For example, 0
            // becomes null, while 5e8 is passed unchanged.
            val maxExtracted = if (maxSizeLimit > 0) maxSizeLimit else null
            val extractedBooks = ArchiveImporter.INSTANCE.extractBooks(reactApplicationContext, archiveUriStr, destDirStr, password, maxExtracted)
            promise.resolve(extractedBooks)
        } catch (e: ArchiveImporter.PasswordProtectedException) {
            promise.reject("PASSWORD_REQUIRED", e.message, e)
        } catch (e: ArchiveImporter.InvalidPasswordException) {
            promise.reject("INVALID_PASSWORD", e.message, e)
        } catch (e: Exception) {
            promise.reject("EXTRACTION_ERROR", e.message ?: "Failed to extract archive", e)
        }
    }

    @ReactMethod
    fun exportGemPackNatively(destGemPath: String, manifestJson: String, booksToExport: ReadableArray, pin: String?, keyVersion: Int, includeBooks: Boolean, promise: Promise) {
        try {
            validatePathInSandbox(reactApplicationContext, destGemPath)
            val exportedSize = GemImporter.INSTANCE.exportGem(reactApplicationContext, destGemPath, manifestJson, booksToExport, pin, keyVersion, includeBooks)
            promise.resolve(exportedSize)
        } catch (e: Exception) {
            promise.reject("EXPORT_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun importGemPackNatively(gemPath: String, destEpubsDirStr: String, destCoversDirStr: String, pin: String?, promise: Promise) {
        try {
            validatePathInSandbox(reactApplicationContext, gemPath)
            validatePathInSandbox(reactApplicationContext, destEpubsDirStr)
            validatePathInSandbox(reactApplicationContext, destCoversDirStr)
            val manifestMap = GemImporter.INSTANCE.openGem(reactApplicationContext, gemPath, destEpubsDirStr, destCoversDirStr, pin)
            promise.resolve(manifestMap)
        } catch (e: GemImporter.PinException) {
            promise.reject("WRONG_PIN", e.message, e)
        } catch (e: Exception) {
            promise.reject("IMPORT_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun validateBookNatively(uriStr: String, ext: String, promise: Promise) {
        try {
            val parser = ReaderRegistry.INSTANCE.getReaderForExtension(ext) ?: run {
                promise.resolve(false)
                return
            }
            val isValidFile = parser.fileExists(reactApplicationContext, uriStr)
            promise.resolve(isValidFile)
        } catch (e: FileNotFoundException) {
            promise.reject("FILE_NOT_FOUND", e.message, e)
        } catch (e: Exception) {
            promise.resolve(false)
        }
    }

    @ReactMethod
    fun extractBookMetaNatively(fileUri: String, bookId: String, coversDir: String, ext: String, promise: Promise) {
        var tempFile: File? = null
        try {
            validatePathInSandbox(reactApplicationContext, fileUri)
            validatePathInSandbox(reactApplicationContext, coversDir)
            tempFile = SandboxPathResolver.INSTANCE.resolveUriToFile(reactApplicationContext, fileUri)
            val parser = ReaderRegistry.INSTANCE.getReaderForExtension(ext) ?: run {
                promise.reject("META_ERROR", "Unsupported file format: $ext")
                return
            }
            val meta = parser.openFile(reactApplicationContext, tempFile, bookId, coversDir)
            promise.resolve(meta)
        } catch (e: Exception) {
            promise.reject("META_ERROR", e.message, e)
        } finally {
            if (fileUri.startsWith("content://") && tempFile != null && tempFile.exists()) {
                tempFile.delete()
            }
        }
    }

    @ReactMethod
    fun decryptToB64(datPath: String, folderId: String?, promise: Promise) {
        try {
            validatePathInSandbox(reactApplicationContext, datPath)
            val datFile = SandboxPathResolver.INSTANCE.resolveUriToFile(reactApplicationContext, datPath)
            if (datFile.length() > 200L * 1024 * 1024) {
                promise.reject("DECRYPT_B64_ERROR", "EPUB is too large to decode")
                return
            }
            val data = datFile.readBytes()
            val sensitiveBuffer = if (isFolderLocked(folderId)) {
                FolderKeyCache.instance.getKey(folderId!!)
            } else {
                FolderKeyCache.instance.getPrimaryKey()
            }
            if (sensitiveBuffer == null) {
                promise.reject("KEY_LOCKED", "Crypto session key is locked or not initialized")
                return
            }
            try {
                val iv = ByteArray(12)
                // isFolderLocked is read again here, so the flag passed to withKey reflects the
                // disk state at this moment. The block's result is the plaintext, which becomes
                // dec.
                val dec = FolderKeyCache.instance.withKey(sensitiveBuffer, isFolderLocked(folderId), { keyBytes ->
                    var decrypted: ByteArray? = null
                    keyBytes.use { kbytes -> decrypted = performB64DecryptionHelper(data, kbytes, iv) }
                    decrypted!!
                }, null)
                try {
                    // NO_WRAP leaves out line breaks, so the string is one continuous Base64
                    // value. The plaintext array is zeroed in finally even if encoding throws.
                    val b64 = Base64.encodeToString(dec, Base64.NO_WRAP)
                    promise.resolve(b64)
                } finally {
                    dec.fill(0)
                }
            } finally {
                sensitiveBuffer.close()
            }
        } catch (e: Exception) {
            promise.reject("DECRYPT_B64_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun decryptToFile(datPath: String, folderId: String?, customFileName: String?, promise: Promise) {
        try {
            validatePathInSandbox(reactApplicationContext, datPath)
            val datFile = SandboxPathResolver.INSTANCE.resolveUriToFile(reactApplicationContext, datPath)
            if (datFile.length() > 200L * 1024 * 1024) {
                promise.reject("DECRYPT_ERROR", "EPUB is too large to share safely")
                return
            }
            val sensitiveBuffer = if (isFolderLocked(folderId)) {
                FolderKeyCache.instance.getKey(folderId!!)
            } else {
                FolderKeyCache.instance.getPrimaryKey()
            }
            if (sensitiveBuffer == null) {
                promise.reject("KEY_LOCKED", "Crypto session key is locked or not initialized")
                return
            }
            try {
                val sharesRoot = File(reactApplicationContext.cacheDir, "shares")
                sharesRoot.mkdirs()
                val tempFile = if (!customFileName.isNullOrEmpty()) {
                    // File(...).name drops any directory part. For example, "../My:Book.v2.epub"
                    // becomes "My:Book.v2.epub": the last dot splits it into "My:Book.v2" and
                    // "epub", and sanitizing gives "My_Book.v2.epub".
                    val safeName = File(customFileName).name.ifBlank { "book.epub" }
                    val lastDotIndex = safeName.lastIndexOf('.')
                    val namePart = if (lastDotIndex > 0) safeName.substring(0, lastDotIndex) else safeName
                    // A dot at position 0 or at the end yields no extension, and "epub" is used.
                    // For example, ".hidden" becomes ".hidden.epub" and "book." becomes
                    // "book.epub".
                    val extPart = if (lastDotIndex > 0 && lastDotIndex < safeName.length - 1) {
                        safeName.substring(lastDotIndex + 1)
                    } else {
                        "epub"
                    }
                    // Control characters and the characters / \ : * ? " < > | become underscores.
                    // The name is capped at 100 characters and the extension at 10, with defaults
                    // when either ends up blank.
                    val sanitizedName = namePart.replace(Regex("[\\x00-\\x1F\\x7F/\\\\:*?\"<>|]"), "_").take(100).ifBlank { "book" }
                    val sanitizedExt = extPart.replace(Regex("[\\x00-\\x1F\\x7F/\\\\:*?\"<>|]"), "_").take(10).ifBlank { "epub" }
                    val finalFileName = "$sanitizedName.$sanitizedExt"
                    // The timestamp plus a random number from 0 to 999,999 make the session
                    // directory name, so two shares with the same file name get different
                    // directories.
                    val secureRandomInt = SecureRandom().nextInt(1000000)
                    val sessionDir = File(sharesRoot, "share_${System.currentTimeMillis()}_$secureRandomInt")
                    sessionDir.mkdirs()
                    File(sessionDir, finalFileName)
                } else {
                    // Without a custom name, a uniquely named decrypted*.epub file is created
                    // directly in shares, with no session directory.
                    File.createTempFile("decrypted", ".epub", sharesRoot)
                }
                try {
                    FolderKeyCache.instance.withKey(sensitiveBuffer, isFolderLocked(folderId), { keyBytes ->
                        decryptDatFileHelper(datFile, tempFile, keyBytes)
                    }, { tempFile.delete() })
                } catch (e: Exception) {
                    // A partial or failed output file is removed before the error is rethrown and
                    // reported as DECRYPT_ERROR.
                    tempFile.delete()
                    throw e
                }
                promise.resolve("file://${tempFile.absolutePath}")
            } finally {
                sensitiveBuffer.close()
            }
        } catch (e: Exception) {
            promise.reject("DECRYPT_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun encryptStringNative(plaintext: String, folderId: String?, promise: Promise) {
        try {
            val sensitiveBuffer = if (isFolderLocked(folderId)) {
                FolderKeyCache.instance.getKey(folderId!!)
            } else {
                FolderKeyCache.instance.getPrimaryKey()
            }
            if (sensitiveBuffer == null) {
                promise.reject("KEY_LOCKED", "Crypto session key is locked or not initialized")
                return
            }
            try {
                val iv = ByteArray(12)
                SecureRandomHolder.instance.getRandom().nextBytes(iv)
                val dataBytes = plaintext.toByteArray(Charsets.UTF_8)
                var cipher: ByteArray? = null
                sensitiveBuffer.use { kbytes ->
                    cipher = CryptoPrimitives.encrypt(dataBytes, kbytes, iv)
                }
                // Joins the IV and the ciphertext into one array. The UTF-8 plaintext and the
                // joined array are zeroed after encoding.
                val res = ByteArray(iv.size + cipher!!.size)
                iv.copyInto(res, 0, 0, iv.size)
                cipher!!.copyInto(res, iv.size, 0, cipher!!.size)
                val b64 = Base64.encodeToString(res, Base64.NO_WRAP)
                dataBytes.fill(0)
                res.fill(0)
                promise.resolve(b64)
            } finally {
                sensitiveBuffer.close()
            }
        } catch (e: Exception) {
            promise.reject("ENCRYPT_STRING_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun decryptStringNative(ciphertextB64: String, folderId: String?, promise: Promise) {
        try {
            val sensitiveBuffer = if (isFolderLocked(folderId)) {
                FolderKeyCache.instance.getKey(folderId!!)
            } else {
                FolderKeyCache.instance.getPrimaryKey()
            }
            if (sensitiveBuffer == null) {
                promise.reject("KEY_LOCKED", "Crypto session key is locked or not initialized")
                return
            }
            try {
                val fullBytes = Base64.decode(ciphertextB64, Base64.NO_WRAP)
                // Anything of 12 bytes or fewer has no ciphertext after the IV and is refused. The
                // early return still closes the key in finally.
                if (fullBytes.size <= 12) {
                    promise.reject("DECRYPT_STRING_ERROR", "Ciphertext is too short")
                    return
                }
                val iv = fullBytes.copyOfRange(0, 12)
                val cipher = fullBytes.copyOfRange(12, fullBytes.size)
                var plaintextBytes: ByteArray? = null
                sensitiveBuffer.use { kbytes ->
                    plaintextBytes = CryptoPrimitives.decrypt(cipher, kbytes, iv)
                }
                val res = String(plaintextBytes!!, Charsets.UTF_8)
                plaintextBytes!!.fill(0)
                fullBytes.fill(0)
                promise.resolve(res)
            } finally {
                sensitiveBuffer.close()
            }
        } catch (e: Exception) {
            promise.reject("DECRYPT_STRING_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getActiveKeyHex(folderId: String?, promise: Promise) {
        try {
            val sensitiveBuffer = if (isFolderLocked(folderId)) {
                FolderKeyCache.instance.getKey(folderId!!)
            } else {
                FolderKeyCache.instance.getPrimaryKey()
            }
            if (sensitiveBuffer == null) {
                promise.reject("KEY_LOCKED", "Crypto session key is locked or not initialized")
                return
            }
            try {
                var hexStr: String? = null
                sensitiveBuffer.use { kbytes -> hexStr = CryptoUtils.INSTANCE.bytesToHex(kbytes) }
                promise.resolve(hexStr)
            } finally {
                sensitiveBuffer.close()
            }
        } catch (e: Exception) {
            promise.reject("KEY_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun deleteFile(filePath: String, promise: Promise) {
        try {
            var p = filePath
            if (p.startsWith("file://")) {
                p = p.substring(7)
            }
            val file = File(p)
            val canonicalCacheDir = reactApplicationContext.cacheDir.canonicalPath
            val canonicalExtCacheDir = reactApplicationContext.externalCacheDir?.canonicalPath
            val canonicalTarget = file.canonicalPath
            val authorized = canonicalTarget.startsWith("$canonicalCacheDir/") || canonicalTarget == canonicalCacheDir ||
                    (canonicalExtCacheDir != null && (canonicalTarget.startsWith("$canonicalExtCacheDir/") || canonicalTarget == canonicalExtCacheDir))
            if (authorized) {
                if (file.exists()) {
                    val parent = file.parentFile
                    file.delete()
                    // When the file sat in a decryptToFile session directory (share_* inside
                    // shares), the whole session directory is removed as well.
                    if (parent != null && parent.name.startsWith("share_") && parent.parentFile?.name == "shares") {
                        parent.deleteRecursively()
                    }
                }
                promise.resolve(true)
            } else {
                promise.reject("DELETE_ERROR", "Unauthorized path deletion")
            }
        } catch (e: Exception) {
            promise.reject("DELETE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun copyFileNative(sourcePath: String, destPath: String, promise: Promise) {
        try {
            validatePathInSandbox(reactApplicationContext, sourcePath)
            validatePathInSandbox(reactApplicationContext, destPath)
            val srcFile = SandboxPathResolver.INSTANCE.resolveUriToFile(reactApplicationContext, sourcePath)
            if (!srcFile.exists()) {
                promise.reject("COPY_ERROR", "Source file does not exist")
                return
            }
            val destFile = SandboxPathResolver.INSTANCE.resolveUriToFile(reactApplicationContext, destPath)
            copyFileAtomic(srcFile, destFile)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("COPY_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun copyFileToSaf(sourcePath: String, destSafUriStr: String, promise: Promise) {
        try {
            validatePathInSandbox(reactApplicationContext, sourcePath)
            var p = sourcePath
            if (p.startsWith("file://")) {
                p = p.substring(7)
            }
            val srcFile = File(p)
            if (!srcFile.exists()) {
                promise.reject("COPY_ERROR", "Source file does not exist")
                return
            }
            val destUri = Uri.parse(destSafUriStr)
            val outputStream = reactApplicationContext.contentResolver.openOutputStream(destUri)
                ?: throw Exception("Failed to open output stream for SAF URI")
            outputStream.use { out ->
                FileInputStream(srcFile).use { input ->
                    input.copyTo(out)
                }
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("COPY_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun ensureDirectoryNative(dirPath: String, promise: Promise) {
        try {
            validatePathInSandbox(reactApplicationContext, dirPath)
            val dir = SandboxPathResolver.INSTANCE.resolveUriToFile(reactApplicationContext, dirPath)
            // The exists check comes first because mkdirs returns false for a directory that
            // already exists, which would otherwise be reported as a failure.
            if (!dir.exists()) {
                val created = dir.mkdirs()
                if (!created) {
                    promise.reject("MKDIR_ERROR", "Failed to create directory")
                    return
                }
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("MKDIR_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getFreeSpaceBytes(path: String, promise: Promise) {
        try {
            validatePathInSandbox(reactApplicationContext, path)
            var p = path
            if (p.startsWith("file://")) {
                p = p.substring(7)
            }
            var f: File? = File(p)
            // Walks up to the nearest existing ancestor, so a destination not yet created still
            // reports its volume's free space. For example, books/new under an existing books
            // directory measures books. Resolves 0.0 when no ancestor exists.
            while (f != null && !f.exists()) {
                f = f.parentFile
            }
            if (f == null) {
                promise.resolve(0.0)
                return
            }
            val freeSpace = f.freeSpace
            // Free space is sent as a Double because JavaScript numbers are doubles.
            promise.resolve(freeSpace.toDouble())
        } catch (e: Exception) {
            promise.reject("FREE_SPACE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getSystemUptime(promise: Promise) {
        try {
            // Milliseconds since boot, including time spent in deep sleep, sent as a Double.
            val uptime = SystemClock.elapsedRealtime()
            promise.resolve(uptime.toDouble())
        } catch (e: Exception) {
            promise.reject("UPTIME_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getMemoryInfo(promise: Promise) {
        try {
            val runtime = Runtime.getRuntime()
            // Heap still available to this process: the maximum heap minus the heap in use. For
            // example, a 256 MiB max with 100 MiB total and 40 MiB free gives 256 − 60 = 196 MiB.
            val remainingHeap = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
            val activityManager = reactApplicationContext.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            val memInfo = android.app.ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memInfo)
            val map = Arguments.createMap().apply {
                putDouble("remainingHeap", remainingHeap.toDouble())
                putDouble("availSystemMem", memInfo.availMem.toDouble())
                putBoolean("lowMemory", memInfo.lowMemory)
            }
            promise.resolve(map)
        } catch (e: Exception) {
            promise.reject("MEMORY_INFO_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getRemovableExternalFilesDir(promise: Promise) {
        try {
            val extDir = findRemovableFilesDir(reactApplicationContext)
            // Resolves the removable files directory with a trailing "/", or null when none
            // qualifies.
            promise.resolve(extDir?.absolutePath?.plus("/"))
        } catch (e: Exception) {
            promise.reject("SD_PATH_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getPrimaryExternalFilesDir(promise: Promise) {
        try {
            val extDir = reactApplicationContext.getExternalFilesDir(null)
            // Resolves the primary external files directory with a trailing "/" only when it
            // exists and is writable; otherwise resolves null.
            if (extDir != null && extDir.exists() && extDir.canWrite()) {
                promise.resolve(extDir.absolutePath + "/")
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            promise.reject("FILES_PATH_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun getRemovableExternalCacheDir(promise: Promise) {
        try {
            val extDir = findRemovableCacheDir(reactApplicationContext)
            // Resolves the removable cache directory with a trailing "/", or null when none
            // qualifies.
            promise.resolve(extDir?.absolutePath?.plus("/"))
        } catch (e: Exception) {
            promise.reject("SD_PATH_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun isRemovableSdCardAvailable(promise: Promise) {
        try {
            // Availability is judged only by the removable files directory, not the cache
            // directory.
            val extDir = findRemovableFilesDir(reactApplicationContext)
            promise.resolve(extDir != null)
        } catch (e: Exception) {
            promise.reject("SD_CHECK_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun exitAppCleanly(promise: Promise) {
        try {
            val activity = reactApplicationContext.getCurrentActivity()
            // Finishes the current activity's task if there is one, then resolves before the
            // process is killed so JavaScript still receives the result.
            activity?.finishAndRemoveTask()
            promise.resolve(true)
            // Kills the process after about 500 ms on a background thread, which gives the resolve
            // time to be delivered. An interrupted sleep still leads to the kill.
            Thread {
                try {
                    Thread.sleep(500)
                } catch (_: InterruptedException) {
                }
                android.os.Process.killProcess(android.os.Process.myPid())
            }.start()
        } catch (e: Exception) {
            promise.reject("EXIT_ERROR", e.message, e)
        }
    }
}
