package com.ellenex.ellenex;

import folders.UniqueFolder;

import android.content.Context;

import com.facebook.react.bridge.WritableMap;

import saf.SafReference;

import streams.StreamProvider;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * One implementation per file format, chosen by ReaderRegistry from the file extension. Every open
 * method may throw any Exception.
 */
public interface DocumentReader {

    WritableMap openWithMetadata(
        Context context,
        SafReference safRef,
        UniqueFolder uniqueFolder,
        String bookId,
        String fileUriStr
    ) throws Exception;

    WritableMap openContent(
        Context context,
        StreamProvider inputStream,
        String bookId,
        String fileUriStr
    ) throws Exception;

    boolean fileExists(Context context, String fileUriStr) throws FileNotFoundException;

    WritableMap openFile(Context context, File file, String bookId, String fileUriStr) throws Exception;
}
