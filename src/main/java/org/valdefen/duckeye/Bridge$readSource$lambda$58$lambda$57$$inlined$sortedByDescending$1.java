/*
 * A comparator that orders File objects by last-modified time, newest first. After sorting, the
 * most recently written file comes first.
 */
package org.valdefen.duckeye;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class Bridge$readSource$lambda$58$lambda$57$$inlined$sortedByDescending$1<T> implements Comparator {
    @Override
    public final int compare(Object t, Object t1) {
        // The arguments are swapped (t1 before t), which turns the ascending compareValues into a
        // descending order.
        return ComparisonsKt.compareValues(((File) t1).lastModified(), ((File) t).lastModified());
    }
}
