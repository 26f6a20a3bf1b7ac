package org.dallenor.dynatrade.platform;

/**
 * Platform-agnostic task scheduling abstraction.
 */
public interface PlatformScheduler {

    /** A handle to a scheduled task, allowing cancellation. */
    interface TaskHandle {
        /**
         * Cancelling must stop the task from running again and is safe to call more than once.
         */
        void cancel();
        /**
         * Reports the platform task's cancelled state; a task that simply finished may not count
         * as cancelled.
         */
        boolean isCancelled();
    }

    /** Run a task synchronously (on the main server thread). */
    TaskHandle runSync(Runnable task);

    /** Run a task asynchronously (off the main server thread). */
    TaskHandle runAsync(Runnable task);

    /** Schedule a repeating synchronous task with a delay before first execution. */
    TaskHandle runSyncRepeating(Runnable task, long delayTicks, long periodTicks);

    /** Schedule a repeating asynchronous task with a delay before first execution. */
    TaskHandle runAsyncRepeating(Runnable task, long delayTicks, long periodTicks);

    /** Schedule a single synchronous task after a delay. */
    TaskHandle runSyncLater(Runnable task, long delayTicks);

    /** Schedule a single asynchronous task after a delay. */
    TaskHandle runAsyncLater(Runnable task, long delayTicks);

    /** Cancel a scheduled task. No-op if handle is null. */
    void cancelTask(TaskHandle handle);

    /** Cancel all tasks managed by this scheduler. */
    void cancelAllTasks();

    /** Returns true if the current thread is the server's primary/main thread. */
    boolean isPrimaryThread();

    /** Returns true if the plugin is enabled. */
    boolean isPluginEnabled();
}
