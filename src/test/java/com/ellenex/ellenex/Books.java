/*
 * Builds minimal EPUB and MOBI files in memory for the module tests. epub writes a zip with a
 * container pointing at an OPF that holds the title, creator and cover item. mobi lays out a
 * record list followed by record 0, with EXTH records and the full name, and appends the cover as
 * record 1 when one is given. write saves the bytes, creating parent folders first.
 */
package com.ellenex.ellenex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small EPUB and MOBI books made in memory for the tests. */
final class Books {
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    static final byte[] JPG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 9, 9};

    private Books() {}

    /** An EPUB whose OPF names the cover by the given manifest item attributes. */
    static byte[] epub(String title, String author, String coverItem) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.UTF_8));
            // The rootfile path puts the OPF in OEBPS, so manifest hrefs resolve relative to that
            // folder.
            put(zip, "META-INF/container.xml", ("<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\""
                + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
            put(zip, "OEBPS/content.opf", ("<package><metadata><dc:title>" + title + "</dc:title><dc:creator>" + author
                + "</dc:creator><meta name=\"cover\" content=\"cov\"/></metadata><manifest>" + coverItem
                + "</manifest></package>").getBytes(StandardCharsets.UTF_8));
            put(zip, "img/cover image.png", PNG);
        }
        return out.toByteArray();
    }

    static byte[] epub(String title, String author) throws Exception {
        // The href climbs out of OEBPS and percent-encodes the space, so the reader must resolve
        // .. and decode %20 to reach the entry img/cover image.png.
        return epub(title, author,
            "<item id=\"c\" href=\"../img/cover%20image.png\" media-type=\"image/png\" properties=\"cover-image\"/>");
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }

    /** A MOBI with a full name, EXTH author (100), optional updated title (503) and cover (201). */
    static byte[] mobi(String fullName, String author, String exthTitle, byte[] cover) {
        // 1024 bytes is the only bound on the EXTH records; a very long author or title would
        // overflow the buffer.
        ByteBuffer exth = ByteBuffer.allocate(1024);
        int count = 0;
        count += exthRecord(exth, 100, author.getBytes(StandardCharsets.UTF_8));
        if (exthTitle != null) {
            count += exthRecord(exth, 503, exthTitle.getBytes(StandardCharsets.UTF_8));
        }
        if (cover != null) {
            count += exthRecord(exth, 201, ByteBuffer.allocate(4).putInt(0).array());
        }
        // Only the bytes actually written are kept, trimming the unused tail of the 1024-byte
        // buffer.
        byte[] records = java.util.Arrays.copyOf(exth.array(), exth.position());
        byte[] name = fullName.getBytes(StandardCharsets.UTF_8);

        int headerLength = 232;
        // Record 0 starts with 16 bytes before the MOBI header of 232 bytes, so EXTH begins at
        // 248.
        int exthStart = 16 + headerLength;
        // Record 0 holds the 12-byte EXTH header (tag, length and count), the EXTH records, then
        // the full name.
        ByteBuffer rec0 = ByteBuffer.allocate(exthStart + 12 + records.length + name.length);
        rec0.position(16);
        rec0.put("MOBI".getBytes(StandardCharsets.US_ASCII));
        rec0.putInt(20, headerLength);
        rec0.putInt(28, 65001);
        // Offset 84 gets where the full name starts inside record 0, right after the EXTH block,
        // and offset 88 gets its length.
        rec0.putInt(84, exthStart + 12 + records.length);
        rec0.putInt(88, name.length);
        // This 1 points at record 1, where the cover bytes go; BooksTest overwrites it with -1 to
        // model a book with no images.
        rec0.putInt(108, 1);
        rec0.putInt(128, 0x40);
        rec0.position(exthStart);
        // The EXTH length counts its own 12-byte header plus every record.
        rec0.put("EXTH".getBytes(StandardCharsets.US_ASCII)).putInt(12 + records.length).putInt(count);
        rec0.put(records).put(name);

        int recordCount = cover != null ? 2 : 1;
        // The list holds 8 bytes per record after offset 78, plus 2 more; with a cover that is 78
        // + 16 + 2 = 96.
        int rec0Offset = 78 + recordCount * 8 + 2;
        ByteBuffer file = ByteBuffer.allocate(rec0Offset + rec0.capacity() + (cover != null ? cover.length : 0));
        file.position(60);
        file.put("BOOKMOBI".getBytes(StandardCharsets.US_ASCII));
        file.putShort(76, (short) recordCount);
        file.putInt(78, rec0Offset);
        if (cover != null) {
            // The second list entry sits 8 bytes after the first and gives the cover's offset,
            // right after record 0.
            file.putInt(86, rec0Offset + rec0.capacity());
        }
        file.position(rec0Offset);
        file.put(rec0.array());
        if (cover != null) {
            file.put(cover);
        }
        return file.array();
    }

    private static int exthRecord(ByteBuffer exth, int type, byte[] data) {
        // Each record is its type, a length that includes this 8-byte prefix, then the data;
        // returning 1 lets callers add up the record count.
        exth.putInt(type).putInt(8 + data.length).put(data);
        return 1;
    }

    static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }
}
