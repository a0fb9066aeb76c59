// Stand-in for SoLoader's unpacking source (the served SoLoader is an AAR with its own classes
// under other names): the base that ExtractFromZipSoSource extends, with only the members it uses.
package com.facebook.soloader;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class G {
    protected String[] libraryNames = new String[0];

    /**
     * The context and name are ignored, so this stub has no directory of its own, whereas
     * SoLoader's UnpackingSoSource derives its unpack directory from them.
     */
    protected G(Context context, String name) {
    }

    public abstract String c();

    /** The unpacker that lists this source's libraries and writes them into a folder. */
    protected abstract e_2 q() throws IOException;

    /** Keeps the names of the libraries this source found. */
    protected void t(String[] names) {
        this.libraryNames = names;
    }

    /** A library by name, with a hash of its content. */
    public static class c_2 {
        public final String f;
        public final String g;

        public c_2(String name, String hash) {
            this.f = name;
            this.g = hash;
        }
    }

    /** A library together with the stream of its bytes; closing it closes the stream. */
    public static final class d_2 implements Closeable {
        public final c_2 f;
        public final InputStream g;

        public d_2(c_2 library, InputStream stream) {
            this.f = library;
            this.g = stream;
        }

        @Override
        public void close() throws IOException {
            g.close();
        }
    }

    public abstract static class e_2 implements Closeable {
        public abstract c_2[] l();

        public abstract void n(File directory) throws IOException;

        /** Writes the library's stream into the folder under the library's name. */
        protected void c(d_2 library, byte[] buffer, File directory) throws IOException {
            directory.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(directory, library.f.f))) {
                int read;
                while ((read = library.g.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }
}
