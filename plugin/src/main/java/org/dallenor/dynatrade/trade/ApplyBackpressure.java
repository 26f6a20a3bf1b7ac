/*
 * Holds trade apply tasks that have already been durably committed, in a bounded queue that is
 * drained a few at a time. Admission takes two steps: reserveSlot raises the atomic reservedCount,
 * then enqueue places the task, and releaseReservedSlot returns a reservation when no task
 * follows. drainTick, drainAll and discardAll poll tasks and lower the count once per task, so
 * reservedCount covers both slots still waiting for a task and tasks sitting in the queue, and it
 * is the pending figure reported everywhere. Metrics are updated on each depth change, and a
 * single warning fires once 75% of capacity is reached.
 */
package org.dallenor.dynatrade.trade;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Bounded queue of durably committed trades whose apply step is drained
 * in limited batches per tick.
 */
final class ApplyBackpressure {

    public static final int MAX_PENDING_GLOBAL = 512;
    public static final int MAX_PENDING_PER_PLAYER = 8;
    public static final int MAX_APPLY_PER_TICK = 8;
    static final int DEFAULT_PRE_CYCLE_DRAIN_LIMIT = 20;
    private static final String LOG_APPLY_BACKPRESSURE = "[apply-backpressure] ";
    private static final String LOG_APPLY_DRAIN = "[apply-drain] ";

    private final ArrayBlockingQueue<ApplyTask> queue;
    // Reserved capacity to avoid overshoot between queue slot accounting and queued count.
    private final AtomicInteger reservedCount = new AtomicInteger();
    private final AtomicInteger reservedPeak = new AtomicInteger();
    private final AtomicInteger highWaterWarningState = new AtomicInteger();
    private final int maxPending;
    private final int maxApplyPerTick;
    private final long drainDeadlineNanos;
    private final Logger logger;
    private final Consumer<String> timingLogger;
    private final TradeMetrics tradeMetrics;
    private final TradeLifecycleMetrics tradeLifecycleMetrics;
    private final LongAdder queueFullCount = new LongAdder();
    private final LongAdder directFallbackCount = new LongAdder();

    ApplyBackpressure(int maxPending,
                      int maxApplyPerTick,
                      long drainDeadlineMillis,
                      @NotNull Logger logger,
                      @NotNull Consumer<String> timingLogger,
                      @NotNull TradeMetrics tradeMetrics,
                      @NotNull TradeLifecycleMetrics tradeLifecycleMetrics) {
        // Capacity is at least 1, and the queue is sized to match, so a reserved slot always has
        // room in the queue while the counts agree.
        this.maxPending = Math.max(1, maxPending);
        this.queue = new ArrayBlockingQueue<>(this.maxPending);
        this.maxApplyPerTick = Math.max(1, maxApplyPerTick);
        // A deadline of 0 or less becomes the Long.MAX_VALUE sentinel, which hasTimeRemaining
        // reads as no time limit; 5 ms becomes 5,000,000 ns.
        this.drainDeadlineNanos = drainDeadlineMillis <= 0L
                ? Long.MAX_VALUE
                : drainDeadlineMillis * 1_000_000L;
        this.logger = logger;
        this.timingLogger = timingLogger;
        this.tradeMetrics = tradeMetrics;
        this.tradeLifecycleMetrics = tradeLifecycleMetrics;
    }

    boolean reserveSlot() {
        // Atomic reservation avoids temporary overshoot between reserve and queue materialization.
        while (true) {
            // Compare-and-set loop: if another thread changes the count between the read and the
            // set, the set fails and the check is retried with the new value. With capacity 512, a
            // caller that sees 511 takes slot 512, and the next caller sees 512 and is refused.
            int current = reservedCount.get();
            if (current >= maxPending) {
                queueFullCount.increment();
                logger.warning(LOG_APPLY_BACKPRESSURE + "queue full, trades will be rejected capacity=" + maxPending + " pending=" + current);
                return false;
            }
            int next = current + 1;
            if (reservedCount.compareAndSet(current, next)) {
                updatePeak(next);
                tradeMetrics.recordRuntimeApplyQueueDepth(next);
                maybeWarnHighWater(next);
                return true;
            }
        }
    }

