package app.archive;

import app.crypto.FileEncryptor;
import app.crypto.FolderKeyCache;
import app.crypto.SecureBuffer;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.net.Uri;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ellenex.ellenex.DocumentReader;
import com.ellenex.ellenex.ReaderRegistry;
import com.ellenex.ellenex.SandboxPathResolver;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.SeekableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZMethodConfiguration;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import org.apache.commons.compress.utils.MultiReadOnlySeekableByteChannel;

/**
 * Archive import/export operations for ZIP and 7z formats.
 *
 * - extractBooks(): unified extraction for 7z, ZIP, split-ZIP (merge-then-extract)
 * - createZip(): ZIP packaging, AES-256 encrypted when a password is given
 * - create7z(): 7z packaging with uncompressed (COPY) entries
 *
 * Zip-bomb protections (size limit, ratio check, entry count guard) are applied
 * in every extraction loop.
 */
public final class ArchiveImporter {

    /**
     * Shared instance. The constructor is private, so callers reach every operation through
     * INSTANCE, and the class holds no fields that calls could share.
     */
    public static final ArchiveImporter INSTANCE = new ArchiveImporter();
    private ArchiveImporter() {}

    /** Thrown when a password-protected archive is given no password. */
    public static final class PasswordProtectedException extends Exception {
        /**
         * Raised by extractBooks when an encrypted ZIP gets a null or empty password, or when the
         * 7z reader reports that a password is required.
         */
        public PasswordProtectedException(String message) {
            super(message);
        }
    }

    /** Thrown when a password is supplied but does not decrypt the archive. */
    public static final class InvalidPasswordException extends Exception {
        /**
         * Raised when ZIP or 7z errors carry password, credentials or decrypt wording, or when
         * zip4j reports WRONG_PASSWORD, so the caller sees this type instead of the library
         * exception.
         */
        public InvalidPasswordException(String message) {
            super(message);
        }
    }

