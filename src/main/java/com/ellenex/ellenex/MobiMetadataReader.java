/*
 * Extracts title, author and cover image from MOBI ebooks that arrive as a local file, a zip entry
 * or an arbitrary stream supplier. Every path ends in parseMobiBytes, which reads the Palm
 * database record table, validates record 0's MOBI header and walks its EXTH records. The cover
 * record's bytes are written to coversDir as bookId.jpg or bookId.png. Input is capped at
 * 209715200 bytes (200 × 1024 × 1024), both by file length and by a running count while streaming.
 * probeMobiUri is a separate cheap check for the BOOKMOBI signature that reads only 8 bytes of the
 * file.
 */
package com.ellenex.ellenex;

import net.lingala.zip4j.ZipFile;

import net.lingala.zip4j.io.inputstream.ZipInputStream;

import net.lingala.zip4j.model.FileHeader;

import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import android.content.Context;

import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.Charset;

public final class MobiMetadataReader implements DocumentReader {
    public static final MobiMetadataReader INSTANCE = new MobiMetadataReader();
    /**
     * Static, mutable source of every result map that parseMobiBytes creates.
     */
    private static WritableMapProvider mapFactory = EmptyMapProvider.INSTANCE;

    
    private MobiMetadataReader() {
    }

    /**
     * Converts the checked IOException into an unchecked one so the call fits inside the
     * no-argument supplier lambda used by openWithMetadata.
     */
    private static final InputStream openEntryStream(ZipFile archiveFile, FileHeader archiveEntry) {
        try {
        ZipInputStream inputStream = archiveFile.getInputStream(archiveEntry);
        Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
        return inputStream;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Out-of-range fields read as 0 instead of throwing. Example: bytes 00 00 00 E8 give 232.
     */
    private final int readBigEndianInt(byte[] bytes, int offset) {

        if (offset + 4 > bytes.length) {
            return 0;
        }
        int high = ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16);
        int upper = high | ((bytes[offset + 2] & 0xff) << 8);
        return upper | (bytes[offset + 3] & 0xff);
    }

    @Override 
    public WritableMap openFile(Context context, File localFile, String bookId, String coversDir) throws Exception {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(localFile, "localFile");
        Intrinsics.checkNotNullParameter(bookId, "bookId");
        Intrinsics.checkNotNullParameter(coversDir, "coversDir");
        return INSTANCE.parseMobiFile(context, localFile, bookId, coversDir);
    }

    @Override 
    public WritableMap openWithMetadata(Context context, ZipFile zipFile, FileHeader entry, String bookId, String coversDir) throws Exception {

        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(zipFile, "zipFile");
        Intrinsics.checkNotNullParameter(entry, "entry");
        Intrinsics.checkNotNullParameter(bookId, "bookId");
        Intrinsics.checkNotNullParameter(coversDir, "coversDir");
        // The entry stream is opened lazily, only when readStreamAndParse invokes the supplier,
        // and is closed there.
        return INSTANCE.openContent(context, () -> openEntryStream(zipFile, entry), bookId, coversDir);
    }

    @Override 
    public boolean fileExists(Context context, String uriStr) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uriStr, "uriStr");
        return probeMobiUri(context, uriStr);
    }

    @Override 
    public WritableMap openContent(Context context, Function0 streamSupplier, String bookId, String coversDir) throws Exception {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(streamSupplier, "streamSupplier");
        Intrinsics.checkNotNullParameter(bookId, "bookId");
        Intrinsics.checkNotNullParameter(coversDir, "coversDir");
        // A null limit makes readStreamAndParse use the 200 MB default.
        return INSTANCE.readStreamAndParse(context, streamSupplier, bookId, coversDir, null);
    }

    public final WritableMap parseMobiBytes(Context context, byte[] mobiBytes, String bookId, String coversDir) throws Exception {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(mobiBytes, "mobiBytes");
        Intrinsics.checkNotNullParameter(bookId, "bookId");
        Intrinsics.checkNotNullParameter(coversDir, "coversDir");
        WritableMap result = mapFactory.createMap();

        // Bytes 76 and 77 must exist to read the record count, so shorter input is rejected before
        // any parsing.
        if (mobiBytes.length < 78) {
            throw new Exception("Invalid MOBI file structure");
        }

        // Palm database header: record count at offset 76, 8-byte record entries from offset 78
        int recordCount = ((mobiBytes[76] & 0xff) << 8) | (mobiBytes[77] & 0xff);
        long[] recordOffsets = new long[recordCount];
        int index = 0;
        // Entry i starts at 78 + 8i, for example entry 2 at 94, and its first 4 bytes hold the
        // offset. If the table is truncated, the loop stops and the remaining offsets stay 0.
        while (index < recordCount) {
            int entryOffset = (index * 8) + 78;
            if (entryOffset + 4 > mobiBytes.length) {
                break;
            }
            long offset = ((mobiBytes[entryOffset] & 0xffL) << 24) | ((mobiBytes[entryOffset + 1] & 0xffL) << 16) | ((mobiBytes[entryOffset + 2] & 0xffL) << 8) | (mobiBytes[entryOffset + 3] & 0xffL);
            recordOffsets[index] = offset;
            index++;
        }

        if (recordCount == 0 || recordOffsets[0] >= mobiBytes.length) {
            throw new Exception("Invalid MOBI records");
        }
        int record0Start = (int) recordOffsets[0];
        // Record 0 ends where record 1 begins, or at the end of the file when it is the only
        // record.
        int record0End = recordCount > 1 ? (int) recordOffsets[1] : mobiBytes.length;
        if (record0Start + 16 > mobiBytes.length || record0End > mobiBytes.length || record0End <= record0Start) {
            throw new Exception("Corrupted record 0");
        }

        byte[] bytes = ArraysKt.copyOfRange(mobiBytes, record0Start, record0End);
        // 132 bytes are needed because the EXTH flags field at offset 128 is the last fixed field
        // read.
        if (bytes.length < 132) {
            throw new Exception("Record 0 too small for MOBI header fields (need ≥ 132 bytes, got " + bytes.length + ")");
        }
        if (!Intrinsics.areEqual(new String(bytes, 16, 4, Charsets.US_ASCII), "MOBI")) {
            throw new Exception("Invalid MOBI magic header");
        }

        // headerLength is measured from the MOBI magic at offset 16, so the EXTH block starts at
        // headerLength + 16. Example: with 232, the EXTH magic is at 248, its record count at 256
        // and its first record at 260 (232 + 28).
        int headerLength = readBigEndianInt(bytes, 20);

        int textEncoding = readBigEndianInt(bytes, 28);

        int fullNameOffset = readBigEndianInt(bytes, 84);
        int fullNameLength = readBigEndianInt(bytes, 88);

        int firstImageIndex = readBigEndianInt(bytes, 108);

        int exthFlags = readBigEndianInt(bytes, 128);
        // Encoding 65001 decodes text as UTF-8, and every other value falls back to ISO-8859-1.
        Charset charset = textEncoding == 65001 ? Charsets.UTF_8 : Charsets.ISO_8859_1;

        // The full-name field is used only when it is non-empty and lies wholly inside record 0.
        // An EXTH type-503 record can replace it later.
        String title = (fullNameOffset >= 0 && fullNameOffset < bytes.length && fullNameOffset + fullNameLength <= bytes.length && fullNameLength > 0) ? new String(bytes, fullNameOffset, fullNameLength, charset) : null;
        String coverUri = null;
        String author = null;

        // Bit 0x40 of the flags marks an EXTH block. Without it, author and cover stay null.
        if ((exthFlags & 64) != 0) {
            int recordStart = headerLength + 28;

            if (recordStart <= bytes.length && Intrinsics.areEqual(new String(bytes, headerLength + 16, 4, Charsets.US_ASCII), "EXTH")) {

                int exthLength = readBigEndianInt(bytes, headerLength + 20);

                int exthRecordCount = readBigEndianInt(bytes, headerLength + 24);

                int position = recordStart;
                // Each record's length includes its 8-byte type and length prefix, so an author
                // record of length 20 carries 12 bytes of text. The walk stops at the first record
                // that overruns record 0 or declares a length under 8.
                for (int n = 0; n < exthRecordCount; n++) {
                    if (position + 8 > bytes.length) {
                        break;
                    }
                    int recordType = readBigEndianInt(bytes, position);
                    int recordLength = readBigEndianInt(bytes, position + 4);
                    int nextPosition = position + recordLength;
                    if (nextPosition > bytes.length || recordLength < 8) {
                        break;
                    }
                    int dataLength = recordLength - 8;
                    // EXTH types: 100 author, 201 cover offset, 503 updated title
                    if (recordType != 100) {
                        if (recordType != 201) {
                            if (recordType == 503) {
                                // A later 503 record overwrites an earlier title, and the same
                                // applies to repeated author records.
                                title = new String(bytes, position + 8, dataLength, charset);
                            }
                        } else if (dataLength == 4) {
                            // The cover value is an index relative to firstImageIndex. Example:
                            // firstImageIndex 5 and value 2 select record 7, which spans
                            // recordOffsets[7] up to recordOffsets[8], or to the end of the file
                            // when 7 is the last record.
                            int coverOffset = readBigEndianInt(bytes, position + 8);
                            if (coverOffset >= 0) {
                                int coverRecordIndex = coverOffset + firstImageIndex;
                                if (coverRecordIndex >= 0 && coverRecordIndex < recordCount) {
                                    int coverStart = (int) recordOffsets[coverRecordIndex];
                                    int nextRecordIndex = coverRecordIndex + 1;
                                    int coverEnd = nextRecordIndex < recordCount ? (int) recordOffsets[nextRecordIndex] : mobiBytes.length;
                                    if (coverStart >= 0 && coverStart < mobiBytes.length && coverEnd <= mobiBytes.length && coverEnd > coverStart) {

                                        byte[] coverBytes = ArraysKt.copyOfRange(mobiBytes, coverStart, coverEnd);
                                        File coversDirectory = SandboxPathResolver.INSTANCE.resolveUriToFile(context, coversDir);
                                        if (!coversDirectory.exists()) {
                                            coversDirectory.mkdirs();
                                        }
                                        // A leading FF D8 (signed bytes -1 and -40), the JPEG
                                        // start marker, selects jpg. Anything else is named png
                                        // without further checks.
                                        String extension = (coverBytes.length <= 3 || coverBytes[0] != -1 || coverBytes[1] != -40) ? "png" : "jpg";
                                        // The canonical target must lie under the canonical covers
                                        // directory plus a separator. A bookId containing ".." or
                                        // path separators that escapes the directory raises an
                                        // exception before anything is written.
                                        File canonicalFile = new File(coversDirectory, bookId + "." + extension).getCanonicalFile();
                                        String path = canonicalFile.getPath();
                                        Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
                                        if (!StringsKt.startsWith(path, coversDirectory.getCanonicalPath() + File.separator, false)) {
                                            throw new Exception("Path traversal attempt detected in cover image path");
                                        }
                                        Intrinsics.checkNotNull(canonicalFile);
                                        // An existing cover with the same name is overwritten.
                                        FilesKt.writeBytes(canonicalFile, coverBytes);
                                        coverUri = "file://" + canonicalFile.getAbsolutePath();
                                    }
                                }
                            }
                        }
                    } else {
                        author = new String(bytes, position + 8, dataLength, charset);
                    }
                    position = nextPosition;
                }
            }
        }
        // All three keys are always written, with null for anything not found.
        result.putString("title", title);
        result.putString("author", author);
        result.putString("coverUri", coverUri);
        return result;
    }

    /**
     * Reads 4 KB at a time and checks the running total before buffering each chunk. Example: with
     * a limit of 10000, the third full read reaches 12288 and throws. The stream is closed on both
     * the normal and the failing path.
     */
    public final WritableMap readStreamAndParse(Context context, Function0 streamSupplier, String bookId, String coversDir, Long limit) throws Exception {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(streamSupplier, "streamSupplier");
        Intrinsics.checkNotNullParameter(bookId, "bookId");
        Intrinsics.checkNotNullParameter(coversDir, "coversDir");
        long maxBytes = limit != null ? limit.longValue() : 209715200L;
        // The supplier must return an InputStream, or the cast below fails.
        Closeable closeable = (Closeable) streamSupplier.invoke();
        byte[] data;
        try {
            InputStream inputStream = (InputStream) closeable;
            byte[] buffer = new byte[4096];
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            long totalRead = 0;
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                totalRead += read;
                if (totalRead > maxBytes) {
                    throw new Exception("MOBI stream exceeds size limit of " + maxBytes + " bytes");
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            data = byteArrayOutputStream.toByteArray();
        } catch (Throwable e) {
            CloseableKt.closeFinally(closeable, e);
            throw e;
        }
        CloseableKt.closeFinally(closeable, null);
        Intrinsics.checkNotNull(data);
        return INSTANCE.parseMobiBytes(context, data, bookId, coversDir);
    }

    public final WritableMap parseMobiFile(Context context, File localFile, String bookId, String coversDir) throws Exception {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(localFile, "localFile");
        Intrinsics.checkNotNullParameter(bookId, "bookId");
        Intrinsics.checkNotNullParameter(coversDir, "coversDir");
        if (!localFile.exists()) {
            throw new Exception("MOBI file not found");
        }
        // Length is checked before reading so an oversized file is never loaded into memory.
        if (localFile.length() > 209715200) {
            throw new Exception("MOBI file exceeds size limit of 200MB");
        }
        FileInputStream stream = new FileInputStream(localFile);
        byte[] fileBytes;
        try {
            fileBytes = ByteStreamsKt.readBytes(stream);
        } catch (Throwable e) {
            CloseableKt.closeFinally(stream, e);
            throw e;
        }
        CloseableKt.closeFinally(stream, null);

        return INSTANCE.parseMobiBytes(context, fileBytes, bookId, coversDir);
    }

    public final boolean probeMobiUri(Context context, String uriStr) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uriStr, "uriStr");
        File file = null;
        try {
            try {
                file = SandboxPathResolver.INSTANCE.resolveUriToFile(context, uriStr);

                boolean isMobi = false;
                if (file.length() >= 68 && file.length() <= 209715200) {

                    // Palm database type and creator are stored at offset 60
                    byte[] header = new byte[8];
                    FileInputStream stream = new FileInputStream(file);
                    boolean headerRead;
                    try {
                        // skip and read may return fewer bytes than requested. Either shortfall
                        // makes headerRead false rather than comparing a partial header.
                        headerRead = stream.skip(60L) >= 60 && stream.read(header) == 8;
                    } catch (Throwable e) {
                        CloseableKt.closeFinally(stream, e);
                        throw e;
                    }
                    CloseableKt.closeFinally(stream, null);
                    if (headerRead) {
                        if (Intrinsics.areEqual(new String(header, Charsets.US_ASCII), "BOOKMOBI")) {
                            isMobi = true;
                        }
                    }
                    return isMobi;
                }
                return false;
            } catch (FileNotFoundException e) {
                throw e;
            } catch (Exception e) {
                return false;
            }
        } finally {
            if (StringsKt.startsWith(uriStr, "content://", false) && file != null && file.exists()) {
                file.delete();
            }
        }
    }
}
