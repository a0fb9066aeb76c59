/*
 * Reads an EPUB's title, author and cover image and writes the cover to a per-book file. It can
 * work on a local file through random access with java.util.zip.ZipFile, or on a stream supplier
 * through repeated sequential ZipInputStream passes. Both follow the same chain: container.xml
 * gives the OPF path, and regexes search the OPF text for dc:title, dc:creator and a cover href.
 * The href is resolved against the OPF's folder, and the matching entry is copied to
 * "<bookId>.<ext>" in the covers folder. Results come back from the shared mapFactory with keys
 * title, author and coverUri, and any of the three may be null. Size and count caps bound every
 * read, and validateEpubFile applies the same structural checks without extracting anything.
 */
package com.ellenex.ellenex;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import net.lingala.zip4j.model.FileHeader;

import android.content.Context;

import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kotlin.jvm.functions.Function0;

/**
 * Extracts metadata and cover images from EPUB files (ZIP-based format).
 *
 * Uses java.util.zip to read:
 *   - META-INF/container.xml → find OPF path
 *   - OPF file → extract title, author, cover image href via regex
 *
 * Cover image is extracted and saved as a local file.
 */
public final class EpubCoverExtractor implements DocumentReader {

  /**
   * Single shared instance; the private constructor below keeps it the only one.
   */
  public static final EpubCoverExtractor INSTANCE = new EpubCoverExtractor();

  /**
   * Static and non-final, so one provider builds the result map for every call of both extraction
   * methods.
   */
  private static WritableMapProvider mapFactory = EmptyMapProvider.INSTANCE;

  private EpubCoverExtractor() {}

