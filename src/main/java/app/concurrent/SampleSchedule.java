package app.concurrent;

import W5.H_2;
import W5.o_2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import o6.d_2;

public final class SampleSchedule {
    private final int scale;

    public SampleSchedule(int i) {
        this.scale = i;
    }

    public final Map computeSchedule(int millis, int count, int factor) {
        float total = d_2.b(d_2.g(d_2.c(factor, 1), this.scale) * toSeconds(millis), 0.0f);
        float step = count / d_2.f(total, count);
        Iterable range = d_2.n(0, count);
        Map schedule = new LinkedHashMap(d_2.c(H_2.d(o_2.v(range, 10)), 16));
        Iterator it = range.iterator();
        int current = 0;
        // Each index maps to the most recent index that fell on a step boundary.
        while (it.hasNext()) {
            Object next = it.next();
            // The float remainder is truncated, so an index less than 1 past a multiple of step
            // starts a new run. For example, step 2.5 over 0..5 maps to 0,0,0,3,3,5.
            if (((int) (((Number) next).intValue() % step)) == 0) {
                current = ((Number) next).intValue();
            }
            schedule.put(next, Integer.valueOf(current));
        }
        return schedule;
    }

    public final float toSeconds(int i) {
        // 1500 ms gives 1.5.
        return i / 1000.0f;
    }
}
