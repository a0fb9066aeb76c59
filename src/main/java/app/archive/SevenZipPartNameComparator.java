/*
 * Sorts volume files before they are read in sequence. Names compare as plain strings, so with
 * three-digit suffixes .001 precedes .002 and .010.
 */
package app.archive;

import java.io.File;
import java.util.Comparator;

/** Orders split-7z part files by file name. */
public final class SevenZipPartNameComparator implements Comparator {
        @Override
        public final int compare(Object o1, Object o2) {
            File file1 = (File) o1;
            File file2 = (File) o2;
            return kotlin.comparisons.ComparisonsKt.compareValues(

                    file1.getName(),

                    file2.getName()
            );
        }
    }
