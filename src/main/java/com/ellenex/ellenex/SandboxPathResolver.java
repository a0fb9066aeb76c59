/*
 * Turns a URI string into a local File for the readers. Content URIs are copied into a uniquely
 * named file in the app cache, while other URIs map straight to their path. A separate helper
 * picks a free file name in a directory. Files in the cache's shares folder are deleted on a
 * background thread once they are an hour old.
 */
package com.ellenex.ellenex;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;

public final class SandboxPathResolver {

    public static final SandboxPathResolver INSTANCE = new SandboxPathResolver();

    private SandboxPathResolver() {}

    /**
     * Deletes every entry, directories included, in cache/shares whose last-modified time is more
     * than 3600000 ms in the past. Any failure is swallowed.
     */
    private static final void cleanOldShares(Context context) {
        try {
            File shareDir = new java.io.File(context.getCacheDir(), "shares");
            if (!shareDir.exists() || !shareDir.isDirectory()) return;
            // Files older than one hour are removed.
            long cutoff = System.currentTimeMillis() - 3600000;
            // listFiles returns null on an I/O error, and the sweep then does nothing.
            File[] files = shareDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.lastModified() < cutoff) {
                        FilesKt.deleteRecursively(f);
                    }
                }
                return;
            }
        } catch (Exception e) {
            // Cleanup is best effort.
        }
    }

    /**
     * Starts a plain thread on each call and returns at once. Two overlapping calls may try to
     * delete the same files, which the swallowed exceptions absorb.
     */
    public final void cleanupSharesAsync(Context context) {
        new Thread(() -> {
            cleanOldShares(context);
        }).start();
    }

    public final File resolveUriToFile(Context context, String uriStr) throws FileNotFoundException {
        Uri uri = Uri.parse(uriStr);
        if (Objects.equals(uri.getScheme(), "content")) {
            // The copy keeps the name "epub" when the provider gives no cursor, no display-name
            // column or a name without a dot.
            String ext = "epub";
            try {
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex != -1 && cursor.moveToFirst()) {
                            String name = cursor.getString(nameIndex);
                            if (name != null) {
                                // Keeping only the last path segment stops a display name
                                // containing separators from contributing anything but its final
                                // part.
                                name = new File(name).getName();
                            }
                            if (name != null && StringsKt.contains(name, ".", false)) {
                                // Only the text after the last dot is kept, so "Book.Vol1.EPUB"
                                // gives "epub". A name ending in a dot gives an empty extension
                                // and a temp name ending in ".".
                                ext = StringsKt.substringAfterLast(name, ".", name).toLowerCase(Locale.ROOT);
                            }
                        }
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(cursor, t);
                        throw t;
                    }
                    CloseableKt.closeFinally(cursor, null);
                }
            } catch (Exception e) {
                // Falls back to the extension in the URI path.
                String lastSegment = uri.getPath();
                if (lastSegment != null) {
                    lastSegment = new File(lastSegment).getName();
                }
                if (lastSegment != null && StringsKt.contains(lastSegment, ".", false)) {
                    ext = StringsKt.substringAfterLast(lastSegment, ".", lastSegment).toLowerCase(Locale.ROOT);
                }
            }
            // The millisecond timestamp keeps names distinct across calls, though two calls in the
            // same millisecond with the same extension would share one file.
            File tempExtractFile = new File(context.getCacheDir(), "temp_zip_extract_" + System.currentTimeMillis() + "." + ext);
            InputStream input = context.getContentResolver().openInputStream(uri);
            try {
                FileOutputStream output = new java.io.FileOutputStream(tempExtractFile);
                try {
                    // A null stream from the resolver still leaves an empty file behind, and that
                    // file is returned.
                    if (input != null) {
                        ByteStreamsKt.copyTo(input, output, 8192);
                    }
                } catch (Throwable t) {
                    CloseableKt.closeFinally(output, t);
                    throw t;
                }
                CloseableKt.closeFinally(output, null);
            } catch (Throwable t) {
                // The output stream is closed before the input stream, and each close carries the
                // original failure along when one occurred.
                CloseableKt.closeFinally(input, t);
                throw t;
            }
            CloseableKt.closeFinally(input, null);
            return tempExtractFile;
        } else {
            String path = uri.getPath();
            if (path != null) {
                uriStr = path;
            }
            if (StringsKt.startsWith(uriStr, "file://", false)) {
                uriStr = uriStr.substring(7);
            }
            return new File(uriStr);
        }
    }

    /**
     * Returns a name in destDir that does not exist yet. For "a.epub", taken names give
     * "a_1.epub", then "a_2.epub"; "notes" gives "notes_1"; "x.tar.gz" gives "x.tar_1.gz". The
     * check and any later creation are separate steps.
     */
    public final File uniqueFile(File destDir, String baseName) {
        File rawOut = new File(destDir, baseName);
        if (!rawOut.exists()) {
            return rawOut;
        }
        String nameNoExt = StringsKt.substringBeforeLast(baseName, ".", baseName);
        String it = StringsKt.substringAfterLast(baseName, ".", "");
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