  /**
   * Opens the given archive entry for reading.
   */
  private static InputStream openEntryStream(net.lingala.zip4j.ZipFile zipFile, FileHeader entry) {
    // Function0.invoke cannot throw checked exceptions, so zip4j's IOException is rewrapped
    // unchecked; it surfaces from streamSupplier.invoke() inside extractFromStreamSupplier.
    try {
      return zipFile.getInputStream(entry);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
  }

  @Override
  public WritableMap openFile(
      Context context,
      File localFile,
      String bookId,
      String coversDir) throws Exception {
    // Local files take the random-access path instead of the sequential stream passes.
    return extractFromLocalFile(context, localFile, bookId, coversDir);
  }

  @Override
  public WritableMap openWithMetadata(
      Context context,
      net.lingala.zip4j.ZipFile zipFile,
      FileHeader entry,
      String bookId,
      String coversDir) throws Exception {
    // Each invoke opens a new stream on the same entry, which the passes in
    // extractFromStreamSupplier need because each one reads from the start.
    return openContent(
        context, () -> openEntryStream(zipFile, entry), bookId, coversDir);
  }

  @Override
  public boolean fileExists(Context context, String uriStr) throws FileNotFoundException {
    // Answers by full EPUB validation, so false covers both a broken structure and any read error,
    // while FileNotFoundException propagates.
    return validateEpubFile(context, uriStr);
  }

  @Override
  public WritableMap openContent(
      Context context,
      Function0<? extends InputStream> streamSupplier,
      String bookId,
      String coversDir) throws Exception {
    return extractFromStreamSupplier(context, streamSupplier, bookId, coversDir);
  }

  /**
   * Makes up to three passes, each calling streamSupplier for a fresh stream that must start at
   * the archive's beginning: one for container.xml, one for the OPF, and one for the cover only
   * when an href is found. A ZipInputStream cannot seek, so each pass scans entries in order until
   * a name matches.
   */
  public WritableMap extractFromStreamSupplier(
      Context context,
      Function0<? extends InputStream> streamSupplier,
      String bookId,
      String coversDir) throws Exception {
    // ---- Step 1: find OPF path from META-INF/container.xml ----
    String opfPath = null;
    try (InputStream cis = streamSupplier.invoke();
        ZipInputStream zis = new ZipInputStream(cis)) {
      ZipEntry entry;
      String containerXml = null;
      int entryCount = 0;
      while ((entry = zis.getNextEntry()) != null) {
        // The count is checked before the name test, so an archive whose container.xml lies past
        // entry 10000 fails even though the entry exists.
        if (++entryCount > EpubCoverExtractor.MAX_ZIP_ENTRY_COUNT) {
          throw new Exception("Too many zip entries");
        }
        if (!entry.isDirectory() && "META-INF/container.xml".equals(entry.getName())) {
          // zis.read returns -1 at the end of the current entry, so the limit applies to
          // container.xml alone; more than 65536 bytes throws IOException.
          containerXml = readStreamLimited(zis, EpubCoverExtractor.MAX_METADATA_SIZE);
          break;
        }
      }
      if (containerXml == null) {
        throw new Exception("META-INF/container.xml not found");
      }
      // A container.xml with no full-path attribute yields null here and fails below.
      opfPath = findOpfPath(containerXml);
    }
    if (opfPath == null) {
      throw new Exception("OPF path not found");
    }

    // ---- Step 2: read OPF XML ----
    String opfXml = null;
    try (InputStream cis2 = streamSupplier.invoke();
        ZipInputStream zis2 = new ZipInputStream(cis2)) {
      ZipEntry entry2;
      while ((entry2 = zis2.getNextEntry()) != null) {
        // Names are compared exactly, so the OPF path must match the entry name including case and
        // folder.
        if (!entry2.isDirectory() && opfPath.equals(entry2.getName())) {
          opfXml = readStreamLimited(zis2, EpubCoverExtractor.MAX_OPF_SIZE);
          break;
        }
      }
    }
    if (opfXml == null) {
      throw new Exception("OPF file not found at " + opfPath);
    }

    // ---- Step 3: extract title, author, cover href ----
    String title = extractTagText(opfXml, "dc:title");
    String author = extractTagText(opfXml, "dc:creator");
    if (title != null) title = decodeXmlEntities(title);
    if (author != null) author = decodeXmlEntities(author);

    // Null when none of the OPF lookups matches, which skips the third pass and leaves coverUri
    // null.
    String coverHref = findCoverHref(opfXml);
    String coverUri = null;

    if (coverHref != null) {
      // Example: OPF "OEBPS/content.opf" and href "../Images/cover.jpg" resolve to
      // "Images/cover.jpg".
      String resolvedPath = resolveHrefPath(opfPath, coverHref);

      // Decode URL-encoded characters (e.g. %20 → space)
      String decodedPath;
      try {
        // URLDecoder also turns '+' into a space; a malformed escape such as "%zz" throws, and the
        // raw path is kept.
        decodedPath = URLDecoder.decode(resolvedPath, "UTF-8");
      } catch (Exception e) {
        decodedPath = resolvedPath;
      }

      // Read cover image bytes and save to file
      try (InputStream cis3 = streamSupplier.invoke();
          ZipInputStream zis3 = new ZipInputStream(cis3)) {
        ZipEntry entry3;
        while ((entry3 = zis3.getNextEntry()) != null) {
          // Both spellings are tried, so an entry stored with a literal "%20" in its name still
          // matches resolvedPath.
          if (!entry3.isDirectory()
              && (decodedPath.equals(entry3.getName())
                  || resolvedPath.equals(entry3.getName()))) {
            File coversFolder =
                SandboxPathResolver.INSTANCE.resolveUriToFile(context, coversDir);
            if (!coversFolder.exists()) {
              coversFolder.mkdirs();
            }
            // The extension comes from the href, lowercased: "images/Cover.PNG" gives "png", and
            // an href with no dot gives "jpg".
            String ext =
                StringsKt.substringAfterLast(coverHref, ".", "jpg")
                    .toLowerCase(Locale.ROOT);
            // Canonicalizing resolves ".." in bookId: with bookId "../x" the file lands beside the
            // covers folder, fails the prefix test and the call throws. The trailing separator in
            // the prefix also stops a sibling folder such as "covers2" from passing.
            File coverFile = new File(coversFolder, bookId + "." + ext).getCanonicalFile();
            String canonicalPath = coverFile.getPath();
            String expectedPrefix = coversFolder.getCanonicalPath() + File.separator;
            if (!canonicalPath.startsWith(expectedPrefix)) {
              throw new Exception("Path traversal attempt detected in cover image path");
            }

            // Stream to file with size limit; an oversized cover is deleted and not returned
            long totalRead = 0;
            byte[] buffer = new byte[4096];
            int len;
            try (FileOutputStream fos = new FileOutputStream(coverFile)) {
              while ((len = zis3.read(buffer)) != -1) {
                totalRead += len;
                if (totalRead > EpubCoverExtractor.MAX_COVER_SIZE) {
                  coverFile.delete();
                  break;
                }
                fos.write(buffer, 0, len);
              }
              // totalRead passes the cap only when the loop broke, so this tells a full copy from
              // an aborted one; a cover of exactly 5242880 bytes is kept.
              if (totalRead <= EpubCoverExtractor.MAX_COVER_SIZE) {
                coverUri = "file://" + coverFile.getAbsolutePath();
              }
            }
            // Only the first matching entry is copied, and the scan stops here whether or not the
            // copy was kept.
            break;
          }
        }
      }
    }

    // All three keys are always written, with null values when the OPF lacks a tag or no cover was
    // copied.
    WritableMap result = mapFactory.createMap();
    result.putString("title", title);
    result.putString("author", author);
    result.putString("coverUri", coverUri);

    return result;
  }

  /**
   * Read up to maxBytes from a stream. Throws IOException if stream exceeds limit.
   */
  private String readStreamLimited(InputStream is, int maxBytes) throws IOException {
    // Bytes are collected first and decoded as UTF-8 once, so a multi-byte character split across
    // reads stays whole. With maxBytes 65536, a 65537-byte stream throws on the read that crosses
    // the limit, while exactly 65536 bytes returns.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] buf = new byte[1024];
    int total = 0;
    int n;
    while ((n = is.read(buf)) != -1) {
      total += n;
      if (total > maxBytes) {
        throw new IOException(
            "Stream size exceeded maximum allowed limit of " + maxBytes + " bytes");
      }
      baos.write(buf, 0, n);
    }
    return baos.toString("UTF-8");
  }

  // ---- Metadata extraction ----

  /**
   * Extract OPF file path from META-INF/container.xml.
   */
  private String findOpfPath(String containerXml) {
    // Accepts single or double quotes in any case; when container.xml lists several rootfiles,
    // only the first full-path is used.
    Regex re = new Regex("full-path=[\"']([^\"']+)[\"']", RegexOption.IGNORE_CASE);
    MatchResult m = re.find(containerXml, 0);
    return m != null ? m.getGroupValues().get(1) : null;
  }

  /**
   * Extract text content of an XML tag using regex (handles namespaced tags).
   */
  private String extractTagText(String xml, String tag) {
    // The tag name goes into the pattern unescaped, which holds for the "dc:title" and
    // "dc:creator" callers. Only the first element is read, and its body may contain no '<', so
    // text with nested markup or CDATA yields null.
    Regex re =
        new Regex("<" + tag + "[^>]*>([^<]+)</" + tag + ">", RegexOption.IGNORE_CASE);
    MatchResult m = re.find(xml, 0);
    if (m == null) return null;
    String text = m.getGroupValues().get(1);
    return text != null ? StringsKt.trim((CharSequence) text).toString() : null;
  }

  /**
   * Find the cover image href from OPF XML.
   * Priority: properties="cover-image" → meta cover → id="cover-image" → id="cover"
   *
   * Uses case-insensitive regex for attribute detection.
   */
  private String findCoverHref(String opf) {
    // 1. Look for item with properties="cover-image"
    Regex coverImageRe1 = new Regex(
        "<item[^>]+properties=\"[^\"]*cover-image[^\"]*\"[^>]+href=\"([^\"]+)\"",
        RegexOption.IGNORE_CASE);
    Regex coverImageRe2 = new Regex(
        "<item[^>]+href=\"([^\"]+)\"[^>]+properties=\"[^\"]*cover-image[^\"]*\"",
        RegexOption.IGNORE_CASE);
    // Each pattern matches only one attribute order, so every step pairs a pattern for each order,
    // and all of them need double-quoted attributes.
    MatchResult m = coverImageRe1.find(opf, 0);
    String href = m != null ? m.getGroupValues().get(1) : null;
    if (href == null) {
      m = coverImageRe2.find(opf, 0);
      href = m != null ? m.getGroupValues().get(1) : null;
    }
    // An EPUB 3 cover-image property wins over every later step even when a meta cover is also
    // present.
    if (href != null) return href;

    // 2. Look for <meta name="cover" content="..."> then find the item by id
    Regex metaRe1 = new Regex("<meta[^>]+name=\"cover\"[^>]+content=\"([^\"]+)\"",
        RegexOption.IGNORE_CASE);
    Regex metaRe2 = new Regex("<meta[^>]+content=\"([^\"]+)\"[^>]+name=\"cover\"",
        RegexOption.IGNORE_CASE);
    m = metaRe1.find(opf, 0);
    // The meta content is an item id, not a path: for content="img1" the next step looks for the
    // item with id="img1".
    String coverId = m != null ? m.getGroupValues().get(1) : null;
    if (coverId == null) {
      m = metaRe2.find(opf, 0);
      coverId = m != null ? m.getGroupValues().get(1) : null;
    }

    if (coverId != null) {
      // Escape regex metacharacters in the id
      String escapedId = Regex.Companion.escape(coverId);
      Regex itemIdRe1 = new Regex("<item[^>]+id=\"" + escapedId + "\"[^>]+href=\"([^\"]+)\"",
          RegexOption.IGNORE_CASE);
      Regex itemIdRe2 = new Regex("<item[^>]+href=\"([^\"]+)\"[^>]+id=\"" + escapedId + "\"",
          RegexOption.IGNORE_CASE);
      m = itemIdRe1.find(opf, 0);
      href = m != null ? m.getGroupValues().get(1) : null;
      if (href == null) {
        m = itemIdRe2.find(opf, 0);
        href = m != null ? m.getGroupValues().get(1) : null;
      }
      // An id that names no item falls through to the fixed-id steps below instead of returning
      // null.
      if (href != null) return href;
    }

    // 3. Look for id="cover-image"
    Regex coverIdRe1 = new Regex("<item[^>]+id=\"cover-image\"[^>]+href=\"([^\"]+)\"",
        RegexOption.IGNORE_CASE);
    Regex coverIdRe2 = new Regex("<item[^>]+href=\"([^\"]+)\"[^>]+id=\"cover-image\"",
        RegexOption.IGNORE_CASE);
    m = coverIdRe1.find(opf, 0);
    href = m != null ? m.getGroupValues().get(1) : null;
    if (href == null) {
      m = coverIdRe2.find(opf, 0);
      href = m != null ? m.getGroupValues().get(1) : null;
    }
    if (href != null) return href;

    // 4. Look for id="cover" with an image media type
    Regex coverRe1 = new Regex(
        "<item[^>]+id=\"cover\"[^>]+media-type=\"image[^\"]*\"[^>]+href=\"([^\"]+)\"",
        RegexOption.IGNORE_CASE);
    // The reverse-order pattern ends at the start of the media-type value, since nothing after it
    // is captured.
    Regex coverRe2 = new Regex(
        "<item[^>]+href=\"([^\"]+)\"[^>]+id=\"cover\"[^>]+media-type=\"image",
        RegexOption.IGNORE_CASE);
    m = coverRe1.find(opf, 0);
    href = m != null ? m.getGroupValues().get(1) : null;
    if (href == null) {
      m = coverRe2.find(opf, 0);
      href = m != null ? m.getGroupValues().get(1) : null;
    }

    return href;
  }

  /**
   * Resolve href relative to OPF path.
   */
  private String resolveHrefPath(String opfPath, String href) {
    // An OPF at the archive root leaves opfDir empty, so the href is taken from the root as
    // written.
    String opfDir = "";
    if (opfPath.contains("/")) {
      opfDir = opfPath.substring(0, opfPath.lastIndexOf("/") + 1);
    }
    String combined = opfDir + href;

    // Resolve ".." segments
    String[] parts = combined.split("/");
    java.util.List<String> resolved = new java.util.ArrayList<>();
    // ".." pops the last kept segment, and one at the root is dropped, so "../../a.jpg" from a
    // root OPF gives "a.jpg". Empty and "." segments vanish, so "OEBPS//./x.jpg" becomes
    // "OEBPS/x.jpg".
    for (String part : parts) {
      if ("..".equals(part)) {
        if (!resolved.isEmpty()) resolved.remove(resolved.size() - 1);
      } else if (!".".equals(part) && part.length() > 0) {
        resolved.add(part);
      }
    }
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < resolved.size(); i++) {
      if (i > 0) result.append("/");
      result.append(resolved.get(i));
    }
    return result.toString();
  }

