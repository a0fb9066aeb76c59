/*
 * Packs a set of encrypted books and a JSON manifest into a PIN-protected .gem container, and
 * unpacks such a container back into the app's book store. exportGem decrypts each listed .dat
 * file with its folder's key. It stores the plaintext uncompressed in a 7z archive whose password
 * is the hex form of a random data key (DEK). It then writes a 160-byte header in place of the
 * archive's 6-byte signature; the header carries the salt, a PIN tag and the DEK wrapped under a
 * key derived from the PIN. openGem reverses each step, checking the header, tag and payload hash
 * before re-encrypting every book under the primary key. Both paths zero their key material and
 * delete their temporary files in finally blocks.
 */
package zenrera;

import app.crypto.CryptoPrimitives;
import app.crypto.FolderKeyCache;
import app.crypto.FolderKeyStore;
import app.crypto.SecureBuffer;
import app.crypto.SecureRandomHolder;

import org.bouncycastle.crypto.digests.SHA256Digest;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.ranges.IntRange;
import kotlin.text.Charsets;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ellenex.ellenex.CryptoUtils;
import com.ellenex.ellenex.DocumentReader;
import com.ellenex.ellenex.ReaderRegistry;
import com.ellenex.ellenex.SandboxPathResolver;

import kotlin.io.ByteStreamsKt;

import kotlin.jvm.internal.Ref;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Singleton reached through INSTANCE; it holds no other fields, so every call works only on its
 * arguments, locals and the shared key cache.
 */
public final class GemImporter {
    public static final GemImporter INSTANCE = new GemImporter();

    private GemImporter() {
    }