    boolean enqueue(@NotNull ApplyTask task) {
        // Enqueue only after reserveSlot() for the same admission attempt.
        int queued = queue.size();
        int reserved = reservedCount.get();
        // Every queued task still holds its reservation, so a new task needs reserved to be
        // greater than queued; with reserved 3 and queued 3 there is no free reservation.
        // Returning false here or below leaves reservedCount unchanged.
        if (reserved <= queued) {
            logger.severe(LOG_APPLY_BACKPRESSURE + "enqueue attempted without reserved slot"
                    + " reserved=" + reserved
                    + " queued=" + queued
                    + " capacity=" + maxPending
                    + " item=" + task.signal().itemKey()
                    + " player=" + task.signal().playerName()
                    + " operationId=" + task.signal().operationId());
            return false;
        }
        // offer fails only when the queue is already at capacity, which means the two counts have
        // drifted apart.
        if (!queue.offer(task)) {
            queueFullCount.increment();
            logger.severe(LOG_APPLY_BACKPRESSURE + "reserved slot could not be materialized into queue"
                    + " capacity=" + maxPending
                    + " reserved=" + reserved
                    + " queued=" + queued
                    + " item=" + task.signal().itemKey()
                    + " player=" + task.signal().playerName()
                    + " operationId=" + task.signal().operationId());
            return false;
        }
        logger.fine(() -> LOG_APPLY_BACKPRESSURE + "enqueue"
                + " reserved=" + reservedCount.get()
                + " queued=" + queue.size()
                + " item=" + task.signal().itemKey()
                + " player=" + task.signal().playerName()
                + " operationId=" + task.signal().operationId());
        return true;
    }

    void releaseReservedSlot() {
        decrementReservedWithSkewGuard("release");
    }

    int pendingCount() {
        return reservedCount.get();
    }

    int maxPending() {
        return maxPending;
    }

    long queueFullCount() {
        return queueFullCount.sum();
    }

    long directFallbackCount() {
        return directFallbackCount.sum();
    }

    int drainTick() {
        int processed = 0;
        long startedAtNanos = System.nanoTime();
        // A tick stops at maxApplyPerTick tasks, at the time deadline, or when the queue is empty,
        // whichever comes first.
        while (processed < maxApplyPerTick && hasTimeRemaining(startedAtNanos)) {
            ApplyTask task = queue.poll();
            if (task == null) {
                break;
            }
            long applyStartedAtNanos = System.nanoTime();

            // Queue wait is measured from the task's durable commit timestamp, so it assumes that
            // value was taken from System.nanoTime as well.
            long queueWaitNanos = applyStartedAtNanos - task.durableCommittedAtNanos();
            try {
                tradeLifecycleMetrics.recordApplyStarted(task.signal());
                task.applyOperation().run();
                long applyNanos = System.nanoTime() - applyStartedAtNanos;
                long totalNanos = queueWaitNanos + applyNanos;
                tradeMetrics.recordRuntimeApply(applyNanos);
                timingLogger.accept(LOG_APPLY_DRAIN
                        + "queueWait=" + toMillis(queueWaitNanos) + "ms"
                        + " apply=" + toMillis(applyNanos) + "ms"
                        + " total=" + toMillis(totalNanos) + "ms"
                        + " item=" + task.signal().itemKey()
                        + " player=" + task.signal().playerName()
                        + " operationId=" + task.signal().operationId()
                        + " pending=" + reservedCount.get());
            } finally {
                // The count drops even if applyOperation throws; the exception then leaves
                // drainTick before processed is incremented and before the per-tick metrics are
                // recorded.
                decrementReservedWithSkewGuard("drain");
            }
            processed++;
        }
        if (processed > 0) {
            tradeMetrics.recordRuntimeApplyPerTick(processed);
        }
        // Drain time is recorded only when work was done or work remains, so idle ticks leave the
        // metric alone.
        if (processed > 0 || reservedCount.get() > 0) {
            tradeMetrics.recordRuntimeApplyQueueDrain(System.nanoTime() - startedAtNanos);
        }
        // The budget counts as exhausted only when work remains and the loop stopped on its count
        // or time limit, not because the queue ran empty.
        if (reservedCount.get() > 0
                && (processed >= maxApplyPerTick || !hasTimeRemaining(startedAtNanos))) {
            tradeMetrics.recordRuntimeApplyBudgetExhausted();
        }
        if (processed > 0 || reservedCount.get() > 0) {
            int remaining = reservedCount.get();
            int processedThisTick = processed;
            logger.fine(() -> LOG_APPLY_BACKPRESSURE + "drain"
                    + " processed=" + processedThisTick
                    + " pending=" + remaining
                    + " maxPerTick=" + maxApplyPerTick);
        }
        return processed;
    }