  /**
   * Decode common XML entities in text content.
   */
  private String decodeXmlEntities(String text) {
    // Only these five named entities are replaced; numeric references such as &#233; stay as
    // written.
    text = StringsKt.replace(text, "&lt;", "<", false);
    text = StringsKt.replace(text, "&gt;", ">", false);
    text = StringsKt.replace(text, "&quot;", "\"", false);
    text = StringsKt.replace(text, "&apos;", "'", false);
    // "&amp;" goes last, so "&amp;lt;" becomes "&lt;" and is not decoded again.
    text = StringsKt.replace(text, "&amp;", "&", false);
    return text;
  }

  /**
   * Read metadata and extract cover image directly from a local EPUB file.
   */
  public WritableMap extractFromLocalFile(
      Context context,
      File localFile,
      String bookId,
      String coversDir) throws Exception {
    ZipFile zipFile = null;
    try {
      // ZipFile reads the archive's central directory, so entries are found by name without
      // scanning, and size() gives the entry count before any entry is read.
      zipFile = new ZipFile(localFile);

      if (zipFile.size() > EpubCoverExtractor.MAX_ZIP_ENTRY_COUNT) {
        throw new Exception("Too many entries in zip archive (max 10000)");
      }

      // Read container.xml to find OPF path
      ZipEntry containerEntry = zipFile.getEntry("META-INF/container.xml");
      if (containerEntry == null) {
        throw new Exception("META-INF/container.xml not found");
      }
      String containerXml;
      try (InputStream is = zipFile.getInputStream(containerEntry)) {
        containerXml = readStreamLimited(is, EpubCoverExtractor.MAX_METADATA_SIZE);
      }
      String opfPath = findOpfPath(containerXml);
      if (opfPath == null) {
        throw new Exception("OPF file path not found in container.xml");
      }

      // Read OPF file
      ZipEntry opfEntry = zipFile.getEntry(opfPath);
      if (opfEntry == null) {
        throw new Exception("OPF file not found at " + opfPath);
      }
      String opfXml;
      try (InputStream is = zipFile.getInputStream(opfEntry)) {
        opfXml = readStreamLimited(is, EpubCoverExtractor.MAX_OPF_SIZE);
      }

      // Extract metadata
      String title = extractTagText(opfXml, "dc:title");
      String author = extractTagText(opfXml, "dc:creator");
      if (title != null) title = decodeXmlEntities(title);
      if (author != null) author = decodeXmlEntities(author);

      // Find and extract cover
      String coverUri = null;
      String coverHref = findCoverHref(opfXml);
      if (coverHref != null) {
        String resolvedPath = resolveHrefPath(opfPath, coverHref);
        String decodedPath;
        try {
          decodedPath = URLDecoder.decode(resolvedPath, "UTF-8");
        } catch (Exception e) {
          decodedPath = resolvedPath;
        }

        // The decoded name is tried first, then the raw resolved path, matching the stream path's
        // two spellings.
        ZipEntry coverEntry = zipFile.getEntry(decodedPath);
        if (coverEntry == null) {
          coverEntry = zipFile.getEntry(resolvedPath);
        }
        if (coverEntry != null) {
          File coversFolder =
              SandboxPathResolver.INSTANCE.resolveUriToFile(context, coversDir);
          if (!coversFolder.exists()) {
            coversFolder.mkdirs();
          }
          String ext =
              StringsKt.substringAfterLast(coverHref, ".", "jpg")
                  .toLowerCase(Locale.ROOT);
          File coverFile = new File(coversFolder, bookId + "." + ext).getCanonicalFile();
          String canonicalPath = coverFile.getPath();
          String expectedPrefix = coversFolder.getCanonicalPath() + File.separator;
          if (!canonicalPath.startsWith(expectedPrefix)) {
            throw new Exception("Path traversal attempt detected in cover image path");
          }
          // Unlike the stream path, an oversized cover here throws out of the method, so no
          // metadata is returned either.
          try (InputStream coverStream = zipFile.getInputStream(coverEntry);
              FileOutputStream fos = new FileOutputStream(coverFile)) {
            byte[] buffer = new byte[4096];
            int len;
            long totalBytes = 0;
            while ((len = coverStream.read(buffer)) != -1) {
              totalBytes += len;
              if (totalBytes > EpubCoverExtractor.MAX_COVER_SIZE) {
                throw new IOException("Cover image exceeds 5MB limit");
              }
              fos.write(buffer, 0, len);
            }
            coverUri = "file://" + coverFile.getAbsolutePath();
          }
        }
      }

      WritableMap result = mapFactory.createMap();
      result.putString("title", title);
      result.putString("author", author);
      result.putString("coverUri", coverUri);

      return result;
    } finally {
      // Close errors are swallowed so they cannot replace the returned map or an exception already
      // in flight.
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (Exception ignore) {
        }
      }
    }
  }

  /**
   * Compared with '>', so a file of exactly this many bytes passes.
   */
  private static final long MAX_EPUB_FILE_SIZE = 2147483648L; // 2GB

  /**
   * Also compared with '>': 10000 entries pass, 10001 fail.
   */
  private static final int MAX_ZIP_ENTRY_COUNT = 10000;
  /**
   * Byte caps for container.xml, the OPF and the cover image; every check rejects only sizes
   * strictly above them.
   */
  private static final int MAX_METADATA_SIZE = 65536;
  private static final int MAX_OPF_SIZE = 2097152;
  private static final int MAX_COVER_SIZE = 5242880;

  /**
   * Checks, in order, the file length, the ZIP signature, then the presence and declared size of
   * container.xml and the OPF, logging the first failure and returning false.
   */
  public boolean validateEpubFile(Context context, String uriStr)
      throws java.io.FileNotFoundException {
    File localFile = null;
    try {
      localFile = SandboxPathResolver.INSTANCE.resolveUriToFile(context, uriStr);
      long fileSize = localFile.length();
      // Fewer than 4 bytes cannot hold the signature read below.
      if (fileSize < 4) {
        android.util.Log.w("ElleNex",
            "validateEpubNative: File too short (" + fileSize + " bytes) for " + uriStr);
        return false;
      }
      if (fileSize > MAX_EPUB_FILE_SIZE) {
        android.util.Log.w("ElleNex",
            "validateEpubNative: File size " + fileSize + " bytes exceeds 2GB limit for " + uriStr);
        return false;
      }
      // Read first 4 bytes to verify ZIP local file header signature (0x04034b50)
      java.io.FileInputStream fis = new java.io.FileInputStream(localFile);
      byte[] header = new byte[4];
      int read = fis.read(header);
      fis.close();
      // A short read fails too, since read may return fewer than the 4 bytes requested.
      if (read != 4 || header[0] != 0x50 || header[1] != 0x4B || header[2] != 0x03 || header[3] != 0x04) {
        android.util.Log.w("ElleNex",
            "validateEpubNative: Invalid ZIP signature for " + uriStr);
        return false;
      }

      try (ZipFile zipFile = new ZipFile(localFile)) {
        ZipEntry containerEntry = zipFile.getEntry("META-INF/container.xml");
        if (containerEntry == null) {
          android.util.Log.w("ElleNex",
              "validateEpubNative: META-INF/container.xml not found in " + uriStr);
          zipFile.close();
          return false;
        }
        // getSize returns -1 when the size is unknown, which passes this test; readStreamLimited
        // still caps the bytes actually read.
        if (containerEntry.getSize() > MAX_METADATA_SIZE) {
          android.util.Log.w("ElleNex",
              "validateEpubNative: container.xml size " + containerEntry.getSize() + " bytes exceeds 64KB limit in " + uriStr);
          zipFile.close();
          return false;
        }
        String containerXml;
        try (InputStream is = zipFile.getInputStream(containerEntry)) {
          containerXml = readStreamLimited(is, MAX_METADATA_SIZE);
        }
        String opfPath = findOpfPath(containerXml);
        if (opfPath == null) {
          android.util.Log.w("ElleNex",
              "validateEpubNative: OPF path not found in container.xml for " + uriStr);
          zipFile.close();
          return false;
        }
        ZipEntry opfEntry = zipFile.getEntry(opfPath);
        if (opfEntry == null) {
          android.util.Log.w("ElleNex",
              "validateEpubNative: OPF entry not found at " + opfPath + " in " + uriStr);
          zipFile.close();
          return false;
        }
        if (opfEntry.getSize() > MAX_OPF_SIZE) {
          android.util.Log.w("ElleNex",
              "validateEpubNative: OPF file size " + opfEntry.getSize() + " bytes exceeds 2MB limit in " + uriStr);
          zipFile.close();
          return false;
        }
        zipFile.close();
      }
      if (uriStr.startsWith("content://") && localFile.exists()) {
        localFile.delete();
      }
      return true;
    } catch (java.io.FileNotFoundException e) {
      throw e;
    } catch (Exception e) {
      android.util.Log.w("ElleNex", "validateEpubNative error validating " + uriStr, e);
      return false;
    } finally {
      if (uriStr.startsWith("content://")) {
        if (localFile != null && localFile.exists()) localFile.delete();
      }
    }
  }

}
