/*
 * Tests ExtractFromZipSoSource against small zips whose entries hold their own paths as content,
 * with the device ABIs faked as arm64-v8a first and armeabi-v7a second. The source overrides t to
 * capture the array it hands on and then lets the base keep it. The two groups in PATTERN pick the
 * ABI folder and the library file name out of an entry path.
 */
package com.facebook.soloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ExtractFromZipSoSourceTest {
    private static final String PATTERN = "lib/([^/]+)/(lib[^/]+\\.so)";
    private String[] handedOn;

    @Before
    public void abis() {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
    }

    private File zip(String name, String... entries) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Each entry's bytes are its own name, so reading an unpacked file shows which
                // ABI's copy was written.
                out.write(entry.getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        return file;
    }

    private ExtractFromZipSoSource source(File zip) {
        return new ExtractFromZipSoSource(RuntimeEnvironment.getApplication(), "test", zip, PATTERN) {
            @Override
            protected void t(String[] names) {
                handedOn = names;
                super.t(names);
            }
        };
    }

    @Test
    public void findsLibrariesOnlyForSupportedAbis() throws Exception {
        // The first zip has a library under a supported ABI, so v is true. In the second, x86,
        // mips and a bare libfoo.so outside lib/ give no match, so v is false.
        assertTrue(source(zip("a.zip", "lib/x86/libbar.so", "lib/armeabi-v7a/libfoo.so", "assets/x.txt")).v());
        assertFalse(source(zip("b.zip", "lib/x86/libbar.so", "lib/mips/libfoo.so", "libfoo.so")).v());
    }

    @Test
    public void unpacksTheBestAbiOfEachLibrary() throws Exception {
        File zip = zip("c.zip", "lib/armeabi-v7a/libfoo.so", "lib/arm64-v8a/libfoo.so", "lib/x86/libbar.so",
            "lib/armeabi-v7a/libbaz.so");
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "libs");
        // try-with-resources closes the unpacker before handedOn and the written files are
        // checked.
        try (G.e_2 unpacker = source(zip).q()) {
            G.c_2[] libraries = unpacker.l();
            // libbar.so exists only for x86 and is dropped, and libfoo.so appears once although
            // two ABIs have it. The result lists libbaz.so before libfoo.so.
            assertEquals(2, libraries.length);
            assertEquals("libbaz.so", libraries[0].f);
            assertEquals("libfoo.so", libraries[1].f);
            unpacker.n(dir);
        }
        // t receives the ABI folders that were used, armeabi-v7a before arm64-v8a here, not the
        // library names.
        assertArrayEquals(new String[] {"armeabi-v7a", "arm64-v8a"}, handedOn);
        // For libfoo.so the arm64-v8a copy wins over armeabi-v7a, although it comes later in the
        // zip, because arm64-v8a ranks first among the supported ABIs.
        assertEquals("lib/arm64-v8a/libfoo.so", new String(Files.readAllBytes(new File(dir, "libfoo.so").toPath()), "UTF-8"));
        assertEquals("lib/armeabi-v7a/libbaz.so", new String(Files.readAllBytes(new File(dir, "libbaz.so").toPath()), "UTF-8"));
        assertFalse(new File(dir, "libbar.so").exists());
    }
}