    /**
     * Builds the .gem file at destGemPath and returns destGemPath unchanged. The PIN must be
     * exactly 8 characters after uppercasing. Key derivation runs on a second thread while the
     * archive is built, and is joined before its result is read. Checked exceptions escape
     * unwrapped through sneakyRethrow even though none are declared.
     */
    public final String exportGem(
        Context context,
        String destGemPath,
        String manifestJson,
        ReadableArray booksToExport,
        String password,
        int kdfCost,
        boolean includeBooks
    ) {
        try {
            // Filled by the background thread; the outer finally zeroes it only after joining that
            // thread.
            final Ref.ObjectRef kekRef = new Ref.ObjectRef();
            byte[] dek = null;
            char[] hexPassword = null;
            byte[] envelope = null;
            File tempCompressed = null;
            Thread thread = null;
            try {
                // Written to header bytes 11..26 so openGem can derive the same key from the same
                // PIN.
                final byte[] salt = new byte[16];
                SecureRandomHolder secureRandomHolder = SecureRandomHolder.instance;
                secureRandomHolder.getRandom()
                    .nextBytes(salt);
                if (password == null) {
                    throw new Exception("Password is required for export");
                }
                // Uppercasing with Locale.ROOT here and in openGem makes the PIN case-insensitive,
                // so "ab12cd34" and "AB12CD34" derive the same key.
                final String upperCase = password.toUpperCase(Locale.ROOT);
                // The length is checked after uppercasing; null was rejected above, and an empty
                // or 9-character PIN fails here.
                if (upperCase.length() != 8) {
                    throw new Exception("Password must be exactly 8 characters");
                }
                // The DEK is used twice: its hex characters become the 7z password, and its raw
                // bytes fill the first half of the wrapped envelope.
                dek = new byte[32];
                secureRandomHolder.getRandom()
                    .nextBytes(dek);
                hexPassword = CryptoUtils.INSTANCE.bytesToHexChars(dek);
                final Ref.ObjectRef errorRef = new Ref.ObjectRef();
                // The key encrypting key is derived in the background while the archive is built
                thread = new Thread(
                    () -> deriveKeyInto(
                        kekRef,
                        upperCase,
                        salt,
                        kdfCost,
                        errorRef
                    )
                );
                // Starting the thread before building the archive lets the costly derivation
                // overlap the per-book decryption and copying.
                thread.start();
                // Deleted in the outer finally whether or not the export succeeds.
                tempCompressed = File.createTempFile(
                    "gem_temp_native_",
                    ".7z",
                    context.getCacheDir()
                );
                SevenZOutputFile archiveOut = new SevenZOutputFile(
                    tempCompressed,
                    hexPassword
                );
                try {
                    // COPY stores entries without compression; the archive's password protection
                    // still comes from hexPassword passed to the constructor.
                    archiveOut.setContentMethods(Collections.singletonList(new SevenZMethodConfiguration(SevenZMethod.COPY)));
                    // Entries with no map, no filename, no datPath or no file on disk are skipped
                    // silently, so the archive can hold fewer books than were listed.
                    for (int i = 0, size = booksToExport.size(); i < size; ++i) {
                        final ReadableMap map = booksToExport.getMap(i);
                        if (map == null) {
                            continue;
                        }
                        final String filename = map.getString("filename");
                        if (filename == null) {
                            continue;
                        }
                        final String datPath = map.getString("datPath");
                        if (datPath == null) {
                            continue;
                        }
                        String folderId = null;
                        // folderId stays null both when the key is absent and when it is JSON
                        // null.
                        if (map.hasKey("folderId")) {
                            folderId = map.isNull("folderId") ? null : map.getString("folderId");
                        }
                        final File datFile = SandboxPathResolver.INSTANCE.resolveUriToFile(
                            context,
                            datPath
                        );
                        if (!datFile.exists()) {
                            continue;
                        }
                        SecureBuffer keyBuffer;
                        // A book in a folder with no lock is read with the primary key. A book in a
                        // locked folder needs that folder's own session key, and a missing
                        // one aborts the whole export rather than skipping the book.
                        if (!isFolderLocked(context, folderId)) {
                            keyBuffer = FolderKeyCache.instance.getPrimaryKey();
                            if (keyBuffer == null) {
                                throw new Exception("Master key not initialized");
                            }
                        } else {
                            keyBuffer = FolderKeyCache.instance.getKey(folderId);
                            if (keyBuffer == null) {
                                throw new Exception("Folder key for folder " + folderId + " is locked or not initialized");
                            }
                        }
                        // Each book takes its own buffer from the cache, and it is closed after
                        // that book whether or not the book succeeded.
                        try {
                            final File tempPlain = File.createTempFile(
                                "gem_export_plain_",
                                ".epub",
                                context.getCacheDir()
                            );
                            try {
                                // The action decrypts the .dat into tempPlain with the key; the
                                // second callback deletes tempPlain.
                                FolderKeyCache.instance.withKey(
                                    keyBuffer,
                                    isFolderLocked(context, folderId),
                                    (key) -> {
                                        decryptFile(datFile, tempPlain, (SecureBuffer) key);
                                        return Unit.INSTANCE;
                                    },
                                    () -> {
                                        tempPlain.delete();
                                        return Unit.INSTANCE;
                                    }
                                );
                            } catch (Exception e) {
                                // Deletes the partly written plaintext before rethrowing so it
                                // does not stay in the cache directory.
                                tempPlain.delete();
                                throw e;
                            }
                            try {
                                // The entry is named after the caller's filename, not the temp
                                // name; openGem matches manifest books against this name.
                                archiveOut.putArchiveEntry(archiveOut.createArchiveEntry(
                                    tempPlain,
                                    filename
                                ));
                                try (FileInputStream fileInputStream = new FileInputStream(tempPlain)) {
                                    final byte[] buffer = new byte[65536];
                                    int read;
                                    while (true) {
                                        read = fileInputStream.read(buffer);
                                        // read returns -1 at end of stream, which ends the copy
                                        // loop.
                                        if (read <= 0) {
                                            break;
                                        }
                                        archiveOut.write(
                                            buffer,
                                            0,
                                            read
                                        );
                                    }
                                }
                                archiveOut.closeArchiveEntry();
                            } finally {
                                // The plaintext copy is removed as soon as it has been written,
                                // even if writing the entry failed.
                                tempPlain.delete();
                            }
                        } finally {
                            keyBuffer.close();
                        }
                    }
                    // The manifest entry is written after all books; openGem scans for it by name,
                    // so its position does not matter there.
                    final byte[] manifestBytes = manifestJson.getBytes(Charsets.UTF_8);
                    archiveOut.putArchiveEntry(archiveOut.createArchiveEntry(
                        new File(".gempack-manifest.json"),
                        ".gempack-manifest.json"
                    ));
                    archiveOut.write(manifestBytes);
                    archiveOut.closeArchiveEntry();
                    // finish writes the archive's closing structures, which must be on disk before
                    // the file is hashed and copied below.
                    archiveOut.finish();
                } finally {
                    archiveOut.close();
                }
                // A failure on the derivation thread was stored in errorRef and is rethrown here,
                // so it fails the export only after the archive is complete.
                thread.join();
                final Exception kdfError = (Exception) errorRef.element;
                if (kdfError != null) {
                    throw kdfError;
                }
                final byte[] kek = (byte[]) kekRef.element;
                if (kek == null) {
                    throw new Exception("Failed to derive Key Encrypting Key");
                }
                // Envelope: DEK followed by the hash of the archive payload
                final byte[] fileHash = hashFile(
                    tempCompressed,
                    6L
                );
                // The hash skips the first 6 bytes, the signature that is later dropped. It
                // therefore covers exactly the bytes written after the 160-byte header, which
                // openGem hashes by skipping 160. Envelope bytes 0..31 hold the DEK and bytes
                // 32..63 hold the hash.
                envelope = new byte[64];
                System.arraycopy(dek, 0, envelope, 0, 32);
                System.arraycopy(fileHash, 0, envelope, 32, 32);
                // A fresh 12-byte IV per export, stored at header bytes 43..54.
                final byte[] iv = new byte[12];
                secureRandomHolder.getRandom().nextBytes(iv);
                final byte[] wrappedEnvelope = CryptoPrimitives.INSTANCE.encrypt(envelope, kek, iv);
                // The header reserves exactly 80 bytes at 55..134, 16 more than the 64-byte
                // envelope, so any other size would corrupt the layout.
                if (wrappedEnvelope.length != 80) {
                    throw new Exception("Unexpected wrapped envelope size: " + wrappedEnvelope.length + " bytes (expected 80)");
                }
                // Header: magic, format version, KDF cost, KDF version, flags, salt, PIN tag,
                // envelope IV, wrapped envelope and random padding
                final byte[] header = new byte[160];
                // Offsets: 0..3 magic, 4..5 version, 6..7 cost, 8..9 KDF version, 10 flags, 11..26
                // salt, 27..42 tag, 43..54 IV, 55..134 envelope, 135..159 padding. That is
                // 4+2+2+2+1+16+16+12+80+25 = 160 bytes.
                final byte[] magic = "GMPK".getBytes(Charsets.US_ASCII);
                System.arraycopy(magic, 0, header, 0, 4);
                // Version 1 as two big-endian bytes; openGem rejects any other value.
                header[4] = 0;
                header[5] = 1;
                // Big-endian low 16 bits of the cost: 300 is stored as 1 and 44. openGem reads
                // back the cost modulo 65536.
                header[6] = (byte) (kdfCost >>> 8);
                header[7] = (byte) (kdfCost & 0xFF);
                header[8] = 0;
                header[9] = 1;
                // Flag bits: 0x02 marks the file as PIN-locked and is always set, since openGem
                // rejects files without it. 10 is 0x0A, which adds 0x08 when the manifest has an
                // annotations key. 0x10 is added when includeBooks is set and at least one
                // book is listed.
                int flags = (new JSONObject(manifestJson).has("annotations") ? 10 : 2);
                // For example, a manifest with an annotations key and includeBooks with three
                // books gives 10 | 16 = 26.
                flags |= (includeBooks && booksToExport.size() > 0) ? 16 : 0;
                header[10] = (byte) flags;
                System.arraycopy(salt, 0, header, 11, 16);
                // The tag input is header bytes 0..26, magic through salt. That is why the salt is
                // copied in before the tag is computed. The first 16 bytes of hmacTag's result are
                // stored at 27..42.
                final byte[] aad = new byte[27];
                System.arraycopy(header, 0, aad, 0, 27);
                System.arraycopy(
                    CryptoUtils.INSTANCE.hmacTag(
                        kek,
                        aad
                    ),
                    0,
                    header,
                    27,
                    16
                );
                System.arraycopy(
                    iv,
                    0,
                    header,
                    43,
                    12
                );
                System.arraycopy(
                    wrappedEnvelope,
                    0,
                    header,
                    55,
                    80
                );
                final byte[] padding = new byte[25];
                secureRandomHolder.getRandom().nextBytes(padding);
                // Random bytes fill the header out to its fixed 160-byte length.
                System.arraycopy(padding, 0, header, 135, 25);
                final File gemFile = SandboxPathResolver.INSTANCE.resolveUriToFile(
                    context,
                    destGemPath
                );
                // Missing parent directories are created; an existing file at the destination is
                // overwritten by the stream below.
                final File parentFile = gemFile.getParentFile();
                if (parentFile != null) {
                    parentFile.mkdirs();
                }
                try (FileOutputStream fileOutputStream = new FileOutputStream(gemFile)) {
                    fileOutputStream.write(header);
                    try (FileInputStream fileInputStream = new FileInputStream(tempCompressed)) {
                        // The 7z signature is replaced by the header
                        skipFully(
                            fileInputStream,
                            6L
                        );
                        ByteStreamsKt.copyTo(
                            fileInputStream,
                            fileOutputStream,
                            8192
                        );
                    }
                }
                // Returns the path as passed in, not the resolved file's path.
                return destGemPath;
            } finally {
                // This join also covers exceptions thrown before the first join, so the thread
                // cannot still be writing kekRef when it is zeroed. An interrupt is re-flagged on
                // the current thread instead of being swallowed.
                if (thread != null) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // The key, DEK, hex password and envelope are zeroed on every exit path.
                if (kekRef.element != null) {
                    Arrays.fill((byte[]) kekRef.element, (byte) 0);
                }
                if (dek != null) {
                    Arrays.fill(dek, (byte) 0);
                }
                if (hexPassword != null) {
                    Arrays.fill(hexPassword, '\0');
                }
                if (envelope != null) {
                    Arrays.fill(envelope, (byte) 0);
                }
                if (tempCompressed != null) {
                    tempCompressed.delete();
                }
            }
        } catch (Throwable t) {
            // The type parameter is inferred as RuntimeException, so checked exceptions leave this
            // method as they are.
            throw sneakyRethrow(t);
        }
    }

