package app.crypto;

import C7.p_2;

import R8.c_2;

import T8.h_2;

import V5.B_2;

import android.content.Context;

import j6.j_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class FileEncryptor {
    public static final FileEncryptor instance = new FileEncryptor();

    private FileEncryptor() {
    }

    private static final B_2 initCipher(R8.d_2 cipher, byte[] iv, byte[] keyBytes) {
        j_2.f(keyBytes, "keyBytes");
        h_2 keyParam = new h_2(keyBytes);
        T8.a_2 params = new T8.a_2(keyParam, 128, iv);
        cipher.d(true, params);
        return B_2.a;
    }

    /**
     * Writes one byte of value 2, then a fresh 12-byte IV, then the cipher output to file. Readers
     * must take them in that order.
     */
    public final void encryptStream(Context context, InputStream inputStream, SecureBuffer secureBuffer, File file, Long l) throws IOException {
        j_2.f(context, "context");
        j_2.f(inputStream, "plainIn");
        j_2.f(secureBuffer, "masterKey");
        j_2.f(file, "targetDestinationFile");
        Throwable failure = null;
        try {
            File entryFile = file;
            File entryParent = entryFile.getParentFile();
            // Only allow targets inside the app's own storage directories.
            {
                // Canonical paths resolve .. and symbolic links, so the destination is judged by
                // where it really lands. External roots count only when present.
                String canonicalDestPath = entryFile.getCanonicalPath();
                String canonicalTarget = context.getFilesDir().getCanonicalPath();
                String canonicalCacheDir = context.getCacheDir().getCanonicalPath();
                File extCacheDir = context.getExternalCacheDir();
                String canonicalExtCache = extCacheDir != null ? extCacheDir.getCanonicalPath() : null;
                File extFilesDir = context.getExternalFilesDir(null);
                String canonicalExtTarget = extFilesDir != null ? extFilesDir.getCanonicalPath() : null;
                j_2.c(canonicalDestPath);
                String separator = File.separator;
                boolean isTargetDir = true;
                if (!p_2.D(canonicalDestPath, canonicalTarget + separator, false, 2, null) && !j_2.b(canonicalDestPath, canonicalTarget) && !p_2.D(canonicalDestPath, canonicalCacheDir + separator, false, 2, null) && !j_2.b(canonicalDestPath, canonicalCacheDir)) {
                    isTargetDir = false;
                }
                boolean isExtCache = (canonicalExtCache != null && (p_2.D(canonicalDestPath, canonicalExtCache + separator, false, 2, null) || j_2.b(canonicalDestPath, canonicalExtCache)));
                boolean isExtFiles = (canonicalExtTarget != null && (p_2.D(canonicalDestPath, canonicalExtTarget + separator, false, 2, null) || j_2.b(canonicalDestPath, canonicalExtTarget)));
                if (!isTargetDir && !isExtCache && !isExtFiles) {
                    throw new SecurityException("Directory Traversal Attempt Blocked!");
                }
            }
            // getRandom throws if SecureRandomHolder was never initialized, which happens before
            // the output file is created.
            byte[] iv = new byte[12];
            SecureRandomHolder.instance.getRandom().nextBytes(iv);
            File parentDir = entryParent;
            if (parentDir != null) {
                // The mkdirs result is ignored, and a missing parent makes the FileOutputStream
                // constructor throw.
                parentDir.mkdirs();
            }
            long currentSize = 0L;
            // With no limit given, plaintext is capped at 209715200 bytes, which is 200 MiB.
            long effectiveLimit = l != null ? l.longValue() : 209715200L;
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            Throwable writeFailure = null;
            try {
                FileOutputStream out = fileOutputStream;
                out.write(2);
                out.write(iv);
                R8.d_2 cipher = c_2.n(O8.a_2.m());
                secureBuffer.useKeyBytes(bytes -> initCipher(cipher, iv, (byte[]) bytes));
                byte[] plainBlock = new byte[65536];
                byte[] encryptedBlock = new byte[cipher.b(65536)];
                try {
                    while (true) {
                        int countRead = inputStream.read(plainBlock);
                        // read returns -1 at end of stream, and a 0 also ends the loop.
                        if (countRead <= 0) {
                            break;
                        }
                        currentSize = currentSize + countRead;
                        long previousSize = currentSize;
                        // This is checked before the block is encrypted, so no plaintext past the
                        // limit reaches the cipher.
                        if (previousSize > effectiveLimit) {
                            throw new SecurityException("Entry exceeds maximum size limit (" + effectiveLimit + " bytes)");
                        }
                        int encryptedCount = cipher.c(plainBlock, 0, countRead, encryptedBlock, 0);
                        if (encryptedCount > 0) {
                            out.write(encryptedBlock, 0, encryptedCount);
                        }
                    }
                    int finalCount = cipher.a(encryptedBlock, 0);
                    if (finalCount > 0) {
                        out.write(encryptedBlock, 0, finalCount);
                    }
                } finally {
                    // Plaintext and ciphertext buffers are zeroed on success and on failure alike.
                    Arrays.fill(plainBlock, (byte) 0);
                    Arrays.fill(encryptedBlock, (byte) 0);
                }
                B_2 unit = B_2.a;
            } catch (Throwable th) {
                writeFailure = th;
                throw th;
            } finally {
                g6.c_2.a(fileOutputStream, writeFailure);
            }
        } catch (Throwable th) {
            failure = th;
            // Rethrows the original throwable unwrapped, whether checked or not.
            throw rethrowUnchecked(th);
        } finally {
            g6.c_2.a(inputStream, failure);
        }
    }

    public final void encryptZipEntry(Context context, L7.a_2 zip, T7.j_2 entry, SecureBuffer secureBuffer, File file, Long l) throws IOException {
        j_2.f(context, "context");
        j_2.f(zip, "zip");
        j_2.f(entry, "entry");
        j_2.f(secureBuffer, "masterKey");
        j_2.f(file, "targetDestinationFile");
        File entryFile = file;
        {
            // Rejects the destination before the zip entry is opened, and encryptStream repeats
            // the same check.
            String canonicalDestPath = entryFile.getCanonicalPath();
            String canonicalTarget = context.getFilesDir().getCanonicalPath();
            String canonicalCacheDir = context.getCacheDir().getCanonicalPath();
            File extCacheDir = context.getExternalCacheDir();
            String canonicalExtCache = extCacheDir != null ? extCacheDir.getCanonicalPath() : null;
            File extFilesDir = context.getExternalFilesDir(null);
            String canonicalExtTarget = extFilesDir != null ? extFilesDir.getCanonicalPath() : null;
            j_2.c(canonicalDestPath);
            String separator = File.separator;
            boolean isTargetDir = true;
            if (!p_2.D(canonicalDestPath, canonicalTarget + separator, false, 2, null) && !j_2.b(canonicalDestPath, canonicalTarget) && !p_2.D(canonicalDestPath, canonicalCacheDir + separator, false, 2, null) && !j_2.b(canonicalDestPath, canonicalCacheDir)) {
                isTargetDir = false;
            }
            boolean isExtCache = (canonicalExtCache != null && (p_2.D(canonicalDestPath, canonicalExtCache + separator, false, 2, null) || j_2.b(canonicalDestPath, canonicalExtCache)));
            boolean isExtFiles = (canonicalExtTarget != null && (p_2.D(canonicalDestPath, canonicalExtTarget + separator, false, 2, null) || j_2.b(canonicalDestPath, canonicalExtTarget)));
            boolean isInTarget = (isTargetDir || isExtCache || isExtFiles);
            if (!isInTarget) {
                throw new SecurityException("Directory Traversal Attempt Blocked!");
            }
        }
        R7.k_2 entryStream = zip.F(entry);
        j_2.c(entryStream);
        encryptStream(context, entryStream, secureBuffer, file, l);
    }

    /**
     * The cast to T is erased, so the compiler accepts throwing any throwable without declaring
     * it. This method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
