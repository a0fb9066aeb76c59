/*
 * Exercises the module's archive round trip. Books built in memory are packed into zip or 7z
 * archives, with or without a password, and extractArchiveNatively must bring them back. Encrypted
 * zips and all 7z archives come back as imported book maps whose .dat files decrypt to the
 * original bytes, while a plain zip yields file URIs of plain copies. Further cases cover split
 * parts, password errors, bad sources and destinations, and the size, ratio and count guards.
 * Extraction and import need the primary key, so each test calls initMasterKey before it extracts.
 */
package com.ellenex.ellenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.junit.Test;

public class ArchivesTest extends ModuleTestSupport {
    private byte[] epub;
    private byte[] mobi;

    private WritableArray books() throws Exception {
        epub = Books.epub("Epub Title", "Ann");
        mobi = Books.mobi("Mobi Title", "Bo", null, Books.JPG);
        WritableArray paths = Arguments.createArray();
        paths.pushString(Books.write(files("src/one.epub"), epub).getPath());
        paths.pushString("file://" + Books.write(files("src/two.mobi"), mobi).getPath());
        paths.pushString(files("src/missing.epub").getPath());
        return paths;
    }

    private List<Object> extract(String archive, String password) {
        // Every extraction in this class writes into the same out directory, so repeated runs
        // collide on names.
        return resolved(p -> module.extractArchiveNatively(archive, files("out").getPath(), password, 0, p));
    }

    /** Each result map names the book, and its .dat decrypts to the original bytes. */
    @SuppressWarnings("unchecked")
    private void assertImported(List<Object> result) {
        // Only the two real books come back; the missing source never reached the archive.
        assertEquals(2, result.size());
        for (Object item : result) {
            Map<String, Object> map = (Map<String, Object>) item;
            boolean isEpub = map.get("filename").equals("one.epub");
            assertEquals(isEpub ? "Epub Title" : "Mobi Title", map.get("title"));
            assertEquals(isEpub ? "Ann" : "Bo", map.get("author"));
            // The cover extension follows the embedded image: png for the EPUB, and jpg for the
            // MOBI built with Books.JPG.
            assertTrue(((String) map.get("coverUri")).endsWith(map.get("bookId") + (isEpub ? ".png" : ".jpg")));
            // A null folder id decrypts under the primary key, which is where the import placed
            // the books.
            String b64 = resolved(p -> module.decryptToB64((String) map.get("uri"), null, p));
            assertArrayEquals(isEpub ? epub : mobi, Base64.decode(b64, 0));
        }
    }

    private File[] split(File whole, String prefix) throws Exception {
        byte[] bytes = Files.readAllBytes(whole.toPath());
        // For an archive of 1001 bytes, half is 500: .001 gets bytes 0 to 499 and .002 the
        // remaining 501.
        int half = bytes.length / 2;
        // The .002 part is written before .001, so joining has to follow the part number and not
        // the order the files were created in; index 1, the .001 part, is what callers extract.
        File[] parts = {files("parts/" + prefix + ".002"), files("parts/" + prefix + ".001")};
        Books.write(parts[0], Arrays.copyOfRange(bytes, half, bytes.length));
        Books.write(parts[1], Arrays.copyOfRange(bytes, 0, half));
        return parts;
    }

    @Test
    public void plainZipRoundTrip() throws Exception {
        WritableArray src = books();
        initMasterKey();
        String zip = files("a/plain.zip").getPath();
        assertEquals(zip, resolved(p -> module.createZipArchive(zip, src, null, p)));
        // With no password, a plain zip is extracted as files, and the result is a list of file
        // URIs rather than book maps.
        List<Object> uris = extract(zip, null);
        assertEquals(2, uris.size());
        assertArrayEquals(epub, Files.readAllBytes(files("out/one.epub").toPath()));
        // Results follow the entry order, which is the order the sources were given.
        assertEquals("file://" + files("out/two.mobi").getPath(), uris.get(1));
        // A second extraction does not overwrite: the copy gets a _1 suffix.
        assertEquals("file://" + files("out/one_1.epub").getPath(), extract(zip, null).get(0));
    }

    @Test
    public void aesZipRoundTripAndPasswordErrors() throws Exception {
        WritableArray src = books();
        initMasterKey();
        String zip = files("aes.zip").getPath();
        resolved(p -> module.createZipArchive(zip, src, "pw-123", p));
        try (ZipFile check = new ZipFile(zip, "pw-123".toCharArray())) {
            for (FileHeader header : check.getFileHeaders()) {
                // Every entry must use AES; a zip written with another encryption method would
                // fail this check.
                assertEquals(EncryptionMethod.AES, header.getEncryptionMethod());
            }
        }
        assertImported(extract(zip, "pw-123"));
        // A missing password and a wrong one map to different reject codes.
        assertRejects("PASSWORD_REQUIRED", p -> module.extractArchiveNatively(zip, files("out").getPath(), null, 0, p));
        assertRejects("INVALID_PASSWORD", p -> module.extractArchiveNatively(zip, files("out").getPath(), "wrong", 0, p));
    }