    public final WritableMap openGem(Context context, String gemPath, String destEpubsDirStr, String destCoversDirStr, String password) throws Exception {
        File gemFile = null;
        FileInputStream fis = null;
        byte[] kek = null;
        char[] hexPassword = null;
        byte[] rawPasswordBytes = null;
        byte[] envelope = null;
        byte[] dek = null;
        File tempArchive = null;

        try {
            SandboxPathResolver shareHelper = SandboxPathResolver.INSTANCE;
            gemFile = shareHelper.resolveUriToFile(context, gemPath);
            if (!gemFile.exists()) {
                throw new Exception("Source GemPack file not found");
            }

            // The header is taken from a single read of 160 bytes; the stream is closed at once
            // and reopened later for hashing and copying.
            fis = new FileInputStream(gemFile);
            byte[] headerBuf = new byte[160];
            int bytesRead = fis.read(headerBuf);
            fis.close();

            // Files shorter than the fixed header are rejected before any field is parsed.
            if (bytesRead < 160) {
                throw new Exception("Corrupted GEM file: header is too short");
            }

            String magic = new String(headerBuf, 0, 4, Charsets.US_ASCII);
            if (!magic.equals("GMPK")) {
                throw new Exception("Invalid file type: missing magic signature");
            }

            // Big-endian, mirroring the two bytes exportGem writes.
            int version = ((headerBuf[4] & 0xFF) << 8) | (headerBuf[5] & 0xFF);
            if (version != 1) {
                throw new Exception("Unsupported format version: " + version);
            }

            // The cost is read back exactly as exportGem stored it and is passed to derivation
            // unchanged.
            int cost = ((headerBuf[6] & 0xFF) << 8) | (headerBuf[7] & 0xFF);
            int kdfVersion = ((headerBuf[8] & 0xFF) << 8) | (headerBuf[9] & 0xFF);
            if (kdfVersion != 1) {
                throw new Exception("Unsupported Key Derivation Function version: " + kdfVersion);
            }

            byte flags = headerBuf[10];
            // Only bit 0x02 is required; the annotation and book bits are not read here.
            boolean isPwLocked = (flags & 0x02) != 0;
            if (!isPwLocked) {
                throw new Exception("Unsupported GemPack file: Encrypted password is required");
            }

            // The header was already validated, so the caller can prompt for a PIN knowing the
            // file is a well-formed container.
            if (password == null || password.length() == 0) {
                WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("isPinLocked", true);
                return resultMap;
            }

            byte[] salt = new byte[16];
            System.arraycopy(headerBuf, 11, salt, 0, 16);
            // There is no length check here; a wrong PIN of any length is caught by the tag
            // comparison below.
            String upperPw = password.toUpperCase(java.util.Locale.ROOT);

            // These are the same arguments deriveKeyInto uses, so the same PIN and salt reproduce
            // the export's key.
            kek = CryptoUtils.INSTANCE.deriveArgon2Key(upperPw, salt, cost, 1);

            // Authenticate PIN: tag over header bytes 0..26 must match the stored tag at 27..42
            byte[] aad = ArraysKt.sliceArray(headerBuf, new IntRange(0, 26));
            byte[] expectedTag = CryptoUtils.INSTANCE.hmacTag(kek, aad);
            byte[] actualTag = new byte[16];
            System.arraycopy(headerBuf, 27, actualTag, 0, 16);
            // A mismatch throws PinException rather than a plain Exception, so callers can tell a
            // wrong PIN apart from a damaged file.
            if (!org.bouncycastle.util.Arrays.constantTimeAreEqual(expectedTag, actualTag)) {
                throw new PinException("Invalid PIN for GemPack container");
            }

            // Unwrap the 80-byte envelope holding the DEK and the payload hash
            byte[] envelopeIv = new byte[12];
            System.arraycopy(headerBuf, 43, envelopeIv, 0, 12);
            byte[] envelopeWrapped = new byte[80];
            System.arraycopy(headerBuf, 55, envelopeWrapped, 0, 80);
            envelope = CryptoPrimitives.INSTANCE.decrypt(envelopeWrapped, kek, envelopeIv);

            // A valid envelope is the DEK followed by the 32-byte payload hash.
            if (envelope.length != 64) {
                throw new Exception("Decrypted envelope size is invalid");
            }

            dek = new byte[32];
            byte[] expectedFileHash = new byte[32];
            System.arraycopy(envelope, 0, dek, 0, 32);
            System.arraycopy(envelope, 32, expectedFileHash, 0, 32);

            // The same hex characters exportGem used as the 7z password.
            hexPassword = CryptoUtils.INSTANCE.bytesToHexChars(dek);

            // Hashing from offset 160 covers the same bytes that exportGem hashed from offset 6 of
            // its temp archive.
            byte[] computedFileHash = hashFile(gemFile, 160L);
            if (!org.bouncycastle.util.Arrays.constantTimeAreEqual(computedFileHash, expectedFileHash)) {
                throw new Exception("Package integrity verification failed: container is corrupted or tampered with");
            }

            tempArchive = File.createTempFile("gem_import_native_", ".7z", context.getCacheDir());
            // A file of exactly 160 bytes has a header and no archive, and is rejected.
            if (gemFile.length() > 160L) {
                try (FileOutputStream fos = new FileOutputStream(tempArchive)) {
                    // Restore the 7z signature in front of the payload
                    byte[] sevenZMagic = new byte[] { 0x37, 0x7A, (byte)0xBC, (byte)0xAF, 0x27, 0x1C };
                    fos.write(sevenZMagic);
                    try (FileInputStream fisSkip = new FileInputStream(gemFile)) {
                        // The 6 written bytes plus everything after the header rebuild the temp
                        // archive exportGem produced, byte for byte.
                        skipFully(fisSkip, 160L);
                        ByteStreamsKt.copyTo(fisSkip, fos, 8192);
                    }
                }
            } else {
                throw new Exception("Corrupted GemPack file: payload size is empty");
            }

            // Archive password as UTF-16LE bytes
            rawPasswordBytes = new byte[hexPassword.length * 2];
            for (int i = 0; i < hexPassword.length; i++) {
                char c = hexPassword[i];
                rawPasswordBytes[i * 2] = (byte)(c & 0xFF);
                rawPasswordBytes[i * 2 + 1] = (byte)((c >>> 8) & 0xFF);
            }

            String manifestJson = "";
            // This first pass only looks for the manifest and closes the archive before any book
            // is written.
            SevenZFile zipFile = new SevenZFile(tempArchive, rawPasswordBytes);
            try {
                SevenZArchiveEntry entry;
                while ((entry = zipFile.getNextEntry()) != null) {
                    if (".gempack-manifest.json".equals(entry.getName())) {
                        InputStream is = zipFile.getInputStream(entry);
                        byte[] manifestBytes = ByteStreamsKt.readBytes(is);
                        manifestJson = new String(manifestBytes, Charsets.UTF_8);
                        break;
                    }
                }
            } finally {
                zipFile.close();
            }

            // An empty string means the manifest entry was absent or empty; either way nothing is
            // imported.
            if (manifestJson.length() == 0) {
                throw new Exception("Invalid GemPack file: missing internal database manifest");
            }

            File destEpubsDir = shareHelper.resolveUriToFile(context, destEpubsDirStr);
            File destCoversDir = shareHelper.resolveUriToFile(context, destCoversDirStr);
            destEpubsDir.mkdirs();
            destCoversDir.mkdirs();

            FolderKeyCache cache = FolderKeyCache.instance;
            // Imported books are always re-encrypted under the primary key, whatever folder they
            // came from.
            SecureBuffer masterKeyBuffer = cache.getPrimaryKey();
            if (masterKeyBuffer == null) {
                throw new Exception("Master key not initialized");
            }

            JSONObject manifestObj = new JSONObject(manifestJson);
            // Null when the manifest has no books array; then every book falls back to parsed
            // metadata and its file name.
            JSONArray manifestBooks = manifestObj.optJSONArray("books");

            WritableArray importedBooksArray = Arguments.createArray();
            Ref.ObjectRef zipFileRef = new Ref.ObjectRef();

            try {
                // A second SevenZFile is opened because the first pass already consumed the
                // entries; it is closed in the finally below.
                zipFileRef.element = new SevenZFile(tempArchive, rawPasswordBytes);
                try {
                    // The key bytes are only used inside this lambda. Checked exceptions are
                    // passed out through sneakyRethrow because the lambda cannot declare them.
                    masterKeyBuffer.use((keyBytes) -> {
                        try {
                            byte[] masterKeyBytes = (byte[]) keyBytes;
                            SevenZFile zip = (SevenZFile) zipFileRef.element;

                            SevenZArchiveEntry entry2;
                            while ((entry2 = zip.getNextEntry()) != null) {
                                String filenameInZip = entry2.getName();
                                // Only four book extensions are imported, compared
                                // case-insensitively; the manifest and any other entry are
                                // skipped.
                                if (!(filenameInZip.toLowerCase(java.util.Locale.ROOT).endsWith(".epub") ||
                                      filenameInZip.toLowerCase(java.util.Locale.ROOT).endsWith(".mobi") ||
                                      filenameInZip.toLowerCase(java.util.Locale.ROOT).endsWith(".azw") ||
                                      filenameInZip.toLowerCase(java.util.Locale.ROOT).endsWith(".azw3"))) {
                                    continue;
                                }

                                long importTimestamp = System.currentTimeMillis();
                                // The ID is "gem_imp_", the current milliseconds, an underscore
                                // and the first five characters of a random UUID. It names the
                                // temp file, the .dat file and the cover passed to the parser.
                                String bookIdStr = "gem_imp_" + importTimestamp + "_" + UUID.randomUUID().toString().substring(0, 5);
                                String originalFilename = filenameInZip;

                                String extension = "epub";
                                // The filter above guarantees a dot, so the extension is always
                                // taken from the name and lowercased, as "Novel.AZW3" gives
                                // "azw3".
                                int lastDot = originalFilename.lastIndexOf('.');
                                if (lastDot != -1) {
                                    extension = originalFilename.substring(lastDot + 1).toLowerCase(java.util.Locale.ROOT);
                                }

                                // Deleted in the finally below after each book, whether or not it
                                // imports.
                                File tempPlain = new File(context.getCacheDir(), "temp_plain_" + bookIdStr + "." + extension);

                                try {
                                    try (InputStream in = zip.getInputStream(entry2); FileOutputStream fosPlain = new FileOutputStream(tempPlain)) {
                                        ByteStreamsKt.copyTo(in, fosPlain, 8192);
                                    }

                                    ReadableMap metadata = null;
                                    try {
                                        DocumentReader parser = ReaderRegistry.INSTANCE.getReaderForExtension(extension);
                                        if (parser == null) {
                                            throw new Exception("Unsupported book format: parser is null for extension: " + extension);
                                        }
                                        metadata = parser.openFile(context, tempPlain, bookIdStr, destCoversDir.getAbsolutePath());
                                    } catch (Exception e) {
                                        // Without metadata the manifest entry or the file name is used
                                    }

                                    byte[] datIv = new byte[12];
                                    SecureRandomHolder.instance.getRandom().nextBytes(datIv);

                                    // Each book gets a fresh 12-byte IV and AES-GCM with a 128-bit
                                    // tag under the primary key, matching what decryptFile reads
                                    // back.
                                    AEADBlockCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
                                    cipher.init(true, new AEADParameters(new KeyParameter(masterKeyBytes), 128, datIv));

                                    File finalDatFile = new File(destEpubsDir, bookIdStr + ".dat");

                                    try (FileOutputStream datFos = new FileOutputStream(finalDatFile)) {
                                        // DAT v2 layout: version byte, IV, ciphertext
                                        datFos.write(2);
                                        datFos.write(datIv);

                                        try (FileInputStream plainFis = new FileInputStream(tempPlain)) {
                                            byte[] buf = new byte[65536];
                                            // Sized from getOutputSize for a full 64 KiB input, so
                                            // processBytes and the final doFinal, which appends
                                            // the tag, always fit.
                                            byte[] outBuf = new byte[cipher.getOutputSize(buf.length)];

                                            try {
                                                int n;
                                                while ((n = plainFis.read(buf)) > 0) {
                                                    int m = cipher.processBytes(buf, 0, n, outBuf, 0);
                                                    if (m > 0) {
                                                        datFos.write(outBuf, 0, m);
                                                    }
                                                }
                                                int m = cipher.doFinal(outBuf, 0);
                                                if (m > 0) {
                                                    datFos.write(outBuf, 0, m);
                                                }
                                            } finally {
                                                // Plaintext and ciphertext buffers are zeroed even
                                                // if encryption fails midway.
                                                Arrays.fill(buf, (byte) 0);
                                                Arrays.fill(outBuf, (byte) 0);
                                            }
                                        }
                                    }

                                    JSONObject filteredManifestObj = null;
                                    if (manifestBooks != null) {
                                        // The first manifest book whose filename equals the entry
                                        // name wins; later duplicates are ignored.
                                        for (int i = 0; i < manifestBooks.length(); i++) {
                                            JSONObject bk = manifestBooks.getJSONObject(i);
                                            if (bk.optString("filename").equals(filenameInZip)) {
                                                filteredManifestObj = bk;
                                                break;
                                            }
                                        }
                                    }

                                    WritableMap bookMap = Arguments.createMap();
                                    bookMap.putString("bookId", bookIdStr);
                                    bookMap.putString("filename", originalFilename);
                                    String title;
                                    // Once a manifest book matches, its values win, and optString
                                    // returns "" for a missing key. A matched book without a title
                                    // therefore gets an empty title instead of the parsed one.
                                    if (filteredManifestObj != null) {
                                        title = filteredManifestObj.optString("title");
                                    } else {
                                        String metadataTitle = metadata != null ? metadata.getString("title") : null;
                                        title = metadataTitle != null ? metadataTitle : originalFilename;
                                    }
                                    bookMap.putString("title", title);
                                    String author;
                                    if (filteredManifestObj != null) {
                                        author = filteredManifestObj.optString("author");
                                    } else {
                                        String metadataAuthor = metadata != null ? metadata.getString("author") : null;
                                        author = metadataAuthor != null ? metadataAuthor : "";
                                    }
                                    bookMap.putString("author", author);
                                    bookMap.putString("collection", filteredManifestObj != null ? filteredManifestObj.optString("collection") : "");
                                    // False unless a matched manifest book has favorite set to
                                    // true.
                                    bookMap.putBoolean("favorite", filteredManifestObj != null && filteredManifestObj.optBoolean("favorite"));
                                    String coverUri = metadata != null ? metadata.getString("coverUri") : null;
                                    bookMap.putString("coverUri", coverUri != null ? coverUri : "");
                                    // The returned URI points at the new encrypted .dat file, not
                                    // at the plaintext.
                                    bookMap.putString("uri", "file://" + finalDatFile.getAbsolutePath());
                                    importedBooksArray.pushMap(bookMap);

                                } finally {
                                    if (tempPlain.exists()) {
                                        tempPlain.delete();
                                    }
                                }
                            }
                            return Unit.INSTANCE;
                        } catch (Throwable t) {
                            throw sneakyRethrow(t);
                        }
                    });
                } finally {
                    ((SevenZFile) zipFileRef.element).close();
                }
            } finally {
                // The primary key buffer is closed after the loop, even when a book fails.
                masterKeyBuffer.close();
            }

            WritableMap successMap = Arguments.createMap();
            successMap.putBoolean("isPinLocked", false);
            successMap.putString("manifestJson", manifestJson);
            successMap.putArray("importedBooks", importedBooksArray);
            return successMap;

        } finally {
            if (fis != null) {
                fis.close();
            }
            // Key material is zeroed on every exit path, including the early isPinLocked return.
            if (kek != null) Arrays.fill(kek, (byte) 0);
            if (hexPassword != null) Arrays.fill(hexPassword, '\0');
            if (rawPasswordBytes != null) Arrays.fill(rawPasswordBytes, (byte) 0);
            if (envelope != null) Arrays.fill(envelope, (byte) 0);
            if (dek != null) Arrays.fill(dek, (byte) 0);
            if (tempArchive != null) {
                tempArchive.delete();
            }
            if (gemPath.startsWith("content://") && gemFile != null && gemFile.exists()) {
                gemFile.delete();
            }
        }
    }

