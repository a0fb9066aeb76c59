package com.ellenex.ellenex;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import io.Closeables;
import io.FileHelpers;
import io.StreamHelpers;

import text.StringHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

public final class SandboxPathResolver {

    public static final SandboxPathResolver INSTANCE = new SandboxPathResolver();

    private SandboxPathResolver() {}

    private static final void cleanOldShares(Context context) {
        try {
            File shareDir = new java.io.File(context.getCacheDir(), "shares");
            if (!shareDir.exists() || !shareDir.isDirectory()) return;
            // Files older than one hour are removed.
            long cutoff = System.currentTimeMillis() - 3600000;
            File[] files = shareDir.listFiles();
            // listFiles returns null on an I/O error, and then nothing is removed.
            if (files != null) {
                for (File f : files) {
                    if (f.lastModified() < cutoff) {
                        // Directories are removed with their contents.
                        FileHelpers.deleteRecursively(f);
                    }
                }
                return;
            }
        } catch (Exception e) {
            // Cleanup is best effort.
        }
    }

    public final void cleanupSharesAsync(Context context) {
        // Starts a new thread per call and does not wait. cleanOldShares swallows every exception.
        new Thread(() -> {
            cleanOldShares(context);
        }).start();
    }

    public final File resolveUriToFile(Context context, String uriStr) throws FileNotFoundException {
        Uri uri = Uri.parse(uriStr);
        if (Objects.equals(uri.getScheme(), "content")) {
            // Used when neither the display name nor the URI path yields an extension.
            String ext = "epub";
            try {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        int nameIndex = cursor.getColumnIndex("_display_name");
                        if (nameIndex != -1 && cursor.moveToFirst()) {
                            String name = cursor.getString(nameIndex);
                            if (name != null) {
                                // Only the final path segment of the display name is kept.
                                name = new File(name).getName();
                            }
                            // The text after the last dot, lowercased: "Book.EPUB" gives "epub". A
                            // name without a dot keeps the default.
                            if (name != null && StringHelpers.containsDefault(name, ".", false, 2, null)) {
                                ext = StringHelpers.substringAfterLastDefault(name, ".", null, 2, null).toLowerCase(Locale.ROOT);
                            }
                        }
                    } catch (Throwable t) {
                        Closeables.closeFinally(cursor, t);
                        throw t;
                    }
                    Closeables.closeFinally(cursor, null);
                }
            } catch (Exception e) {
                // Falls back to the extension in the URI path.
                String lastSegment = uri.getPath();
                if (lastSegment != null) {
                    lastSegment = new File(lastSegment).getName();
                }
                if (lastSegment != null && StringHelpers.containsDefault(lastSegment, ".", false, 2, null)) {
                    ext = StringHelpers.substringAfterLastDefault(lastSegment, ".", null, 2, null).toLowerCase(Locale.ROOT);
                }
            }
            // Written to the cache directory as temp_zip_extract_<millis>.<ext> and not deleted
            // here.
            File tempExtractFile = new File(context.getCacheDir(), "temp_zip_extract_" + System.currentTimeMillis() + "." + ext);
            // openInputStream may return null. The output file is then still created empty and
            // returned.
            InputStream input = context.getContentResolver().openInputStream(uri);
            try {
                FileOutputStream output = new java.io.FileOutputStream(tempExtractFile);
                try {
                    if (input != null) {
                        StreamHelpers.copyToDefault(input, output, 0, 2, null);
                    }
                } catch (Throwable t) {
                    // Output is closed before input, and the original failure is rethrown after
                    // each close.
                    Closeables.closeFinally(output, t);
                    throw t;
                }
                Closeables.closeFinally(output, null);
            } catch (Throwable t) {
                Closeables.closeFinally(input, t);
                throw t;
            }
            Closeables.closeFinally(input, null);
            return tempExtractFile;
        } else {
            String path = uri.getPath();
            if (path != null) {
                uriStr = path;
            }
            if (StringHelpers.startsWithDefault(uriStr, "file://", false, 2, null)) {
                uriStr = uriStr.substring(7);
            }
            return new File(uriStr);
        }
    }

    /**
     * Returns destDir/baseName if free. Otherwise it inserts _1, _2, … before the last extension:
     * "a.epub" becomes "a_1.epub", then "a_2.epub". The file is not created, so the name is only
     * free at the time of the check.
     */
    public final File uniqueFile(File destDir, String baseName) {
        File rawOut = new File(destDir, baseName);
        if (!rawOut.exists()) {
            return rawOut;
        }
        String nameNoExt = StringHelpers.substringBeforeLastDefault(baseName, ".", null, 2, null);
        String it = StringHelpers.substringAfterLast(baseName, ".", "");
        String dotExt = "";
        if (it.length() > 0) {
            dotExt = "." + it;
        }
        int count = 1;
        File rawOut2 = rawOut;
        while (rawOut2.exists()) {
            rawOut2 = new File(destDir, nameNoExt + "_" + count + dotExt);
            count++;
        }
        return rawOut2;
    }
}
