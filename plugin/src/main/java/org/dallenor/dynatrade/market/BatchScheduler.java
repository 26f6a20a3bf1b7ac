/*
 * Runs a callback on the platform's synchronous repeating scheduler at an interval read from
 * config, and tracks when the next run is due so secondsUntilNextRun can report a countdown. start
 * cancels any earlier task before scheduling a new one, using the interval as both delay and
 * period. stop cancels the task and clears the countdown. The countdown moves forward only after
 * the callback returns normally.
 */
package org.dallenor.dynatrade.market;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.platform.PlatformScheduler;

public final class BatchScheduler {
    /**
     * At 20 ticks per second, 6,000 ticks is 300 seconds.
     */
    static final long DEFAULT_INTERVAL_TICKS = 6_000L;
    private static final String LOG_SCHEDULER = "[scheduler] ";

    private final Plugin plugin;
    private final PlatformScheduler scheduler;
    private final Runnable cycleCallback;
    private final Logger logger;

    private volatile PlatformScheduler.TaskHandle taskHandle;
    private volatile long intervalTicks = DEFAULT_INTERVAL_TICKS;
    /**
     * -1 means no run is scheduled.
     */
    private volatile long nextRunAtMillis = -1L;

    public BatchScheduler(
            @NotNull Plugin plugin,
            @NotNull PlatformScheduler scheduler,
            @NotNull Runnable cycleCallback
    ) {
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.cycleCallback = cycleCallback;
        this.logger = plugin.getLogger();
    }

    public void start() {
        // Stopping first means repeated start calls never leave two tasks running.
        stop();

        intervalTicks = resolveIntervalTicks();
        // Integer division, used only for the log line: 30 ticks shows as 1s.
        long intervalSec = intervalTicks / 20L;

        // Initialize schedule countdown before first tick runs.
        nextRunAtMillis = System.currentTimeMillis() + ticksToMillis(intervalTicks);

        // The first run comes after one interval, then one every interval.
        taskHandle = scheduler.runSyncRepeating(
                this::runCycleSafely,
                intervalTicks,
                intervalTicks
        );

        logger.info(LOG_SCHEDULER + "started interval=" + intervalTicks + "t (" + intervalSec + "s)");
    }

    public void stop() {
        if (taskHandle == null) {
            return;
        }
        taskHandle.cancel();
        taskHandle = null;
        nextRunAtMillis = -1L;
        logger.info(LOG_SCHEDULER + "stopped.");
    }

    public boolean isRunning() {
        return taskHandle != null;
    }

    public long intervalTicks() {
        return intervalTicks;
    }

    /**
     * When stopped, reports the full interval, at least 1 second. When running, the remaining time
     * is rounded up: 1,500 ms reports 2 and 1 ms reports 1. Once the due time has passed, it
     * reports 0.
     */
    public long secondsUntilNextRun() {
        if (!isRunning() || nextRunAtMillis < 0L) {
            return Math.max(1L, intervalTicks / 20L);
        }

        long remainingMillis = Math.max(0L, nextRunAtMillis - System.currentTimeMillis());
        return Math.max(0L, (remainingMillis + 999L) / 1_000L);
    }

    private long resolveIntervalTicks() {
        // Read on each start, so a changed value applies only after a restart of the schedule.
        long configured = plugin.getConfig().getLong("pricing.batch-interval-ticks", DEFAULT_INTERVAL_TICKS);
        long sanitized = sanitizeIntervalTicks(configured);
        if (sanitized != configured) {
            logger.warning(LOG_SCHEDULER + "invalid pricing.batch-interval-ticks=" + configured
                    + " expected=>0 fallback=" + DEFAULT_INTERVAL_TICKS + "t");
        }
        return sanitized;
    }

    /**
     * Zero and negative values, for example 0 or -20, become 6,000; resolveIntervalTicks then
     * warns because the result differs from the configured value.
     */
    static long sanitizeIntervalTicks(long configuredValue) {
        return configuredValue > 0L
            ? configuredValue
            : DEFAULT_INTERVAL_TICKS;
    }

    private void runCycleSafely() {
        if (isCycleLoggingEnabled()) {
            logger.info(LOG_SCHEDULER + "tick");
        }
        try {
            cycleCallback.run();
            // Moved forward only after a normal return. After an exception the old due time stays,
            // so the countdown reports 0 until a later run succeeds.
            nextRunAtMillis = System.currentTimeMillis() + ticksToMillis(intervalTicks);
        } catch (Exception exception) {
            logger.log(
                Level.SEVERE,
                    LOG_SCHEDULER + "cycle callback failed.",
                exception
            );
        }
    }

    /**
     * 50 ms per tick, the nominal 20 ticks per second: 6,000 ticks gives 300,000 ms.
     */
    private static long ticksToMillis(long ticks) {
        return ticks * 50L;
    }

    private boolean isCycleLoggingEnabled() {
        // Read on every tick rather than cached, so the current config value always applies.
        return plugin.getConfig().getBoolean("pricing.batch-tick-log-enabled", false);
    }
}
