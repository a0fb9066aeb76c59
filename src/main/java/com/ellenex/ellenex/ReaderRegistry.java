package com.ellenex.ellenex;

import collections.Maps;

import text.StringHelpers;

import tuples.Tuples;

import java.util.Locale;
import java.util.Map;

public final class ReaderRegistry {

    public static final ReaderRegistry INSTANCE = new ReaderRegistry();

    /**
     * mobi, azw and azw3 share one reader instance.
     */
    private static final Map<String, DocumentReader> readersByExtension = Maps.mapOf(
        Tuples.pairOf("epub", EpubCoverExtractor.INSTANCE),
        Tuples.pairOf("mobi", MobiMetadataReader.instance),
        Tuples.pairOf("azw", MobiMetadataReader.instance),
        Tuples.pairOf("azw3", MobiMetadataReader.instance)
    );

    private ReaderRegistry() {}

    public final DocumentReader getReaderForExtension(String ext) {
        Map<String, DocumentReader> map = readersByExtension;
        String lowerCase = ext.toLowerCase(Locale.ROOT);
        // Lowercased with Locale.ROOT and trimmed, so " AZW3 " finds the mobi reader. Unknown
        // extensions return null.
        return (DocumentReader)map.get(StringHelpers.trim(lowerCase).toString());
    }
}
