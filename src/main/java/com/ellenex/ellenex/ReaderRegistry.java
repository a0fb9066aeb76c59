/*
 * Looks up the DocumentReader for a file extension. The epub extension maps to one reader, while
 * mobi, azw and azw3 share another. The table is built once, is read-only and is shared by the
 * single instance.
 */
package com.ellenex.ellenex;

import kotlin.collections.MapsKt;

import kotlin.text.StringsKt;

import kotlin.TuplesKt;

import java.util.Locale;
import java.util.Map;

public final class ReaderRegistry {

    public static final ReaderRegistry INSTANCE = new ReaderRegistry();

    private static final Map<String, DocumentReader> readersByExtension = MapsKt.mapOf(
        TuplesKt.to("epub", EpubCoverExtractor.INSTANCE),
        TuplesKt.to("mobi", MobiMetadataReader.INSTANCE),
        TuplesKt.to("azw", MobiMetadataReader.INSTANCE),
        TuplesKt.to("azw3", MobiMetadataReader.INSTANCE)
    );

    private ReaderRegistry() {}

    public final DocumentReader getReaderForExtension(String ext) {
        // The extension is lower-cased with Locale.ROOT and then trimmed, so " EPUB " finds the
        // epub reader. Any extension missing from the table, such as pdf, yields null.
        String lowerCase = ext.toLowerCase(Locale.ROOT);
        return readersByExtension.get(StringsKt.trim(lowerCase).toString());
    }
}
