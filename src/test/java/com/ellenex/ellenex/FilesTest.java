/*
 * Tests the module's file operations. encryptFile writes a version-2 .dat, and decryptToFile and
 * decryptToB64 must return the original bytes. Files in a locked folder need that folder's session
 * key. The legacy layout must still decrypt, share names get sanitised, and paths outside the
 * sandbox are refused. Copying, SAF writes, directory creation, free space and deletion are
 * covered too.
 */
package com.ellenex.ellenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import app.crypto.CryptoPrimitives;
import app.crypto.FolderKeyCache;
import app.crypto.SecureBuffer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

public class FilesTest extends ModuleTestSupport {

    private File plain(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each test file's contents repeatable.
        new Random(size).nextBytes(bytes);
        File file = files(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path.replace("file://", "")).toPath());
    }

    @Test
    public void encryptThenDecryptEverySize() throws Exception {
        initMasterKey();
        // Sizes 0, 100 and 69857 cover an empty file, a small one and one past 65536 bytes.
        for (int size : new int[] {0, 100, 65536 + 4321}) {
            File src = plain("p" + size + ".bin", size);
            String dat = files("p" + size + ".dat").getPath();
            assertEquals(null, resolved(p -> module.encryptFile(src.getPath(), dat, null, p)));
            byte[] enc = read(dat);
            assertEquals(2, enc[0]);
            // The layout is a version byte, a 12-byte IV, ciphertext as long as the input, and a
            // 16-byte tag; for 100 bytes that makes 129.
            assertEquals(1 + 12 + size + 16, enc.length);
            String out = resolved(p -> module.decryptToFile(dat, null, null, p));
            // Decrypted copies land under the cache's shares folder.
            assertTrue(out.startsWith("file://" + cache("shares").getPath()));
            assertArrayEquals(read(src.getPath()), read(out));
            String b64 = resolved(p -> module.decryptToB64(dat, null, p));
            assertArrayEquals(read(src.getPath()), Base64.decode(b64, Base64.NO_WRAP));
        }
    }

    @Test
    public void lockedFolderFilesNeedTheFolderKey() throws Exception {
        initMasterKey();
        // lockFolder leaves the folder's key loaded for this session, so encryption can use it
        // right away.
        resolved(p -> module.lockFolder("books", "1122", p));
        File src = plain("f.bin", 500);
        String dat = files("f.dat").getPath();
        resolved(p -> module.encryptFile(src.getPath(), dat, "books", p));
        assertArrayEquals(read(src.getPath()), Base64.decode((String) resolved(p -> module.decryptToB64(dat, "books", p)), 0));
        // Dropping the session key makes every operation for this folder reject KEY_LOCKED until
        // the folder is unlocked again.
        resolved(p -> module.removeSessionDek("books", p));
        assertRejects("KEY_LOCKED", p -> module.encryptFile(src.getPath(), dat, "books", p));
        assertRejects("KEY_LOCKED", p -> module.decryptToFile(dat, "books", null, p));
        assertRejects("KEY_LOCKED", p -> module.decryptToB64(dat, "books", p));
    }

    @Test
    public void legacyLayoutDecrypts() throws Exception {
        initMasterKey();
        byte[] text = "legacy book".getBytes("UTF-8");
        byte[] iv = new byte[12];
        // A legacy IV may start with 2, the version-2 marker, and must still decrypt.
        for (byte first : new byte[] {7, 2}) {
            iv[0] = first;
            SecureBuffer key = FolderKeyCache.instance.getPrimaryKey();
            // encrypt returns the ciphertext followed by the 16-byte tag, which the copies below
            // split apart.
            byte[] ctTag = key.use(k -> CryptoPrimitives.INSTANCE.encrypt(text, k, iv));
            key.close();
            int ct = ctTag.length - 16;
            // The legacy layout is IV, then tag, then ciphertext; for the 11-byte text that is 12
            // + 16 + 11 = 39 bytes.
            byte[] legacy = new byte[ctTag.length + 12];
            System.arraycopy(iv, 0, legacy, 0, 12);
            System.arraycopy(ctTag, ct, legacy, 12, 16);
            System.arraycopy(ctTag, 0, legacy, 28, ct);
            File dat = files("legacy.dat");
            Files.write(dat.toPath(), legacy);
            assertArrayEquals(text, Base64.decode((String) resolved(p -> module.decryptToB64(dat.getPath(), null, p)), 0));
            assertArrayEquals(text, read(resolved(p -> module.decryptToFile(dat.getPath(), null, null, p))));
        }
    }

    @Test
    public void customShareNamesAreSanitised() throws Exception {
        initMasterKey();
        File src = plain("s.bin", 10);
        String dat = files("s.dat").getPath();
        resolved(p -> module.encryptFile(src.getPath(), dat, null, p));
        // Directory parts of the requested name are dropped and the colon becomes an underscore.
        String out = resolved(p -> module.decryptToFile(dat, null, "../x/My:Book.epub", p));
        File shared = new File(out.replace("file://", ""));
        assertEquals("My_Book.epub", shared.getName());
        assertTrue(shared.getParentFile().getName().startsWith("share_"));
        assertEquals("book.epub", new File(((String) resolved(p -> module.decryptToFile(dat, null, "book.", p)))).getName());
        // A leading dot is kept, and the name still gets .epub appended.
        assertEquals(".hidden.epub", new File(((String) resolved(p -> module.decryptToFile(dat, null, ".hidden", p)))).getName());

        // Deleting a shared file takes its share_ folder with it.
        assertEquals(true, resolved(p -> module.deleteFile(out, p)));
        assertFalse(shared.getParentFile().exists());
    }

    @Test
    public void pathsOutsideTheSandboxReject() throws Exception {
        initMasterKey();
        File src = plain("o.bin", 10);
        assertRejects("ENCRYPT_ERROR", p -> module.encryptFile(src.getPath(), "/tmp/out.dat", null, p));
        // A source that escapes through .. segments rejects like an outside destination.
        assertRejects("ENCRYPT_ERROR", p -> module.encryptFile(files("../../etc.bin").getPath(), files("o.dat").getPath(), null, p));
        assertRejects("DECRYPT_ERROR", p -> module.decryptToFile("/etc/hosts", null, null, p));
        assertRejects("DECRYPT_B64_ERROR", p -> module.decryptToB64("/etc/hosts", null, p));
        // deleteFile refuses a file in the files area, yet cache files delete below, and the
        // source must survive.
        assertRejects("DELETE_ERROR", p -> module.deleteFile(src.getPath(), p));
        assertTrue(src.exists());
    }

    @Test
    public void copyEnsureAndFreeSpace() throws Exception {
        File src = plain("c.bin", 70000);
        File dest = files("copies/deep/c.bin");
        assertEquals(true, resolved(p -> module.copyFileNative("file://" + src.getPath(), dest.getPath(), p)));
        assertArrayEquals(read(src.getPath()), read(dest.getPath()));
        assertRejects("COPY_ERROR", p -> module.copyFileNative(files("missing").getPath(), dest.getPath(), p));

        File saf = cache("saf.bin");
        // A file Uri stands in for a SAF destination here.
        assertEquals(true, resolved(p -> module.copyFileToSaf(src.getPath(), Uri.fromFile(saf).toString(), p)));
        assertArrayEquals(read(src.getPath()), read(saf.getPath()));

        File dir = files("a/b/c");
        assertEquals(true, resolved(p -> module.ensureDirectoryNative(dir.getPath(), p)));
        assertTrue(dir.isDirectory());
        // Ensuring a folder that already exists still resolves true.
        assertEquals(true, resolved(p -> module.ensureDirectoryNative(dir.getPath(), p)));

        double free = resolved(p -> module.getFreeSpaceBytes(files("not/yet/there").getPath(), p));
        // The one-gigabyte tolerance absorbs changes in free space between the two reads; the path
        // does not exist yet, and the result still matches the files folder.
        assertEquals((double) app.getFilesDir().getFreeSpace(), free, 1e9);
        assertTrue(free > 0);

        File cached = cache("gone.bin");
        Files.write(cached.toPath(), new byte[1]);
        assertEquals(true, resolved(p -> module.deleteFile(cached.getPath(), p)));
        assertFalse(cached.exists());
    }
}