    /**
     * Runs ticks until nothing is pending or a tick processes nothing; the second exit covers
     * reservations that have no queued task yet, which would otherwise keep the loop spinning.
     */
    int drainAll() {
        int totalProcessed = 0;
        while (reservedCount.get() > 0) {
            int processed = drainTick();
            if (processed <= 0) {
                break;
            }
            totalProcessed += processed;
        }
        return totalProcessed;
    }

    /**
     * Takes only tasks actually in the queue; reservations without a task stay counted. The
     * decrement runs in finally, so a consumer that throws still lowers the count, but the
     * exception ends the loop.
     */
    int discardAll(@NotNull Consumer<ApplyTask> discardConsumer) {
        int discarded = 0;
        while (true) {
            ApplyTask task = queue.poll();
            if (task == null) {
                return discarded;
            }
            try {
                discardConsumer.accept(task);
            } finally {
                decrementReservedWithSkewGuard("discard");
                discarded++;
            }
        }
    }

    /**
     * If the count goes negative because there were more decrements than reservations, it is reset
     * to the real queue size; for example, an extra release at 0 gives -1, which is corrected to
     * queue.size().
     */
    private void decrementReservedWithSkewGuard(@NotNull String context) {
        int pending = reservedCount.decrementAndGet();
        if (pending >= 0) {
            tradeMetrics.recordRuntimeApplyQueueDepth(pending);
            return;
        }
        int correctedPending = queue.size();
        reservedCount.set(correctedPending);
        tradeMetrics.recordRuntimeApplyQueueDepth(correctedPending);
        logger.severe(LOG_APPLY_BACKPRESSURE + "pending counter skew detected"
                + " context=" + context
                + " pendingAfterDecrement=" + pending
                + " correctedPending=" + correctedPending
                + " capacity=" + maxPending);
    }

    /**
     * The limit is checked only between ticks, so the total can overshoot it: with maxTotal 20 and
     * 8 per tick, enough tasks give 8, then 16, then 24. A maxTotal of 0 or less is treated as 1.
     */
    int drainAll(int maxTotal) {
        int safeLimit = Math.max(1, maxTotal);
        int totalProcessed = 0;
        while (reservedCount.get() > 0 && totalProcessed < safeLimit) {
            int processed = drainTick();
            if (processed <= 0) {
                break;
            }
            totalProcessed += processed;
        }
        return totalProcessed;
    }

    int peakPendingCount() {
        return reservedPeak.get();
    }

    private void maybeWarnHighWater(int pending) {
        // With capacity 512 the threshold is ceil(384.0) = 384. The flag lets the warning fire
        // only once until a later reserveSlot sees pending below the threshold and resets it.
        int warnThreshold = Math.max(1, (int) Math.ceil(maxPending * 0.75d));
        if (pending >= warnThreshold) {
            if (!highWaterWarningState.compareAndSet(0, 1)) {
                return;
            }
            logger.warning(LOG_APPLY_BACKPRESSURE + "queue at 75% capacity pending=" + pending + " capacity=" + maxPending);
            return;
        }
        highWaterWarningState.set(0);
    }

    /**
     * Raises the peak monotonically; a failed compare-and-set means another thread raised it
     * first, so the check is repeated.
     */
    private void updatePeak(int value) {
        while (true) {
            int currentPeak = reservedPeak.get();
            if (value <= currentPeak) {
                return;
            }
            if (reservedPeak.compareAndSet(currentPeak, value)) {
                return;
            }
        }
    }

    private boolean hasTimeRemaining(long startedAtNanos) {
        if (drainDeadlineNanos == Long.MAX_VALUE) {
            return true;
        }
        // Comparing an elapsed difference instead of absolute values keeps the check correct
        // across System.nanoTime wraparound.
        return System.nanoTime() - startedAtNanos < drainDeadlineNanos;
    }

    private static long toMillis(long nanos) {
        return nanos / 1_000_000L;
    }

    record ApplyTask(
            @NotNull MarketTradeService.TradeSignal signal,
            long durableCommittedAtNanos,
            @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
            @NotNull Runnable applyOperation
    ) {
    }
}
