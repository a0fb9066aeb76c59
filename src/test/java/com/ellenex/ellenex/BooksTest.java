/*
 * Checks metadata reading through extractBookMetaNatively, plus validateBookNatively and
 * ReaderRegistry. Books built by Books are written to disk, then read back by URI or plain path.
 * For EPUB the title and author come from the OPF, and the cover is found by property, meta or id.
 * For MOBI the full name, EXTH author, EXTH title and cover are used. A cover is written to
 * covers/<bookId> with an extension that matches the image.
 */
package com.ellenex.ellenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class BooksTest extends ModuleTestSupport {

    private Map<String, Object> meta(File book, String bookId, String ext) {
        return resolved(p -> module.extractBookMetaNatively("file://" + book.getPath(), bookId, files("covers").getPath(), ext, p));
    }

    private static byte[] cover(Map<String, Object> meta) throws Exception {
        return Files.readAllBytes(new File(((String) meta.get("coverUri")).substring(7)).toPath());
    }

    @Test
    public void epubMetadataAndCover() throws Exception {
        // The escaped entities must come back decoded in the title and author.
        File book = Books.write(files("a.epub"), Books.epub("Tom &amp; Jerry", "Ann &lt;A&gt;"));
        Map<String, Object> meta = meta(book, "b1", "epub");
        assertEquals("Tom & Jerry", meta.get("title"));
        assertEquals("Ann <A>", meta.get("author"));
        assertEquals("file://" + files("covers/b1.png").getPath(), meta.get("coverUri"));
        assertArrayEquals(Books.PNG, cover(meta));
    }

    @Test
    public void epubCoverFoundByMetaOrById() throws Exception {
        // The byMeta item has no cover-image property and is found only because its id matches the
        // meta content cov. The byId item relies on the id cover-image and puts its attributes in
        // a different order.
        String byMeta = "<item id=\"cov\" href=\"../img/cover image.png\" media-type=\"image/png\"/>";
        String byId = "<item href=\"../img/cover image.png\" id=\"cover-image\" media-type=\"image/png\"/>";
        for (String item : new String[] {byMeta, byId}) {
            File book = Books.write(files("c.epub"), Books.epub("T", "A", item));
            // The extension is passed as EPUB, so the reader lookup ignores case; both iterations
            // reuse the file c.epub and the book id c.
            assertArrayEquals(Books.PNG, cover(meta(book, "c", "EPUB")));
        }
        File none = Books.write(files("n.epub"), Books.epub("T", "A", "<item id=\"x\" href=\"t.html\"/>"));
        // A manifest with no image item leaves coverUri empty rather than failing.
        assertNull(meta(none, "n", "epub").get("coverUri"));
    }

    @Test
    public void mobiMetadataAndCover() throws Exception {
        File book = Books.write(files("m.mobi"), Books.mobi("Full Name", "Bo", null, Books.JPG));
        Map<String, Object> meta = meta(book, "m1", "mobi");
        assertEquals("Full Name", meta.get("title"));
        assertEquals("Bo", meta.get("author"));
        // A cover taken from Books.JPG is saved as .jpg.
        assertEquals("file://" + files("covers/m1.jpg").getPath(), meta.get("coverUri"));
        assertArrayEquals(Books.JPG, cover(meta));

        File updated = Books.write(files("u.azw3"), Books.mobi("Old", "Cy", "New Title", Books.PNG));
        Map<String, Object> second = meta(updated, "u1", "azw3");
        assertEquals("New Title", second.get("title"));
        // The 503 title replaces the full name, and the PNG cover gets .png even though the book
        // is also MOBI, so the extension follows the image bytes.
        assertEquals("file://" + files("covers/u1.png").getPath(), second.get("coverUri"));

        // Without a cover record there is no coverUri.
        assertNull(meta(Books.write(files("plain.azw"), Books.mobi("P", "Q", null, null)), "p", "azw").get("coverUri"));

        // A first-image index of -1 (no images) skips the cover and keeps title and author.
        byte[] noImages = Books.mobi("Full Name", "Bo", null, Books.PNG);
        // Record 0 starts at file offset 96 in a book with a cover, so this overwrites the 1 that
        // Books.mobi wrote at record-0 offset 108.
        java.nio.ByteBuffer.wrap(noImages).putInt(96 + 108, -1);
        Map<String, Object> third = meta(Books.write(files("n.mobi"), noImages), "n1", "mobi");
        assertEquals("Bo", third.get("author"));
        assertNull(third.get("coverUri"));
    }

    @Test
    public void metadataErrors() throws Exception {
        File epub = Books.write(files("e.epub"), Books.epub("T", "A"));
        String covers = files("covers").getPath();
        // An unsupported extension rejects rather than returning empty metadata.
        assertRejects("META_ERROR", p -> module.extractBookMetaNatively(epub.getPath(), "x", covers, "pdf", p));
        // A book id containing .. is refused by both readers, so a cover can never be written
        // outside the covers folder.
        assertRejects("META_ERROR", p -> module.extractBookMetaNatively(epub.getPath(), "../escape", covers, "epub", p));
        File mobi = Books.write(files("e.mobi"), Books.mobi("T", "A", null, Books.PNG));
        assertRejects("META_ERROR", p -> module.extractBookMetaNatively(mobi.getPath(), "../escape", covers, "mobi", p));
        File broken = Books.write(files("b.mobi"), new byte[100]);
        // One hundred zero bytes carry no MOBI structure and produce META_ERROR.
        assertRejects("META_ERROR", p -> module.extractBookMetaNatively(broken.getPath(), "b", covers, "mobi", p));
    }

    @Test
    public void validation() throws Exception {
        File epub = Books.write(files("v.epub"), Books.epub("T", "A"));
        File mobi = Books.write(files("v.mobi"), Books.mobi("T", "A", null, null));
        File text = Books.write(files("v.txt"), "just some text, not a book at all".getBytes());
        assertEquals(true, resolved(p -> module.validateBookNatively(epub.getPath(), "epub", p)));
        assertEquals(true, resolved(p -> module.validateBookNatively("file://" + mobi.getPath(), "mobi", p)));
        assertEquals(false, resolved(p -> module.validateBookNatively(text.getPath(), "epub", p)));
        // Validation resolves false for non-books and for a format mismatch, instead of rejecting.
        assertEquals(false, resolved(p -> module.validateBookNatively(text.getPath(), "azw3", p)));
        assertEquals(false, resolved(p -> module.validateBookNatively(mobi.getPath(), "epub", p)));
        // An unknown extension also resolves false.
        assertEquals(false, resolved(p -> module.validateBookNatively(epub.getPath(), "pdf", p)));
    }

    @Test
    public void registryMatchesExtensionsLoosely() {
        assertSame(EpubCoverExtractor.INSTANCE, ReaderRegistry.INSTANCE.getReaderForExtension("epub"));
        // Lookup trims spaces and folds case, and mobi, azw3 and azw all share MobiMetadataReader.
        assertSame(MobiMetadataReader.INSTANCE, ReaderRegistry.INSTANCE.getReaderForExtension(" AZW3 "));
        assertSame(MobiMetadataReader.INSTANCE, ReaderRegistry.INSTANCE.getReaderForExtension("Mobi"));
        assertSame(MobiMetadataReader.INSTANCE, ReaderRegistry.INSTANCE.getReaderForExtension("azw"));
        assertNull(ReaderRegistry.INSTANCE.getReaderForExtension("pdf"));
    }
}
