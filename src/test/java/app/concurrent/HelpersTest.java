/*
 * Checks two concurrency helpers. BackgroundExecutor must hand work to a separate thread running
 * at minimum priority. SampleSchedule must map each index to the index where its sampling run
 * starts, including when the factor is clamped and when the duration is zero.
 */
package app.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void executeRunsTheTaskOnAnotherLowPriorityThread() throws Exception {
        CompletableFuture<Thread> ran = new CompletableFuture<>();
        BackgroundExecutor.instance.execute(() -> ran.complete(Thread.currentThread()));
        // The future carries the worker thread back to the test, and the five-second wait fails
        // the test rather than hanging if the task never runs.
        Thread worker = ran.get(5, TimeUnit.SECONDS);
        assertNotSame(Thread.currentThread(), worker);
        assertEquals(Thread.MIN_PRIORITY, worker.getPriority());
    }

    @Test
    public void scheduleMapsEachIndexToTheLastStepBoundary() {
        // factor 2 at 1.2 s gives 2.4 samples over 6 indexes: a step of 2.5.
        Map<?, ?> schedule = new SampleSchedule(10).computeSchedule(1200, 6, 2);
        // Comparing toArray lists relies on the map iterating its keys in ascending index order.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), Arrays.asList(schedule.keySet().toArray()));
        // With a step of 2.5 the boundaries fall at 0, 2.5 and 5. Indexes 3 and 4 lie past 2.5, so
        // they map to 3, the first whole index at or after that boundary.
        assertEquals(Arrays.asList(0, 0, 0, 3, 3, 5), Arrays.asList(schedule.values().toArray()));
    }

    @Test
    public void scheduleClampsTheFactorToScale() {
        // factor 9 is cut to scale 1: one sample a second, so 3 s over 3 indexes steps by 1.
        Map<?, ?> schedule = new SampleSchedule(1).computeSchedule(3000, 3, 9);
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(schedule.values().toArray()));
        // No time at all gives an infinite step: only index 0 starts a run.
        Map<?, ?> none = new SampleSchedule(4).computeSchedule(0, 3, 2);
        assertTrue(none.values().stream().allMatch(v -> v.equals(0)));
    }
}
