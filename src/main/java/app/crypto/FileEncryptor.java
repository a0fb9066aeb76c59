/*
 * Encrypts a plaintext stream, or one entry of a zip archive, into a file that must lie inside the
 * app's files, cache, external cache or external files directory. The output holds a version byte
 * 2, a fresh 12-byte IV, then AES-GCM ciphertext followed by its 128-bit tag. The key is only
 * touched inside the SecureBuffer callback that initializes the cipher. SecureRandomHolder must be
 * initialized first, or getRandom throws IllegalStateException.
 */
package app.crypto;

import kotlin.text.StringsKt;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;

import org.bouncycastle.crypto.params.KeyParameter;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class FileEncryptor {
    public static final FileEncryptor instance = new FileEncryptor();

    private FileEncryptor() {
    }

    /**
     * Sets the cipher up for encryption with the given key, IV and a 128-bit tag; it returns Unit
     * so it can serve as the result of the use callback.
     */
    private static final Unit initCipher(GCMModeCipher cipher, byte[] iv, byte[] keyBytes) {
        Intrinsics.checkNotNullParameter(keyBytes, "keyBytes");
        KeyParameter keyParam = new KeyParameter(keyBytes);
        AEADParameters params = new AEADParameters(keyParam, 128, iv);
        cipher.init(true, params);
        return Unit.INSTANCE;
    }

    /**
     * Closes inputStream on every path, success or failure. A null maxBytes selects the default
     * limit, and the destination is checked before any directory or file is created.
     */
    public final void encryptStream(Context context, InputStream inputStream, SecureBuffer secureBuffer, File file, Long maxBytes) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(inputStream, "plainIn");
        Intrinsics.checkNotNullParameter(secureBuffer, "masterKey");
        Intrinsics.checkNotNullParameter(file, "targetDestinationFile");
        Throwable failure = null;
        try {
            File entryFile = file;
            File entryParent = entryFile.getParentFile();
            // Only allow targets inside the app's own storage directories.
            {
                // Canonical paths resolve '..' segments and symbolic links, so a target is
                // compared by where it really points.
                String canonicalDestPath = entryFile.getCanonicalPath();
                String canonicalTarget = context.getFilesDir().getCanonicalPath();
                String canonicalCacheDir = context.getCacheDir().getCanonicalPath();
                File extCacheDir = context.getExternalCacheDir();
                // An external directory is null when that storage is unavailable, and a null root
                // simply never matches.
                String canonicalExtCache = extCacheDir != null ? extCacheDir.getCanonicalPath() : null;
                File extFilesDir = context.getExternalFilesDir(null);
                String canonicalExtTarget = extFilesDir != null ? extFilesDir.getCanonicalPath() : null;
                Intrinsics.checkNotNull(canonicalDestPath);
                String separator = File.separator;
                boolean isTargetDir = true;
                // Appending the separator keeps a sibling from matching: with files dir
                // /data/a/files, the path /data/a/files2/x starts with /data/a/files but not with
                // /data/a/files/, so it fails this test.
                if (!StringsKt.startsWith(canonicalDestPath, canonicalTarget + separator, false) && !Intrinsics.areEqual(canonicalDestPath, canonicalTarget) && !StringsKt.startsWith(canonicalDestPath, canonicalCacheDir + separator, false) && !Intrinsics.areEqual(canonicalDestPath, canonicalCacheDir)) {
                    isTargetDir = false;
                }
                boolean isExtCache = (canonicalExtCache != null && (StringsKt.startsWith(canonicalDestPath, canonicalExtCache + separator, false) || Intrinsics.areEqual(canonicalDestPath, canonicalExtCache)));
                boolean isExtFiles = (canonicalExtTarget != null && (StringsKt.startsWith(canonicalDestPath, canonicalExtTarget + separator, false) || Intrinsics.areEqual(canonicalDestPath, canonicalExtTarget)));
                if (!isTargetDir && !isExtCache && !isExtFiles) {
                    throw new SecurityException("Directory Traversal Attempt Blocked!");
                }
            }
            // Each file gets a new random IV, since GCM must never reuse an IV under the same key.
            byte[] iv = new byte[12];
            SecureRandomHolder.instance.getRandom().nextBytes(iv);
            File parentDir = entryParent;
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            long currentSize = 0L;
            // 209715200 bytes is 200 × 1024 × 1024, that is 200 MiB.
            long effectiveLimit = maxBytes != null ? maxBytes.longValue() : 209715200L;
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            Throwable writeFailure = null;
            try {
                FileOutputStream out = fileOutputStream;
                // The header is one byte of value 2 followed by the 12 IV bytes, so the file's
                // first 13 bytes always precede the ciphertext.
                out.write(2);
                out.write(iv);
                GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
                secureBuffer.use(bytes -> initCipher(cipher, iv, (byte[]) bytes));
                byte[] plainBlock = new byte[65536];
                // getOutputSize(65536) covers a full chunk plus any bytes GCM holds back and the
                // tag, so this one buffer fits the output of both processBytes and doFinal.
                byte[] encryptedBlock = new byte[cipher.getOutputSize(65536)];
                try {
                    while (true) {
                        int countRead = inputStream.read(plainBlock);
                        if (countRead <= 0) {
                            break;
                        }
                        currentSize = currentSize + countRead;
                        long previousSize = currentSize;
                        // The count is of plaintext read so far and is tested before the chunk is
                        // encrypted: with the default limit a stream of exactly 209715200 bytes
                        // passes, and one byte more throws.
                        if (previousSize > effectiveLimit) {
                            throw new SecurityException("Entry exceeds maximum size limit (" + effectiveLimit + " bytes)");
                        }
                        int encryptedCount = cipher.processBytes(plainBlock, 0, countRead, encryptedBlock, 0);
                        if (encryptedCount > 0) {
                            out.write(encryptedBlock, 0, encryptedCount);
                        }
                    }
                    // doFinal flushes the bytes GCM still buffers and appends the 16-byte tag.
                    int finalCount = cipher.doFinal(encryptedBlock, 0);
                    if (finalCount > 0) {
                        out.write(encryptedBlock, 0, finalCount);
                    }
                } finally {
                    // Both buffers are zeroed whether the loop finishes or throws.
                    Arrays.fill(plainBlock, (byte) 0);
                    Arrays.fill(encryptedBlock, (byte) 0);
                }
            } catch (Throwable th) {
                writeFailure = th;
                throw th;
            } finally {
                // closeFinally closes the output; if a write failed, a close error is attached to
                // that failure as suppressed instead of replacing it.
                CloseableKt.closeFinally(fileOutputStream, writeFailure);
            }
        } catch (Throwable th) {
            failure = th;
            // rethrowUnchecked never returns; it rethrows the original Throwable, checked or not,
            // without wrapping it.
            throw rethrowUnchecked(th);
        } finally {
            CloseableKt.closeFinally(inputStream, failure);
        }
    }

    /**
     * Runs the same destination check before opening the entry, so a rejected path never opens it;
     * encryptStream then repeats the check and closes the entry stream.
     */
    public final void encryptZipEntry(Context context, ZipFile zip, FileHeader entry, SecureBuffer secureBuffer, File file, Long maxBytes) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(zip, "zip");
        Intrinsics.checkNotNullParameter(entry, "entry");
        Intrinsics.checkNotNullParameter(secureBuffer, "masterKey");
        Intrinsics.checkNotNullParameter(file, "targetDestinationFile");
        File entryFile = file;
        {
            String canonicalDestPath = entryFile.getCanonicalPath();
            String canonicalTarget = context.getFilesDir().getCanonicalPath();
            String canonicalCacheDir = context.getCacheDir().getCanonicalPath();
            File extCacheDir = context.getExternalCacheDir();
            String canonicalExtCache = extCacheDir != null ? extCacheDir.getCanonicalPath() : null;
            File extFilesDir = context.getExternalFilesDir(null);
            String canonicalExtTarget = extFilesDir != null ? extFilesDir.getCanonicalPath() : null;
            Intrinsics.checkNotNull(canonicalDestPath);
            String separator = File.separator;
            boolean isTargetDir = true;
            if (!StringsKt.startsWith(canonicalDestPath, canonicalTarget + separator, false) && !Intrinsics.areEqual(canonicalDestPath, canonicalTarget) && !StringsKt.startsWith(canonicalDestPath, canonicalCacheDir + separator, false) && !Intrinsics.areEqual(canonicalDestPath, canonicalCacheDir)) {
                isTargetDir = false;
            }
            boolean isExtCache = (canonicalExtCache != null && (StringsKt.startsWith(canonicalDestPath, canonicalExtCache + separator, false) || Intrinsics.areEqual(canonicalDestPath, canonicalExtCache)));
            boolean isExtFiles = (canonicalExtTarget != null && (StringsKt.startsWith(canonicalDestPath, canonicalExtTarget + separator, false) || Intrinsics.areEqual(canonicalDestPath, canonicalExtTarget)));
            boolean isInTarget = (isTargetDir || isExtCache || isExtFiles);
            if (!isInTarget) {
                throw new SecurityException("Directory Traversal Attempt Blocked!");
            }
        }
        ZipInputStream entryStream = zip.getInputStream(entry);
        Intrinsics.checkNotNull(entryStream);
        encryptStream(context, entryStream, secureBuffer, file, maxBytes);
    }

    /**
     * The cast to T is unchecked and erased at runtime, so the throw passes the Throwable on
     * unchanged; the RuntimeException return type lets callers write throw rethrowUnchecked(...).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