    /**
     * Thrown only when the PIN tag does not match.
     */
    public static final class PinException extends Exception {
        public PinException(String message) {
            super(message);
        }
    }

    /**
     * A folder counts as locked when the key store holds a wrapped DEK for it; exportGem asks this
     * twice per book, once to choose the key and once for withKey.
     */
    private final boolean isFolderLocked(Context context, String folderId) {
        return FolderKeyStore.Companion.hasWrappedDek(context, folderId);
    }

    /**
     * Reads the DAT v2 layout written by openGem: one version byte, a 12-byte IV, then AES-GCM
     * ciphertext with a 128-bit tag. It writes the plaintext to plainFile. doFinal checks the tag
     * and throws when it does not match.
     */
    private final void decryptFile(File encryptedFile, File plainFile, SecureBuffer masterKeyBuffer) {
        try (FileInputStream fis = new FileInputStream(encryptedFile)) {
            // An empty file gives -1 here and then fails on the IV read below.
            int version = fis.read();
            byte[] iv = new byte[12];
            int bytesRead = fis.read(iv);
            if (bytesRead < 12) {
                throw new Exception("Corrupted file: IV is too short");
            }

            if (version == 2) {
                GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
                // The key bytes are only used to initialise the cipher inside the buffer's scope.
                masterKeyBuffer.use((keyBytes) -> {
                    cipher.init(false, new AEADParameters(new KeyParameter((byte[]) keyBytes), 128, iv));
                    return Unit.INSTANCE;
                });
                try (FileOutputStream fos = new FileOutputStream(plainFile)) {
                    byte[] buf = new byte[65536];
                    // 65552 is 65536 plus 16, room for a full buffer plus the tag bytes.
                    byte[] outBuf = new byte[65552];
                    try {
                        int n;
                        while ((n = fis.read(buf)) > 0) {
                            int m = cipher.processBytes(buf, 0, n, outBuf, 0);
                            if (m > 0) {
                                fos.write(outBuf, 0, m);
                            }
                        }
                        int m = cipher.doFinal(outBuf, 0);
                        if (m > 0) {
                            fos.write(outBuf, 0, m);
                        }
                    } finally {
                        Arrays.fill(buf, (byte) 0);
                        Arrays.fill(outBuf, (byte) 0);
                    }
                }
            } else {
                throw new Exception("Corrupted or legacy file format detected: missing DAT V2 magic");
            }
        } catch (Throwable t) {
            throw sneakyRethrow(t);
        }
    }

