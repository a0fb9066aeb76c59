/*
 * Declares how a document is opened and its data returned as a React Native WritableMap. The
 * source can be an entry inside a zip archive, a stream supplier or a plain file. ReaderRegistry
 * maps file extensions to implementations of this contract.
 */
package com.ellenex.ellenex;

import net.lingala.zip4j.model.FileHeader;

import android.content.Context;

import com.facebook.react.bridge.WritableMap;

import net.lingala.zip4j.ZipFile;

import kotlin.jvm.functions.Function0;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public interface DocumentReader {

    WritableMap openWithMetadata(
        Context context,
        ZipFile zipFile,
        FileHeader entry,
        String bookId,
        String fileUriStr
    ) throws Exception;

    /**
     * The stream arrives as a Function0 supplier, so an implementation invokes it only when it
     * needs the bytes.
     */
    WritableMap openContent(
        Context context,
        Function0<? extends InputStream> inputStream,
        String bookId,
        String fileUriStr
    ) throws Exception;

    boolean fileExists(Context context, String fileUriStr) throws FileNotFoundException;

    WritableMap openFile(Context context, File file, String bookId, String fileUriStr) throws Exception;
}
