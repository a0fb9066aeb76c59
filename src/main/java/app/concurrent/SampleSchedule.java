/*
 * Maps each index in 0 until count to the index of the most recent sampling step, where the number
 * of steps comes from a time span scaled by a clamped factor.
 */
package app.concurrent;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.ranges.RangesKt;

public final class SampleSchedule {
    private final int scale;

    public SampleSchedule(int i) {
        this.scale = i;
    }

    public final Map computeSchedule(int millis, int count, int factor) {
        // The factor is raised to at least 1, then capped at scale, then multiplied by the span in
        // seconds; for example scale 4, factor 2 and millis 1500 give total 3.0.
        float total = RangesKt.coerceAtLeast(RangesKt.coerceAtMost(RangesKt.coerceAtLeast(factor, 1), this.scale) * toSeconds(millis), 0.0f);
        // With count 10 and total 3.0, step is 10 / 3.0 = 3.33; 4 % 3.33 and 7 % 3.33 truncate to
        // 0, so indices 0–3 map to 0, 4–6 map to 4 and 7–9 map to 7. A total of 0 makes step
        // infinite, so every index maps to 0.
        float step = count / RangesKt.coerceAtMost(total, count);
        Iterable range = RangesKt.until(0, count);
        Map schedule = new LinkedHashMap(RangesKt.coerceAtLeast(MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(range, 10)), 16));
        Iterator it = range.iterator();
        int current = 0;
        // Each index maps to the most recent index that fell on a step boundary.
        while (it.hasNext()) {
            Object next = it.next();
            if (((int) (((Number) next).intValue() % step)) == 0) {
                current = ((Number) next).intValue();
            }
            schedule.put(next, Integer.valueOf(current));
        }
        return schedule;
    }

    public final float toSeconds(int i) {
        return i / 1000.0f;
    }
}
