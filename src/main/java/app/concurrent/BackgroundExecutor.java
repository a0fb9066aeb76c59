/*
 * Runs submitted tasks on one shared cached thread pool whose threads are created at minimum
 * priority; idle threads are reused and new ones are started on demand, with no bound on their
 * number.
 */
package app.concurrent;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class BackgroundExecutor {
    public static final BackgroundExecutor instance = new BackgroundExecutor();
    private static final ThreadFactory threadFactory = runnable -> {
        Thread thread = new Thread(runnable);
        // At Thread.MIN_PRIORITY these tasks yield to threads at normal priority.
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    };
    private static final ExecutorService executor = Executors.newCachedThreadPool(threadFactory);

    private BackgroundExecutor() {
    }

    public final void execute(Runnable task) {
        // A null task is rejected before it reaches the pool.
        Intrinsics.checkNotNullParameter(task, "task");
        executor.execute(task);
    }
}