    @Test
    public void sevenZipRoundTrips() throws Exception {
        WritableArray src = books();
        initMasterKey();
        String plain = files("plain.7z").getPath();
        assertEquals(plain, resolved(p -> module.create7zArchive(plain, src, null, p)));
        assertImported(extract(plain, null));

        String locked = files("locked.7z").getPath();
        resolved(p -> module.create7zArchive(locked, src, "pw-7z", p));
        try (SevenZFile check = new SevenZFile(new File(locked), "pw-7z".toCharArray())) {
            SevenZArchiveEntry first = check.getNextEntry();
            // The 7z check opens the archive with the same password and expects entries in source
            // order.
            assertEquals("one.epub", first.getName());
        }
        assertImported(extract(locked, "pw-7z"));
        assertRejects("PASSWORD_REQUIRED", p -> module.extractArchiveNatively(locked, files("out").getPath(), null, 0, p));
        // Commons Compress reports a wrong 7z password as a failed checksum, which the importer does not map.
        assertNotNull(call(p -> module.extractArchiveNatively(locked, files("out").getPath(), "wrong", 0, p)).code);
    }

    @Test
    public void splitPartsAreJoinedInOrder() throws Exception {
        WritableArray src = books();
        initMasterKey();
        File zip = files("s.zip");
        resolved(p -> module.createZipArchive(zip.getPath(), src, "pw", p));
        // The joined parts of the password-protected zip must import exactly as the whole archive
        // would.
        assertImported(extract(split(zip, "s.zip")[1].getPath(), "pw"));
        File sevenZ = files("s.7z");
        resolved(p -> module.create7zArchive(sevenZ.getPath(), src, null, p));
        assertImported(extract(split(sevenZ, "s.7z")[1].getPath(), null));
    }

    @Test
    public void creationRejectsBadSourcesAndDestinations() throws Exception {
        WritableArray src = books();
        WritableArray none = Arguments.createArray();
        // Every source is missing, so there is nothing to archive and creation rejects.
        none.pushString(files("nothing.epub").getPath());
        assertRejects("CREATE_ZIP_ERROR", p -> module.createZipArchive(files("x.zip").getPath(), none, null, p));
        // Destinations outside the app's sandbox reject, whether given as an absolute path or
        // escaping through .. segments; no master key is needed because nothing gets extracted.
        assertRejects("CREATE_ZIP_ERROR", p -> module.createZipArchive("/tmp/outside.zip", src, null, p));
        assertRejects("CREATE_7Z_ERROR", p -> module.create7zArchive(files("../../outside.7z").getPath(), src, null, p));
    }

    @Test
    public void bombGuards() throws Exception {
        WritableArray src = books();
        initMasterKey();
        String zip = files("big.zip").getPath();
        resolved(p -> module.createZipArchive(zip, src, null, p));
        // Passing 100 in the argument that is 0 everywhere else makes extraction of an ordinary
        // archive fail.
        assertRejects("EXTRACTION_ERROR", p -> module.extractArchiveNatively(zip, files("out").getPath(), null, 100, p));

        File ratio = files("ratio.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(ratio.toPath()))) {
            out.putNextEntry(new ZipEntry("zeros.epub"));
            // One MiB of zeros deflates to a tiny entry, so the expansion ratio far exceeds the
            // 100:1 the message names.
            out.write(new byte[1 << 20]);
            out.closeEntry();
        }
        Settled bomb = call(p -> module.extractArchiveNatively(ratio.getPath(), files("out").getPath(), null, 0, p));
        assertEquals("EXTRACTION_ERROR", bomb.code);
        assertTrue(bomb.message.contains("100:1"));

        File many = files("many.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(many.toPath()))) {
            // Fifty-one one-byte entries are enough to trip the book-count guard, although their
            // total size is tiny.
            for (int i = 0; i < 51; i++) {
                out.putNextEntry(new ZipEntry("b" + i + ".mobi"));
                out.write(i);
                out.closeEntry();
            }
        }
        Settled tooMany = call(p -> module.extractArchiveNatively(many.getPath(), files("out").getPath(), null, 0, p));
        assertTrue(tooMany.message, tooMany.message.contains("too many books"));
    }
}