    /**
     * Skips exactly the given number of bytes or throws. For example, skipping 160 bytes of a
     * 100-byte file throws EOFException.
     */
    private final void skipFully(FileInputStream fis, long bytes) throws IOException {
        long remaining = bytes;
        while (remaining > 0) {
            // skip may return 0 without being at end of file, so a single-byte read tells a stall
            // apart from end of stream.
            long skipped = fis.skip(remaining);
            if (skipped <= 0) {
                if (fis.read() == -1) {
                    break;
                }
                remaining--;
            } else {
                remaining -= skipped;
            }
        }
        if (remaining > 0) {
            throw new EOFException("Unable to skip the required bytes");
        }
    }

    /**
     * Returns the 32-byte SHA-256 of everything after the first skipBytes bytes; it throws if the
     * file is shorter than skipBytes.
     */
    private final byte[] hashFile(File file, long skipBytes) throws IOException {
        SHA256Digest digest = new SHA256Digest();
        try (FileInputStream fis = new FileInputStream(file)) {
            skipFully(fis, skipBytes);
            byte[] buf = new byte[65536];
            int n;
            while ((n = fis.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
        }
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * Runs on exportGem's background thread. A failure is stored in errorRef instead of being
     * thrown, so the calling thread can rethrow it after joining.
     */
    private static void deriveKeyInto(Ref.ObjectRef kekRef, String upperCase, byte[] salt, int kdfCost, Ref.ObjectRef errorRef) {
        try {
            kekRef.element = CryptoUtils.INSTANCE.deriveArgon2Key(upperCase, salt, kdfCost, 1);
        } catch (Exception e) {
            errorRef.element = e;
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable through untouched; the declared return
        // value is never produced.
        throw (T) thrown;
    }
}