    /**
     * Create a 7z archive from a list of source URI/path strings.
     * Entries are written uncompressed; the password, if any, is passed to the 7z writer.
     *
     * @return archivePathStr on success.
     */
    public String create7z(Context context, final String archivePathStr,
                           ReadableArray sourcePaths, final String password) throws Exception {
        // The target and every source go through this one helper before any file is opened.
        SandboxPathResolver helper = SandboxPathResolver.INSTANCE;
        File targetArchive = helper.resolveUriToFile(context, archivePathStr);

        // Path traversal validation
        String internalCache = context.getCacheDir().getCanonicalPath();
        String internalFiles = context.getFilesDir().getCanonicalPath();
        // The external directories can be null when shared storage is unavailable. A null root is
        // skipped rather than matched.
        File extCacheDir = context.getExternalCacheDir();
        String externalCache = extCacheDir != null ? extCacheDir.getCanonicalPath() : null;
        File extFilesDir = context.getExternalFilesDir(null);
        String externalFiles = extFilesDir != null ? extFilesDir.getCanonicalPath() : null;
        String archivePath = targetArchive.getCanonicalPath();
        // The target passes if it equals an allowed root or lies under it. The trailing slash
        // matters: with a cache root of /data/x/cache, the path /data/x/cache/a.7z passes while
        // /data/x/cache2/a.7z fails.
        boolean legalTarget =
            archivePath.startsWith(internalCache + "/") || archivePath.equals(internalCache) ||
            archivePath.startsWith(internalFiles + "/") || archivePath.equals(internalFiles) ||
            (externalCache != null && (archivePath.startsWith(externalCache + "/") || archivePath.equals(externalCache))) ||
            (externalFiles != null && (archivePath.startsWith(externalFiles + "/") || archivePath.equals(externalFiles)));
        if (!legalTarget) throw new Exception("Unauthorized path traversal in archive creation destination");

        File parentDir = targetArchive.getParentFile();
        // Missing parent directories are created. The mkdirs result is not checked, so a failure
        // only shows up when the writer opens the file.
        if (parentDir != null && !parentDir.exists()) parentDir.mkdirs();

        // The password is copied to a char array so that this copy can be overwritten in finally.
        // A Java String cannot be cleared in place.
        char[] passwordChars = password != null ? password.toCharArray() : null;
        ArrayList<File> tempFiles = new ArrayList<>();
        try {
            // The char[] constructor turns on 7z encryption for the written data. Without a
            // password the archive is written unencrypted.
            SevenZOutputFile sevenZOut = passwordChars != null
                    ? new SevenZOutputFile(targetArchive, passwordChars)
                    : new SevenZOutputFile(targetArchive);
            try {
                // COPY stores each entry's bytes unchanged, so the archive is roughly the sum of
                // the input sizes plus headers.
                sevenZOut.setContentMethods(java.util.Collections.singletonList(
                        new SevenZMethodConfiguration(SevenZMethod.COPY)
                ));
                // Open streams and add entries
                for (int i = 0, n = sourcePaths.size(); i < n; i++) {
                    String path = sourcePaths.getString(i);
                    // Null entries and paths whose resolved file does not exist are skipped
                    // silently. If every path is skipped, finish still runs on an archive with no
                    // entries.
                    if (path == null) continue;
                    File source = helper.resolveUriToFile(context, path);
                    if (!source.exists()) continue;

                    // The file is recorded before its entry is written, so the finally block
                    // removes it even when copying fails.
                    if (path.startsWith("content://")) {
                        tempFiles.add(source);
                    }
                    // The entry takes only the file's name, with no directory part, and the
                    // attributes of the source file.
                    SevenZArchiveEntry entry = sevenZOut.createArchiveEntry(source, source.getName());
                    sevenZOut.putArchiveEntry(entry);
                    // Bytes are streamed in 4 KB chunks between putArchiveEntry and
                    // closeArchiveEntry. That pairing must complete before the next entry starts.
                    InputStream fis = new java.io.FileInputStream(source);
                    try {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = fis.read(buffer)) != -1) {
                            sevenZOut.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        fis.close();
                    }
                    sevenZOut.closeArchiveEntry();
                }
                // finish writes the archive headers. close follows in finally, so the file handle
                // is released even when an entry fails.
                sevenZOut.finish();
            } finally {
                sevenZOut.close();
            }
            return archivePathStr;
        } finally {
            // Runs after success or failure. The password chars are overwritten with NULs and the
            // temporary source files removed, and delete results are ignored.
            if (passwordChars != null) java.util.Arrays.fill(passwordChars, '\0');
            java.util.Iterator<File> tfIt = tempFiles.iterator();
            while (tfIt.hasNext()) {
                File tbDelete = tfIt.next();
                if (tbDelete.exists()) {
                    tbDelete.delete();
                }
            }
        }
    }

    /**
     * Create a ZIP archive from a list of source URI/path strings.
     * When password is non-null, AES-256 encryption is applied.
     *
     * @return archivePathStr on success.
     */
    public String createZip(Context context, final String archivePathStr,
                            ReadableArray sourcePaths, final String password) throws Exception {
        SandboxPathResolver helper = SandboxPathResolver.INSTANCE;
        File targetArchive = helper.resolveUriToFile(context, archivePathStr);

        // Path traversal validation
        String internalCache = context.getCacheDir().getCanonicalPath();
        String internalFiles = context.getFilesDir().getCanonicalPath();
        File extCacheDir = context.getExternalCacheDir();
        String externalCache = extCacheDir != null ? extCacheDir.getCanonicalPath() : null;
        File extFilesDir = context.getExternalFilesDir(null);
        String externalFiles = extFilesDir != null ? extFilesDir.getCanonicalPath() : null;
        String archivePath = targetArchive.getCanonicalPath();
        // Same sandbox rule as create7z. The canonical target must equal an allowed root, or sit
        // below it after a separating slash: the internal cache or files directory, or their
        // external counterparts when present.
        boolean legalTarget =
            archivePath.startsWith(internalCache + "/") || archivePath.equals(internalCache) ||
            archivePath.startsWith(internalFiles + "/") || archivePath.equals(internalFiles) ||
            (externalCache != null && (archivePath.startsWith(externalCache + "/") || archivePath.equals(externalCache))) ||
            (externalFiles != null && (archivePath.startsWith(externalFiles + "/") || archivePath.equals(externalFiles)));
        if (!legalTarget) throw new Exception("Unauthorized path traversal in zip creation destination");

        File parentDir = targetArchive.getParentFile();
        if (parentDir != null && !parentDir.exists()) parentDir.mkdirs();
        // An existing file is deleted first, so zip4j builds a fresh archive instead of adding
        // entries to the old one.
        if (targetArchive.exists()) targetArchive.delete();

        ArrayList<File> sources = new ArrayList<>();
        ArrayList<File> tempFiles = new ArrayList<>();
        // Sources are collected before the ZIP is opened, so an empty list can be rejected without
        // creating an archive file.
        for (int i = 0, n = sourcePaths.size(); i < n; i++) {
            String path = sourcePaths.getString(i);
            if (path == null) continue;
            File source = helper.resolveUriToFile(context, path);
            if (!source.exists()) continue;
            sources.add(source);
            if (path.startsWith("content://")) {
                tempFiles.add(source);
            }
        }
        // Thrown when every path was null or missing. tempFiles is then empty as well, because a
        // file is only recorded once it exists.
        if (sources.isEmpty()) throw new Exception("No files to package");

        // Char copy of the password, zeroed in the finally below after zip4j has finished with it.
        char[] passwordChars = password != null ? password.toCharArray() : null;
        try {
            // zip4j applies the password only to entries whose parameters ask for encryption,
            // which the block below sets for every entry when a password exists.
            ZipFile zipFile = passwordChars != null
                    ? new ZipFile(targetArchive, passwordChars)
                    : new ZipFile(targetArchive);
            try {
                ZipParameters params = new ZipParameters();
                // STORE writes entry data without compression in both the plain and the encrypted
                // case.
                params.setCompressionMethod(CompressionMethod.STORE);
                if (passwordChars != null) {
                    params.setEncryptFiles(true);
                    params.setEncryptionMethod(EncryptionMethod.AES);
                    params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                }
                // All files are added in one call with the same parameters, each at the archive
                // root under its file name.
                zipFile.addFiles(sources, params);
            } finally {
                // Close errors are swallowed so they cannot hide an exception thrown by addFiles.
                try { zipFile.close(); } catch (Exception ignored) {}
            }
        } finally {
            if (passwordChars != null) java.util.Arrays.fill(passwordChars, '\0');
            java.util.Iterator<File> tfIt = tempFiles.iterator();
            while (tfIt.hasNext()) {
                File tbDelete = tfIt.next();
                if (tbDelete.exists()) {
                    tbDelete.delete();
                }
            }
        }
        return archivePathStr;
    }

    /**
     * Extract eBooks from an archive (7z, ZIP, split-ZIP) into destDirStr.
     *
     * - 7z archives are walked entry-by-entry.
     * - Split-ZIP archives are merged into a temp file before extraction.
     * - Standard ZIP archives are opened directly.
     * - All paths inside archives are sanitised to the last path segment only,
     *   preventing zip-slip directory traversal.
     * - Zip-bomb protections: per-entry size limit (maxEntryBytesArg, default 200 MB),
     *   compression ratio guard (max 100:1), and a maximum of 50 book entries per
     *   archive, applied across all three extraction paths.
     * - Non-book entries are skipped silently, except .gempack-manifest.json entries
     *   in unencrypted ZIPs.
     * - Invalid passwords throw InvalidPasswordException.
     *
     * @param archiveUriStr     Source archive URI / path.
     * @param destDirStr        Destination directory URI / path.
     * @param maxEntryBytesArg  Optional size limit in bytes; <= 0 or null uses the 200 MB default.
     * @return WritableArray of result maps {bookId, filename, title, author, uri, coverUri}
     *         for 7z and encrypted ZIPs, or of file URI strings for unencrypted ZIPs.
     */
    public WritableArray extractBooks(Context context, final String archiveUriStr,
                                      final String destDirStr, final String password,
                                      Double maxEntryBytesArg) throws Exception {
        // A positive argument is truncated to whole bytes, so 5.9e6 becomes 5,900,000. Null, zero
        // or a negative value selects 200 × 1024 × 1024 = 209,715,200 bytes.
        final long MAX_ENTRY_BYTES = (maxEntryBytesArg != null && maxEntryBytesArg > 0)
                ? (long) maxEntryBytesArg.doubleValue()
                : 200L * 1024 * 1024; // default: 200 MB per entry
        // Counts book entries only. Directories, manifests and other files do not count toward
        // this cap.
        final int MAX_BOOKS = 50; // max book entries per archive
        SandboxPathResolver helper = SandboxPathResolver.INSTANCE;
        File localArchive = null;
        File mergedFile = null;
        File destDirFile
                = null;
        // Declared outside try so the finally block can zero them
        byte[] passwordBytesSevenZ = null;
        char[] passwordCharsZip = null;
        // Set only for split 7z input. It is closed and cleared in the 7z finally, and closed
        // again in the outer finally only if still set.
        SeekableByteChannel managedSplitChannel = null;

        try {
            localArchive = helper.resolveUriToFile(context, archiveUriStr);
            destDirFile = helper.resolveUriToFile(context, destDirStr);
            // The destination is created up front. Every extracted file must later resolve to a
            // canonical path inside it.
            if (!destDirFile.exists()) destDirFile.mkdirs();

            // The format is chosen from the archive's file name alone, lowercased with the ROOT
            // locale so matching does not depend on the device language.
            String normalizedPath = localArchive.getName().toLowerCase(Locale.ROOT);
            // Regex.matches must match the whole name. So book.7z.001 counts as split 7z, while
            // book.7z.001.tmp matches neither split form and is opened as a plain ZIP.
            boolean isSplitZip7z = new Regex(".*\\.7z\\.\\d{3}$").matches(normalizedPath);
            boolean isSplitZip = new Regex(".*\\.zip\\.\\d{3}$").matches(normalizedPath);
            // Split 7z names also take the 7z branch. Split ZIP names are handled inside the ZIP
            // branch.
            boolean is7z = normalizedPath.endsWith(".7z") || isSplitZip7z;

            WritableArray result = Arguments.createArray();

            if (is7z) {
                // --- 7z archive ---
                {
                    // Kotlin Ref holders let the cover lambda below read the current archive and
                    // entry, since a Java lambda can only capture effectively final locals and the
                    // entry changes each iteration.
                    Ref.ObjectRef archiveRef = new Ref.ObjectRef();
                    Ref.ObjectRef currentEntryRef = new Ref.ObjectRef();
                    try {
                        byte[] passwordBytesSevenZLocal = null;
                        String password7z = password;
                        if (password7z != null) {
                            // The byte[] password constructor of SevenZFile expects UTF-16LE
                            // bytes, two per char, so the password ab becomes four bytes.
                            passwordBytesSevenZLocal = password7z.getBytes(kotlin.text.Charsets.UTF_16LE);
                        }
                        // A single .7z file is opened directly. Split input is first joined into
                        // one channel.
                        if (!isSplitZip7z) {
                            if (passwordBytesSevenZLocal != null) {
                                archiveRef.element = new SevenZFile(localArchive, passwordBytesSevenZLocal);
                            } else {
                                archiveRef.element = new SevenZFile(localArchive);
                            }
                        } else {
                            File parent7z = localArchive.getParentFile();
                            // For book.7z.001 the base name is book.7z. A name with no dot is kept
                            // whole.
                            String base7zName = StringsKt
                                    .substringBeforeLast(localArchive.getName(), ".", localArchive.getName());
                            File[] parts7z;
                            List<File> sorted7zParts;
                            // Lists siblings whose names start with the base and continue with a
                            // dot and exactly three digits, then sorts them by name. A missing
                            // parent or a failed listing becomes an empty list.
                            if (parent7z == null
                                    || (parts7z = parent7z.listFiles((dir, name) ->
                                            isSevenZipSplitPart(base7zName, dir, name))) == null
                                    || (sorted7zParts = ArraysKt.sortedWith(parts7z, new SevenZipPartNameComparator())) == null) {
                                sorted7zParts = CollectionsKt.emptyList();
                            }
                            // No matching volumes means nothing can be opened, so the import stops
                            // naming the base it searched for.
                            if (sorted7zParts.isEmpty()) {
                                throw new Exception("No split parts found for archive base name: " + base7zName);
                            }
                            File[] splitParts7Z = sorted7zParts.toArray(new File[0]);
                            // The sorted parts are presented as one seekable channel, so the
                            // reader sees volumes .001, .002 and onward as one continuous archive.
                            managedSplitChannel = MultiReadOnlySeekableByteChannel
                                    .forFiles(Arrays.copyOf(splitParts7Z, splitParts7Z.length));
                            if (passwordBytesSevenZLocal != null) {
                                archiveRef.element = new SevenZFile(managedSplitChannel, passwordBytesSevenZLocal);
                            } else {
                                archiveRef.element = new SevenZFile(managedSplitChannel);
                            }
                        }
                        // Keep a reference so the password bytes are zeroed at the end
                        passwordBytesSevenZ = passwordBytesSevenZLocal;
                        // The primary key is fetched once for the whole 7z walk. The finally below
                        // closes it after the last entry or on failure.
                        SecureBuffer primaryKey = FolderKeyCache.instance.getPrimaryKey();
                        if (primaryKey == null) throw new Exception("Master key not initialized");
                        try {
                            currentEntryRef.element = ((SevenZFile) archiveRef.element).getNextEntry();
                            int entryCount = 0;
                            int bookCount = 0; // zip-bomb: count book entries
                            while (currentEntryRef.element != null) {
                                // Entry count guard
                                   entryCount++;
                                   // Every entry counts here, directories and non-books included,
                                   // so the 10,001st entry aborts the import.
                                   if (entryCount > 10000) throw new Exception("Too many entries in 7z archive (max 10000)");
                                File safeDest = null;
                                String rawName = ((SevenZArchiveEntry) currentEntryRef.element).getName();
                                String extension = rawName.toLowerCase(Locale.ROOT);
                                // Books are recognised by extension only: .epub, .mobi, .azw or
                                // .azw3, compared on the lowercased name.
                                boolean isBook = extension.endsWith(".epub")
                                        || extension.endsWith(".mobi")
                                        || extension.endsWith(".azw")
                                        || extension.endsWith(".azw3");
                                // Directories and non-book entries skip all checks and are neither
                                // extracted nor reported.
                                if (!((SevenZArchiveEntry) currentEntryRef.element).isDirectory() && isBook) {
                                    // Zip-bomb guard: per-entry size limit
                                    if (((SevenZArchiveEntry) currentEntryRef.element).getSize() > MAX_ENTRY_BYTES) {
                                        throw new Exception("7z entry exceeds maximum size limit (" + MAX_ENTRY_BYTES + " bytes)");
                                    }
                                    // Zip-bomb guard: ratio against the whole archive size (max 100:1)
                                    long compressedSize7z = localArchive.length();
                                    if (compressedSize7z > 0 && ((SevenZArchiveEntry) currentEntryRef.element).getSize() / compressedSize7z > 100) {
                                        throw new Exception("7z bomb detected: entry ratio exceeds 100:1");
                                    }
                                    // Zip-bomb guard: max book entries per archive
                                    bookCount++;
                                    if (bookCount > MAX_BOOKS) throw new Exception("Archive contains too many books (max " + MAX_BOOKS + ")");
                                    // Book ids take the form 7z_sec_, then epoch millis, then the
                                    // first five UUID characters. Books written in the same
                                    // millisecond therefore differ by five random hex characters.
                                    String secureBookId = "7z_sec_" + System.currentTimeMillis() + "_" + StringsKt
                                            .take(UUID.randomUUID().toString(), 5);
                                    // The entry's own name is never used for the stored file. The
                                    // book lands in destDir under the generated id with a .dat
                                    // suffix.
                                    File targetFile = new File(destDirFile, secureBookId + ".dat");
                                    String safeFilePath = targetFile.getCanonicalPath();
                                    String safeDirPath = destDirFile.getCanonicalPath();
                                    // The canonical file path must start with the canonical
                                    // directory plus a slash. Otherwise a SecurityException stops
                                    // the import.
                                    if (!StringsKt.startsWith(safeFilePath, safeDirPath + "/", false)) {
                                        throw new SecurityException("Directory Traversal Attempt Blocked!");
                                    }
                                    // Encrypt the entry into the destination file
                                    FileEncryptor.instance.encryptStream(
                                        context,
                                        // Stream the entry directly
                                        ((SevenZFile) archiveRef.element).getInputStream((SevenZArchiveEntry) currentEntryRef.element),
                                        primaryKey,
                                        targetFile,
                                        Long.valueOf(MAX_ENTRY_BYTES)
                                    );
                                    // The file URI placed in the result points at this encrypted
                                    // file.
                                    safeDest = targetFile;
                                    File coversDir = new File(destDirFile, "covers");
                                    String rawEntryName7z = ((SevenZArchiveEntry) currentEntryRef.element).getName();
                                    // The extension selects the reader. A name with no dot falls
                                    // back to epub.
                                    String coverExt7z = StringsKt.substringAfterLast(rawEntryName7z, ".", "epub").toLowerCase(Locale.ROOT);
                                    DocumentReader coverReader7z = ReaderRegistry.INSTANCE.getReaderForExtension(coverExt7z);
                                    if (coverReader7z == null) throw new Exception("Unsupported book type in 7z entry: " + ((SevenZArchiveEntry) currentEntryRef.element).getName());
                                    // The reader gets a supplier instead of an open stream, so it
                                    // can open the entry itself. It must run before getNextEntry
                                    // moves the shared entry reference.
                                    ReadableMap coverResult7z = coverReader7z.openContent(context,
                                        () -> openEntryStream(archiveRef, currentEntryRef),
                                        secureBookId, coversDir.getAbsolutePath());
                                    // Each map carries the generated id, the entry's base file
                                    // name, the title, author and cover URI from the reader, and
                                    // the encrypted file's URI.
                                    WritableMap map = Arguments.createMap();
                                    map.putString("bookId", secureBookId);
                                    map.putString("filename", new File(((SevenZArchiveEntry) currentEntryRef.element).getName()).getName());
                                    map.putString("title", coverResult7z.getString("title"));
                                    map.putString("author", coverResult7z.getString("author"));
                                    map.putString("coverUri", coverResult7z.getString("coverUri"));
                                    map.putString("uri", Uri.fromFile(safeDest).toString());
                                    result.pushMap(map);
                                }
                                // Advancing only after all uses of the current entry keeps the
                                // encryptor, the lambda and the result map on the same entry.
                                currentEntryRef.element = ((SevenZFile) archiveRef.element).getNextEntry();
                            }
                            // Returning inside the try still runs the key close and the archive
                            // close in the finally blocks.
                            return result;
                        } finally {
                            primaryKey.close();
                        }
                    } catch (PasswordRequiredException e) {
                        // Password-protected 7z
                        throw new PasswordProtectedException("7z archive is password protected");
                    } catch (Exception e) {
                        // Errors are mapped by message text, ignoring case. A message with
                        // "without a password" means a password is needed, and any other mention
                        // of password or decrypt means the given one was rejected. Everything else
                        // is rethrown unchanged, including the size and count limit errors.
                        String errorMsg = e.getMessage() != null ? e.getMessage() : "";
                        if (e instanceof PasswordRequiredException
                                || StringsKt.contains(errorMsg, "without a password", true)) {
                            // Typed exception for password-protected archives
                            throw new PasswordProtectedException("7z archive is password protected");
                        }
                        if (StringsKt.contains(errorMsg, "password", true) || StringsKt.contains(errorMsg, "decrypt", true)) {
                            throw new InvalidPasswordException("Invalid password for 7z archive");
                        }
                        throw e;
                    } finally {
                        // Closes the archive, then closes and clears the split channel, so the
                        // outer finally finds nothing left to close after this branch.
                        if (archiveRef.element != null) {
                            ((SevenZFile) archiveRef.element).close();
                            archiveRef.element = null;
                        }
                        if (managedSplitChannel != null) {
                            managedSplitChannel.close();
                            managedSplitChannel = null;
                        }
                    }
                }
            } else {
                // --- ZIP or split-ZIP archive ---
                {
                    if (isSplitZip) {
                        File zipParent = localArchive.getParentFile();
                        // For book.zip.001 the base is book.zip. Parts book.zip.001, book.zip.002
                        // and onward are listed and sorted by name.
                        String baseZipName = StringsKt
                                .substringBeforeLast(localArchive.getName(), ".", localArchive.getName());
                        File[] zipParts;
                        List<File> sortedZipParts;
                        if (zipParent == null
                                || (zipParts = zipParent.listFiles((dir, name) ->
                                        isZipSplitPart(baseZipName, dir, name))) == null
                                || (sortedZipParts = ArraysKt.sortedWith(zipParts, new ZipPartNameComparator())) == null) {
                            sortedZipParts = CollectionsKt.emptyList();
                        }
                        // Without volumes there is nothing to merge, so the import stops before
                        // any temp file is created.
                        if (sortedZipParts.isEmpty()) {
                            throw new Exception("No split parts found for archive base name: " + baseZipName);
                        }
                        // Parts are concatenated in name order into a temp file beside them. The
                        // outer finally deletes it because it differs from localArchive.
                        mergedFile = new File(zipParent, "merged_temp_" + System.currentTimeMillis() + ".zip");
                        FileOutputStream mcOut = new FileOutputStream(mergedFile);
                        try {
                            Iterator<File> partIt = sortedZipParts.iterator();
                            while (partIt.hasNext()) {
                                File part = partIt.next();
                                FileInputStream mcIn = new FileInputStream(part);
                                try {
                                    // Each part is copied whole through an 8 KB buffer and closed
                                    // before the next one opens.
                                    kotlin.io.ByteStreamsKt.copyTo(mcIn, mcOut, 8192);
                                } finally {
                                    mcIn.close();
                                }
                            }
                        } finally {
                            mcOut.close();
                        }
                    } else {
                        // Plain ZIPs are read in place. Because mergedFile then equals
                        // localArchive, the outer finally does not delete the file through this
                        // reference.
                        mergedFile = localArchive;
                    }

                    // Zip-bomb guards are applied per entry below
                    {
                        // One ZipFile serves the encryption test, the header walk and the entry
                        // reads in both branches. The outer finally closes it again and ignores
                        // errors.
                        ZipFile zipFile = new ZipFile(mergedFile);
                        try {
                            // The branch is chosen once for the whole archive. A password given
                            // for an unencrypted archive is simply unused.
                            if (zipFile.isEncrypted()) {
                                // Password protected
                                if (password != null && password.length() != 0) {
                                    List<FileHeader> headers = zipFile.getFileHeaders();
                                    Intrinsics.checkNotNull(headers);
                                    boolean hasNonEmpty = headers != null && !headers.isEmpty();
                                    // Check for insecure ZipCrypto, fail-fast
                                    if (hasNonEmpty) {
                                        Iterator<FileHeader> chkIt = headers.iterator();
                                        while (chkIt.hasNext()) {
                                            FileHeader h = chkIt.next();
                                            if (h.isEncrypted() && h.getEncryptionMethod() == EncryptionMethod.ZIP_STANDARD) {
                                                throw new SecurityException("Insecure ZipCrypto algorithm rejected. Use AES-256.");
                                            }
                                        }
                                    }
                                    // The char copy is held in the method-scope variable, so the
                                    // outer finally can still zero it if an exception escapes
                                    // first.
                                    passwordCharsZip = password.toCharArray();
                                    char[] tempPassword = passwordCharsZip;
                                    zipFile.setPassword(tempPassword);
                                    try {
                                        List<FileHeader> entriesToProcess
                                                = zipFile.getFileHeaders();
                                        // Unlike the 7z walk, the count covers all headers at
                                        // once, before any entry is read. 10,001 headers abort the
                                        // import.
                                        if (entriesToProcess.size() > 10000) {
                                            throw new Exception("Too many entries in ZIP archive (max 10000)");
                                        }
                                        // Per-entry size/ratio check + book count guard
                                        int zipBookCount = 0;
                                        java.util.Iterator<FileHeader> zipEntryIt = entriesToProcess
                                                .iterator();
                                        while (zipEntryIt.hasNext()) {
                                            FileHeader ze = zipEntryIt.next();
                                            String zeLow = ze.getFileName().toLowerCase(Locale.ROOT);
                                            boolean isEpub = StringsKt.endsWith(zeLow, ".epub", false);
                                            boolean isMobi = StringsKt.endsWith(zeLow, ".mobi", false);
                                            boolean isAzw = isMobi || StringsKt.endsWith(zeLow, ".azw", false) || StringsKt.endsWith(zeLow, ".azw3", false);
                                            // isAzw already includes .mobi, so this keeps .epub,
                                            // .mobi, .azw and .azw3 files and skips directories
                                            // and everything else.
                                            if (ze.isDirectory() || (!isEpub && !isAzw)) continue;
                                            // Sizes come from the archive headers. A compressed
                                            // size of zero skips the ratio test. Otherwise
                                            // 2,000,000 over 10,000 gives 200 and throws, and the
                                            // integer quotient drops any fraction.
                                            if (ze.getUncompressedSize() > MAX_ENTRY_BYTES) {
                                                throw new Exception("ZIP entry exceeds maximum size limit (" + MAX_ENTRY_BYTES + " bytes)");
                                            }
                                            if (ze.getCompressedSize() > 0 && ze.getUncompressedSize() / ze.getCompressedSize() > 100) {
                                                throw new Exception("Zip bomb detected: entry ratio exceeds 100:1");
                                            }
                                            // Max book entries per archive
                                            zipBookCount++;
                                            if (zipBookCount > MAX_BOOKS) throw new Exception("Archive contains too many books (max " + MAX_BOOKS + ")");
                                            String secureBookId = "zip_sec_" + System.currentTimeMillis() + "_" + StringsKt
                                                .take(UUID.randomUUID().toString(), 5);
                                            // Same naming and canonical containment rule as the 7z
                                            // walk, with a zip_sec_ prefix.
                                            File targetFile = new File(destDirFile, secureBookId + ".dat");
                                            String safeFilePath = targetFile.getCanonicalPath();
                                            String safeDirPath = destDirFile.getCanonicalPath();
                                            if (!StringsKt.startsWith(safeFilePath, safeDirPath + "/", false)) {
                                                throw new SecurityException("Directory Traversal Attempt Blocked!");
                                            }
                                            // Encrypt the entry into the destination file
                                            SecureBuffer primaryKey = FolderKeyCache.instance.getPrimaryKey();
                                            if (primaryKey == null) throw new Exception("Master key not initialized");
                                            try {
                                                // The entry is read through the same ZipFile, which
                                                // now carries the password, and written encrypted to
                                                // the .dat file with the size cap passed along.
                                                FileEncryptor.instance.encryptZipEntry(
                                                    context, zipFile, ze, primaryKey,
                                                    targetFile, MAX_ENTRY_BYTES
                                                );
                                            } finally {
                                                primaryKey.close();
                                            }
                                            File coversDir = new File(destDirFile, "covers");
                                            String rawEntryName = ze.getFileName();
                                            String ext = StringsKt.substringAfterLast(rawEntryName, ".", "epub").toLowerCase(Locale.ROOT);
                                            DocumentReader reader = ReaderRegistry.INSTANCE.getReaderForExtension(ext);
                                            if (reader == null) throw new Exception("Unsupported book type in ZIP entry: " + ze.getFileName());
                                            // The reader takes the ZipFile and the header directly
                                            // to obtain title, author and cover, storing covers
                                            // under coversDir for this book id.
                                            ReadableMap coverResult = reader.openWithMetadata(context,
                                                zipFile, ze, secureBookId,
                                                coversDir.getAbsolutePath());
                                            WritableMap map = Arguments.createMap();
                                            map.putString("bookId", secureBookId);
                                            map.putString("filename", new File(ze.getFileName()).getName());
                                            map.putString("title", coverResult.getString("title"));
                                            map.putString("author", coverResult.getString("author"));
                                            map.putString("coverUri", coverResult.getString("coverUri"));
                                            map.putString("uri", Uri.fromFile(targetFile).toString());
                                            result.pushMap(map);
                                        }
                                    } catch (ZipException e3) {
                                        // A zip4j error counts as a bad password when its message
                                        // contains password or credentials (case-sensitive) or its
                                        // type is WRONG_PASSWORD. Other ZipExceptions and all
                                        // non-ZIP exceptions pass through.
                                        String errMsg = e3.getMessage() != null ? e3.getMessage() : "";
                                        if (StringsKt.contains(errMsg, "password", false)
                                                || StringsKt.contains(errMsg, "credentials", false)
                                                || e3.getType() == ZipException.Type.WRONG_PASSWORD) {
                                            throw new InvalidPasswordException("Invalid password for ZIP archive");
                                        }
                                        throw e3;
                                    } finally {
                                        // The archive is closed here and again in the outer
                                        // finally, where errors are swallowed. Nulling the array
                                        // afterwards lets the method-scope cleanup skip it.
                                        zipFile.close();
                                        // Zero the password once the entries are processed
                                        java.util.Arrays.fill(passwordCharsZip, '\0');
                                        passwordCharsZip = null;
                                    }
                                    return result;
                                } else {
                                    throw new PasswordProtectedException("ZIP archive is password protected");
                                }
                            } else {
                                // Not password protected
                                try {
                                // Same 10,000-header cap as the encrypted path.
                                List<FileHeader> entries = zipFile.getFileHeaders();
                                        if (entries.size() > 10000) {
                                            throw new Exception("Too many entries in ZIP archive (max 10000)");
                                        }
                                // Per-entry size/ratio check + book count guard
                                int idxZb = 0;
                                java.util.Iterator<FileHeader> entryIt = entries.iterator();
                                while (entryIt.hasNext()) {
                                    FileHeader entry = entryIt.next();
                                    String nLow = entry.getFileName().toLowerCase(Locale.ROOT);
                                    boolean isEp = StringsKt.endsWith(nLow, ".epub", false);
                                    boolean isMb = StringsKt.endsWith(nLow, ".mobi", false);
                                    boolean isAz = isMb || StringsKt.endsWith(nLow, ".azw", false) || StringsKt.endsWith(nLow, ".azw3", false);
                                    // Pack manifest files are extracted alongside books here, but
                                    // they do not count toward MAX_BOOKS.
                                    boolean isPk = StringsKt.endsWith(nLow, ".gempack-manifest.json", false);
                                    // Directories and any other file types are skipped before the
                                    // size checks, so only books and manifests are written out.
                                    if (entry.isDirectory() || (!isEp && !isAz && !isPk)) continue;
                                    if (entry.getUncompressedSize() > MAX_ENTRY_BYTES) {
                                        throw new Exception("ZIP entry exceeds maximum size limit (" + MAX_ENTRY_BYTES + " bytes)");
                                    }
                                    // Same ratio rule as the encrypted path: a zero compressed
                                    // size skips it, and the quotient is truncated.
                                    if (entry.getCompressedSize() > 0 && entry.getUncompressedSize() / entry.getCompressedSize() > 100) {
                                        throw new Exception("Zip bomb detected: entry ratio exceeds 100:1");
                                    }
                                    // Max book entries per archive
                                    if (isEp || isAz) {
                                        idxZb++;
                                        if (idxZb > MAX_BOOKS) throw new Exception("Archive contains too many books (max " + MAX_BOOKS + ")");
                                    }
                                    // Path traversal check
                                    String fileName = new File(entry.getFileName()).getName();
                                    SandboxPathResolver helperZip = SandboxPathResolver.INSTANCE;
                                    // Unique destination name in the target directory
                                    File zipCanonicalFile = helperZip.uniqueFile(destDirFile, fileName);
                                    String zipCanonicalFilePath = zipCanonicalFile.getCanonicalPath();
                                    String zipDestDirPath = destDirFile.getCanonicalPath();
                                    // The name returned by uniqueFile still has to resolve
                                    // canonically under destDir plus a slash before anything is
                                    // written.
                                    if (!StringsKt.startsWith(zipCanonicalFilePath,
                                            zipDestDirPath + "/", false)) {
                                        throw new SecurityException("Directory Traversal Attempt Blocked!");
                                    }
                                    // Copy the entry's bytes with a running size limit
                                    ZipInputStream zipInput = zipFile.getInputStream(entry);
                                    try {
                                        java.io.FileOutputStream zipOut = new java.io.FileOutputStream(zipCanonicalFile);
                                        try {
                                            byte[] buf = new byte[4096];
                                            int read;
                                            // The running total counts bytes actually read, so an
                                            // entry whose header understates its size still stops
                                            // once MAX_ENTRY_BYTES is passed.
                                            long total = 0;
                                            while ((read = zipInput.read(buf)) != -1) {
                                                total += read;
                                                if (total > MAX_ENTRY_BYTES)
                                                    throw new SecurityException("ZIP entry exceeds maximum size limit (" + MAX_ENTRY_BYTES + " bytes)");
                                                zipOut.write(buf, 0, read);
                                            }
                                        } finally {
                                            zipOut.close();
                                        }
                                    } finally {
                                        zipInput.close();
                                    }
                                    // Unencrypted imports return plain file URI strings rather
                                    // than maps, so callers must handle both result shapes.
                                    result.pushString(Uri.fromFile(zipCanonicalFile).toString());
                                }
                                } catch (ZipException e3) {
                                    // Same message and type mapping as the encrypted ZIP path.
                                    String errMsg = e3.getMessage() != null ? e3.getMessage() : "";
                                    if (StringsKt.contains(errMsg, "password", false)
                                            || StringsKt.contains(errMsg, "credentials", false)
                                            || e3.getType() == ZipException.Type.WRONG_PASSWORD) {
                                        throw new InvalidPasswordException("Invalid password for ZIP archive");
                                    }
                                    throw e3;
                                }
                            }

                            // ZIP success
                            return result;
                        } finally {
                            // Close failures are ignored so they cannot replace an earlier
                            // exception or a successful return.
                            try { zipFile.close(); } catch (Exception ignored) {}
                        }
                    }
                }
            }
        } finally {
            if (StringsKt.startsWith(archiveUriStr, "content://", false) && localArchive != null && localArchive.exists()) {
                localArchive.delete();
            }
            // Only a merged temp file is deleted here, never the source archive itself
            if (mergedFile != null && mergedFile != localArchive && mergedFile.exists()) {
                mergedFile.delete();
            }
            // Zero password bytes
            if (passwordBytesSevenZ != null) java.util.Arrays.fill(passwordBytesSevenZ, (byte) 0);
            if (passwordCharsZip != null) {
                java.util.Arrays.fill(passwordCharsZip, '\0'); // safety net
            }
            // Reached with a live channel only if the 7z finally did not already close and clear
            // it.
            if (managedSplitChannel != null) {
                managedSplitChannel.close();
                managedSplitChannel = null;
            }
        }
    }

    // --- Private helpers ---

    /** Match split-7z volume parts like book.7z.001. */
    private static boolean isSevenZipSplitPart(final String baseName, final File dir, final String name) {
            // Throws on a null name. The base is matched case-sensitively while the suffix is
            // taken from the lowercased text, so for base book.7z, book.7z.003 leaves .003 and
            // matches, while book.7z.3 and book.7z.0001 do not.
            Intrinsics.checkNotNull(name);
            if (!StringsKt.startsWith(name, baseName, false)) {
                return false;
            }
            String suffix = StringsKt.removePrefix(
                    name.toLowerCase(Locale.ROOT),
                    baseName.toLowerCase(Locale.ROOT)
            );
            return new Regex("\\.\\d{3}").matches(suffix);
        }

    /** Match split-ZIP volume parts like book.zip.001. */
    private static boolean isZipSplitPart(final String baseName, final File dir, final String name) {
            // Same rule for ZIP volumes: base book.zip accepts book.zip.001 but not book.zip
            // itself or book.zip.01.
            Intrinsics.checkNotNull(name);
            if (!StringsKt.startsWith(name, baseName, false)) {
                return false;
            }
            String suffix = StringsKt.removePrefix(
                    name.toLowerCase(Locale.ROOT),
                    baseName.toLowerCase(Locale.ROOT)
            );
            return new Regex("\\.\\d{3}").matches(suffix);
        }

    /** Open an InputStream for the current 7z entry in the archive. */
    private static InputStream openEntryStream(Ref.ObjectRef archRef, Ref.ObjectRef entryRef) {
            try {
            // Opens a stream for the entry the shared reference points at. IOException is wrapped
            // in UncheckedIOException, so this method declares no checked exceptions.
            InputStream inputStream = ((SevenZFile) archRef.element).getInputStream(
                    (SevenZArchiveEntry) entryRef.element);
            Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
            return inputStream;
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
}
