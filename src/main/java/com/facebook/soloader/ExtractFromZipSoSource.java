/*
 * Pulls native libraries out of a zip file for the G base class. A regex selects the entries.
 * Among entries with the same output name, the one whose index from SysUtil.e is lowest wins. The
 * unpacker owns an open ZipFile and caches the chosen entries. It hands each entry's stream to the
 * base class's copy routine, together with a shared buffer, to write into a target directory.
 */
package com.facebook.soloader;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * {@link G} implementation that extracts the shared libraries for the supported ABIs from a zip
 * file.
 */
public class ExtractFromZipSoSource extends G {

  /**
   * This is the zip archive that every unpacker reopens.
   */
  protected final File f;
  /**
   * This is the regex source, compiled anew on each scan. Its last two capturing groups supply the
   * lookup name and the output name.
   */
  protected final String g;

  public ExtractFromZipSoSource(
      Context context, String name, File zipFile, String soNamePattern) {
    super(context, name);
    this.f = zipFile;
    this.g = soNamePattern;
  }

  @Override
  public String c() {
    return "ExtractFromZipSoSource";
  }

  /**
   * A new unpacker, with its own open ZipFile, is made per call, and the caller must close it.
   */
  @Override
  protected e_2 q() throws IOException {
    return new b_2(this);
  }

  /**
   * If resolving the canonical path fails, the bare file name is used instead.
   */
  @Override
  public String toString() {
    try {
      return this.f.getCanonicalPath();
    } catch (IOException e) {
      return this.f.getName();
    }
  }

  /** Returns whether the zip file contains any library for a supported ABI. */
  public boolean v() throws IOException {
    // This calls z directly, so a scan, and the call to t on the source, happen on every
    // invocation. The zip is closed again on return.
    try (b_2 unpacker = new b_2(this)) {
      return unpacker.z().length != 0;
    }
  }

  /**
   * The ZipFile opened in the constructor stays open until close is called.
   */
  protected class b_2 extends G.e_2 {

    protected a_2[] f;

    private final ZipFile g;

    private final G h;

    b_2(G source) throws IOException {
      this.g = new ZipFile(ExtractFromZipSoSource.this.f);
      this.h = source;
    }

    /**
     * The first call scans the archive; later calls return the cached array without rescanning.
     */
    a_2[] A() {
      final a_2[] entries = this.f;
      if (entries != null) {
        return entries;
      }
      return this.f = this.z();
    }

    @Override
    public void close() throws IOException {
      this.g.close();
    }

    @Override
    public final G.c_2[] l() {
      return this.A();
    }

    @Override
    public void n(final File targetDirectory) throws IOException {
      final byte[] buffer = new byte[32768];
      for (final a_2 soEntry : this.A()) {
        InputStream is = this.g.getInputStream(soEntry.h);
        try (G.d_2 entry = new G.d_2(soEntry, is)) {
          // The entry owns the stream from here on.
          is = null;
          c(entry, buffer, targetDirectory);
        } catch (final Throwable e) {
          // The stream is closed here only when wrapping it in d_2 failed. Once wrapped, closing
          // the entry is left to try-with-resources.
          if (is != null) {
            is.close();
          }
          throw e;
        }
      }
    }

    a_2[] z() {
      final AbstractCollection<String> inputSoNames = new LinkedHashSet<>();
      final HashMap<String, a_2> entryMap = new HashMap<>();
      final Pattern soNamePattern = Pattern.compile(ExtractFromZipSoSource.this.g);
      final String[] supportedAbis = SysUtil.j();

      final Enumeration<? extends ZipEntry> zipEntries = this.g.entries();
      while (zipEntries.hasMoreElements()) {
        final ZipEntry zipEntry = zipEntries.nextElement();
        final Matcher matcher = soNamePattern.matcher(zipEntry.getName());
        if (!matcher.matches()) {
          continue;
        }
        final int groupCount = matcher.groupCount();

        //noinspection ConstantConditions
        final String inputSoName = matcher.group(groupCount - 1);
        //noinspection ConstantConditions
        final String outputSoName = matcher.group(groupCount);

        // Entries whose name gives a negative index here are dropped; otherwise the index becomes
        // the entry's priority.
        final int abiIndex = SysUtil.e(supportedAbis, inputSoName);
        if (abiIndex < 0) {
          continue;
        }
        // The LinkedHashSet keeps first-seen order without duplicates, and includes names whose
        // entries later lose to a lower index.
        inputSoNames.add(inputSoName);

        // Keeps the entry with the lowest ABI index for each output name.
        final a_2 existingSoEntry = entryMap.get(outputSoName);
        // Because the test is strict, on equal indexes the entry seen first in zip order is kept.
        // Indexes 2 then 0 for one output name leave the 0 entry.
        if (existingSoEntry == null || abiIndex < existingSoEntry.i) {
          entryMap.put(outputSoName, new a_2(outputSoName, zipEntry, abiIndex));
        }
      }

      // Passes every matched library name to the source.
      h.t(inputSoNames.toArray(new String[inputSoNames.size()]));

      // HashMap order is arbitrary, so the sort that follows is what makes the result order
      // repeatable.
      final a_2[] entries = entryMap.values().toArray(new a_2[entryMap.size()]);

      // Sorts the entries by library name.
      Arrays.sort(entries);

      return entries;
    }
  }

  /**
   * Pairs a zip entry with its priority index. The entry's CRC, as a decimal string, is passed to
   * the parent constructor.
   */
  protected static final class a_2 extends c_2 implements Comparable<a_2> {

    final ZipEntry h;
    final int i;

    a_2(final String soName, final ZipEntry zipEntry, final int priority) {
      super(soName, String.valueOf(zipEntry.getCrc()));
      this.h = zipEntry;
      this.i = priority;
    }

    @Override
    public int compareTo(a_2 that) {
      return e(that);
    }

    /**
     * Compares only the inherited field f, while equals uses the zip entry and the priority. A
     * result of zero therefore does not imply equals.
     */
    public int e(a_2 that) {
      return f.compareTo(that.f);
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || this.getClass() != o.getClass()) {
        return false;
      }
      final a_2 soEntry = (a_2) o;
      return this.h.equals(soEntry.h) && this.i == soEntry.i;
    }

    @Override
    public int hashCode() {
      // This uses the same two fields as equals, so equal objects get equal hash codes.
      return this.i * 31 + this.h.hashCode();
    }
  }
}
