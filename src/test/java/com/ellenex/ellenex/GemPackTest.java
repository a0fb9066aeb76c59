/*
 * Round-trips GEM packs. Books are first encrypted with encryptFile, one under the primary key and
 * one in an unlocked folder. exportGemPackNatively writes a GMPK file protected by a PIN.
 * importGemPackNatively must report the PIN lock, reject a wrong PIN, detect a changed payload,
 * and otherwise re-import every book with manifest metadata merged over the book's own.
 */
package com.ellenex.ellenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GemPackTest extends ModuleTestSupport {
    private static final String MANIFEST =
        "{\"books\":[{\"filename\":\"one.epub\",\"title\":\"Manifest Title\",\"author\":\"M\",\"favorite\":true}]}";
    private byte[] epub;
    private byte[] mobi;

    /** Two books encrypted by encryptFile: one under the primary key, one in an unlocked locked folder. */
    private WritableArray encryptedBooks() throws Exception {
        // The vault folder's key stays loaded after lockFolder, so the mobi can be encrypted under
        // it without an unlock.
        initMasterKey();
        resolved(p -> module.lockFolder("vault", "4242", p));
        epub = Books.epub("Epub Title", "Ann");
        mobi = Books.mobi("Mobi Title", "Bo", null, null);
        String epubSrc = Books.write(files("one.epub"), epub).getPath();
        String mobiSrc = Books.write(files("two.mobi"), mobi).getPath();
        resolved(p -> module.encryptFile(epubSrc, files("one.dat").getPath(), null, p));
        resolved(p -> module.encryptFile(mobiSrc, files("two.dat").getPath(), "vault", p));
        WritableArray books = Arguments.createArray();
        books.pushMap(book("one.epub", "one.dat", null));
        books.pushMap(book("two.mobi", "two.dat", "vault"));
        return books;
    }

    private WritableMap book(String filename, String dat, String folderId) {
        WritableMap map = Arguments.createMap();
        map.putString("filename", filename);
        map.putString("datPath", files(dat).getPath());
        // Books outside a locked folder carry no folderId key at all.
        if (folderId != null) {
            map.putString("folderId", folderId);
        }
        return map;
    }

    private Settled importGem(String gem, String pin) {
        return call(p -> module.importGemPackNatively(gem, files("epubs").getPath(), files("covers").getPath(), pin, p));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void exportThenImport() throws Exception {
        WritableArray books = encryptedBooks();
        String gem = files("packs/a.gem").getPath();
        assertEquals(gem, resolved(p -> module.exportGemPackNatively(gem, MANIFEST, books, "ab12cd34", 1, true, p)));

        byte[] header = Arrays.copyOf(Files.readAllBytes(new File(gem).toPath()), 11);
        assertEquals("GMPK", new String(header, 0, 4, StandardCharsets.US_ASCII));
        // The test pins the seven bytes after the GMPK tag exactly, so any change to the header
        // format fails here.
        assertArrayEquals(new byte[] {0, 1, 0, 1, 0, 1, 2 | 16}, Arrays.copyOfRange(header, 4, 11));

        // Importing without a PIN resolves with isPinLocked true instead of rejecting.
        assertEquals(true, ((Map<String, Object>) importGem(gem, null).value).get("isPinLocked"));

        // The export used the lower-case PIN and the import uses upper case, so PIN matching
        // ignores case.
        Map<String, Object> result = (Map<String, Object>) importGem(gem, "AB12CD34").value;
        assertEquals(false, result.get("isPinLocked"));
        assertEquals(MANIFEST, result.get("manifestJson"));
        List<Object> imported = (List<Object>) result.get("importedBooks");
        assertEquals(2, imported.size());
        for (Object item : imported) {
            Map<String, Object> map = (Map<String, Object>) item;
            boolean isEpub = map.get("filename").equals("one.epub");
            // The manifest entry for one.epub overrides its title, author and favorite flag; the
            // mobi is not listed, keeps its own metadata, and is not a favorite.
            assertEquals(isEpub ? "Manifest Title" : "Mobi Title", map.get("title"));
            assertEquals(isEpub ? "M" : "Bo", map.get("author"));
            assertEquals(isEpub, map.get("favorite"));
            // Both books come back under the primary key, including the one that was exported from
            // the vault folder.
            String b64 = resolved(p -> module.decryptToB64((String) map.get("uri"), null, p));
            assertArrayEquals(isEpub ? epub : mobi, Base64.decode(b64, 0));
        }
    }

    @Test
    public void wrongPinAndTamperedPayloadAreRefused() throws Exception {
        WritableArray books = encryptedBooks();
        // The PIN short is refused at export.
        assertRejects("EXPORT_ERROR", p -> module.exportGemPackNatively(files("x.gem").getPath(), "{}", books, "short", 1, false, p));
        String gem = files("b.gem").getPath();
        resolved(p -> module.exportGemPackNatively(gem, "{\"annotations\":[]}", books, "PIN00000", 1, false, p));
        // The last header byte is 10 for this export, against 2 | 16 = 18 in exportThenImport,
        // whose boolean argument was true.
        assertEquals(10, Files.readAllBytes(new File(gem).toPath())[10]);

        assertEquals("WRONG_PIN", importGem(gem, "PIN00001").code);

        byte[] bytes = Files.readAllBytes(new File(gem).toPath());
        bytes[bytes.length - 1] ^= 1;
        Files.write(new File(gem).toPath(), bytes);
        // The lower-case PIN gets past the PIN check, so the failure comes from the integrity
        // check on the altered last byte.
        Settled tampered = importGem(gem, "pin00000");
        assertEquals("IMPORT_ERROR", tampered.code);
        assertTrue(tampered.message.contains("integrity"));
    }
}
