/*
 * Groups trade journal entries into batches, writes each batch through a sink, and reports the
 * outcome to each trade's callbacks. Callers hand entries to submit, which queues them under a
 * shared monitor and either asks for an immediate flush once the queue reaches the batch size or
 * arms a one-shot deadline timer. Each flush runs on the supplied executor: it drains up to one
 * batch, appends it outside the lock, fires the commit or failure callbacks, then re-arms itself
 * if entries remain. Closing fails or hands back queued entries, and the pendingTrades counter
 * tracks every trade that has not yet reached a callback or been abandoned.
 */
package org.dallenor.dynatrade.trade;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeJournalEntry;

final class TradeDurabilityWorker implements AutoCloseable {
    /**
     * Writes one batch durably; the returned result carries success, a failure message, and the
     * append and fsync durations that feed the metrics.
     */
    interface BatchSink {
        @NotNull
        PendingSignalStore.BatchAppendResult appendBatch(@NotNull List<TradeJournalEntry> entries);
    }

    private static final String LOG_DURABILITY = "[trade-durability] ";

    /**
     * One queued trade with its two callbacks; enqueuedAtNanos comes from System.nanoTime and is
     * used only for elapsed-time metrics.
     */
    private record PendingTrade(
            @NotNull TradeJournalEntry journalEntry,
            @NotNull Consumer<Long> onCommitted,
            long enqueuedAtNanos,
            @NotNull Consumer<String> onFailed
    ) {
    }

    /**
     * Point-in-time copy of the counters; each field is read on its own, so the values need not be
     * mutually consistent.
     */
    record MetricsSnapshot(
            long committedBatches,
            long failedBatches,
            long deadlineHitCount,
            long maxSizeHitCount,
            int lastBatchSize,
            int lastQueueDepth,
            long lastAppendNanos,
            long lastFsyncNanos
    ) {
    }

    /**
     * Guards queue, closed and the flag transitions together; flushWithTimeout also waits on it.
     */
    private final Object monitor = new Object();
    private final ArrayDeque<PendingTrade> queue = new ArrayDeque<>();
    private final Executor serialExecutor;
    private final ScheduledExecutorService scheduler;
    private final BatchSink batchSink;
    private final Logger logger;
    private final TradeMetrics tradeMetrics;
    private final int maxBatchSize;
    private final long batchDeadlineMillis;
    /**
     * When true, close and closeAndReturnAbandoned shut the scheduler down, cancelling any pending
     * deadline timer.
     */
    private final boolean ownsScheduler;
    private final AtomicLong committedBatches = new AtomicLong();
    private final AtomicLong failedBatches = new AtomicLong();
    private final AtomicLong deadlineHitCount = new AtomicLong();
    private final AtomicLong maxSizeHitCount = new AtomicLong();
    /**
     * Counts trades from submit until their callback has run or close has abandoned them, so it
     * includes the batch being written.
     */
    private final AtomicInteger pendingTrades = new AtomicInteger();

    private volatile boolean closed;
    /**
     * Set while a flush task sits on the executor but has not yet started, so repeated triggers
     * add only one task.
     */
    private volatile boolean flushQueued;
    /**
     * Set while a deadline timer is armed, so a burst of small submits shares a single timer.
     */
    private volatile boolean deadlineScheduled;
    /**
     * Snapshot of the batch currently being appended, exposed so closeAndReturnAbandoned can
     * report in-flight entries.
     */
    private volatile List<PendingTrade> currentBatch = List.of();
    private volatile int lastBatchSize;
    private volatile int lastQueueDepth;
    private volatile long lastAppendNanos;
    private volatile long lastFsyncNanos;

    TradeDurabilityWorker(
            @NotNull Executor serialExecutor,
            @NotNull ScheduledExecutorService scheduler,
            boolean ownsScheduler,
            @NotNull BatchSink batchSink,
            @NotNull Logger logger,
            @NotNull TradeMetrics tradeMetrics,
            int maxBatchSize,
            long batchDeadlineMillis
    ) {
        this.serialExecutor = serialExecutor;
        this.scheduler = scheduler;
        this.ownsScheduler = ownsScheduler;
        this.batchSink = batchSink;
        this.logger = logger;
        this.tradeMetrics = tradeMetrics;
        // Clamps settings: a batch size of 0 becomes 1, so every submit triggers a flush, and a
        // negative deadline becomes 0, so the timer fires at once.
        this.maxBatchSize = Math.max(1, maxBatchSize);
        this.batchDeadlineMillis = Math.max(0L, batchDeadlineMillis);
    }

    /**
     * Either rejects immediately through onFailed when closed, or queues the trade and returns
     * without waiting for the write.
     */
    void submit(
            @NotNull TradeJournalEntry journalEntry,
            @NotNull Consumer<Long> onCommitted,
            @NotNull Consumer<String> onFailed
    ) {
        synchronized (this.monitor) {
            if (this.closed) {
                onFailed.accept("durability-worker-closed");
                return;
            }
            this.queue.addLast(new PendingTrade(journalEntry, onCommitted, System.nanoTime(), onFailed));
            this.pendingTrades.incrementAndGet();
            // Example with maxBatchSize 50: the 50th queued trade triggers an immediate flush,
            // while the first 49 only rely on the deadline timer.
            if (this.queue.size() >= this.maxBatchSize) {
                this.maxSizeHitCount.incrementAndGet();
                this.tradeMetrics.recordDurabilityMaxSizeHit();
                queueImmediateFlushLocked();
            } else {
                scheduleDeadlineFlushLocked();
            }
        }
    }

    int pendingCount() {
        return this.pendingTrades.get();
    }

    /**
     * Returns true once nothing is pending or the worker is closed, and false on timeout or
     * interrupt; a negative timeout is treated as 0.
     */
    boolean flushWithTimeout(long timeoutMs) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMs));
        synchronized (this.monitor) {
            if (this.closed || this.pendingTrades.get() == 0) {
                return true;
            }
            queueImmediateFlushLocked();
        }
        // Polls every 10 ms because the monitor is only waited on here, and re-checks the state
        // under the lock each time.
        while (System.nanoTime() < deadline) {
            synchronized (this.monitor) {
                if (this.closed || this.pendingTrades.get() == 0) {
                    return true;
                }
                try {
                    this.monitor.wait(10L);
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag so the caller can still see it, and reports that
                    // the flush did not finish.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        synchronized (this.monitor) {
            return this.closed || this.pendingTrades.get() == 0;
        }
    }

    @NotNull
    MetricsSnapshot snapshotMetrics() {
        return new MetricsSnapshot(
                this.committedBatches.get(),
                this.failedBatches.get(),
                this.deadlineHitCount.get(),
                this.maxSizeHitCount.get(),
                this.lastBatchSize,
                this.lastQueueDepth,
                this.lastAppendNanos,
                this.lastFsyncNanos
        );
    }

    /**
     * Fails every queued trade with a fixed reason; a batch already being appended is left to
     * finish and report through its own callbacks.
     */
    @Override
    public void close() {
        List<PendingTrade> abandoned;
        synchronized (this.monitor) {
            this.closed = true;
            // Copies and clears the queue under the lock so a flush starting concurrently cannot
            // take these trades too.
            abandoned = new ArrayList<>(this.queue);
            this.queue.clear();
        }
        for (PendingTrade pendingTrade : abandoned) {
            try {
                pendingTrade.onFailed().accept("durability-worker-closed");
            } catch (RuntimeException exception) {
                this.logger.severe(LOG_DURABILITY
                        + "failure callback threw during close operationId="
                        + pendingTrade.journalEntry().operationId()
                        + " reason=" + exception.getMessage());
            } finally {
                this.pendingTrades.decrementAndGet();
            }
        }
        if (this.ownsScheduler) {
            this.scheduler.shutdownNow();
        }
    }

    /**
     * Closes the worker and returns every abandoned pending trade journal entry.
     *
     * <p>The returned list is non-null. It may be empty when no pending trades
     * were left in the queue or currently being flushed.
     */
    @NotNull
    public List<TradeJournalEntry> closeAndReturnAbandoned() {
        // Unlike close, no failure callbacks run here; the entries are returned for the caller to
        // handle.
        List<PendingTrade> queuedAbandoned;
        List<PendingTrade> inFlightAbandoned;
        synchronized (this.monitor) {
            this.closed = true;
            queuedAbandoned = new ArrayList<>(this.queue);
            inFlightAbandoned = this.currentBatch;
            this.queue.clear();
        }
        // Only queued trades are subtracted here, because the running flush decrements the
        // in-flight ones when its callbacks run.
        for (PendingTrade ignored : queuedAbandoned) {
            this.pendingTrades.decrementAndGet();
        }
        if (this.ownsScheduler) {
            this.scheduler.shutdownNow();
        }
        List<PendingTrade> abandoned = new ArrayList<>(queuedAbandoned.size() + inFlightAbandoned.size());
        abandoned.addAll(queuedAbandoned);
        abandoned.addAll(inFlightAbandoned);
        return abandoned.stream().map(PendingTrade::journalEntry).toList();
    }

    /**
     * Skipped when a flush is already queued, because that flush will re-arm the timer for any
     * leftovers.
     */
    private void scheduleDeadlineFlushLocked() {
        if (this.deadlineScheduled || this.flushQueued) {
            return;
        }
        this.deadlineScheduled = true;
        this.scheduler.schedule(() -> {
            // Cleared before taking the lock, so a submit arriving during this run may arm a new
            // timer.
            this.deadlineScheduled = false;
            synchronized (this.monitor) {
                // Returns quietly when an earlier flush already drained the queue before this
                // timer fired.
                if (this.closed || this.queue.isEmpty()) {
                    return;
                }
                this.deadlineHitCount.incrementAndGet();
                this.tradeMetrics.recordDurabilityDeadlineHit();
                queueImmediateFlushLocked();
            }
        }, this.batchDeadlineMillis, TimeUnit.MILLISECONDS);
    }

    private void queueImmediateFlushLocked() {
        if (this.flushQueued) {
            return;
        }
        this.flushQueued = true;
        // Flushes execute on serialExecutor; the deadline task only requests them, so batch writes
        // never run on the scheduler thread.
        this.serialExecutor.execute(this::flushNextBatch);
    }

    /**
     * Drains one batch, writes it without holding the monitor so submit is not blocked during the
     * write, delivers the outcome, then arranges the next flush.
     */
    private void flushNextBatch() {
        List<PendingTrade> batch = new ArrayList<>(this.maxBatchSize);
        int remainingQueueDepth;
        synchronized (this.monitor) {
            // Reset before draining, so trades that arrive during the write can queue another
            // flush rather than being stranded.
            this.flushQueued = false;
            while (!this.queue.isEmpty() && batch.size() < this.maxBatchSize) {
                batch.add(this.queue.removeFirst());
            }
            this.currentBatch = List.copyOf(batch);
            remainingQueueDepth = this.queue.size();
        }
        // Empty when close emptied the queue or an earlier flush already took everything.
        if (batch.isEmpty()) {
            return;
        }

        List<TradeJournalEntry> entries = new ArrayList<>(batch.size());
        List<String> operationIds = new ArrayList<>(batch.size());
        for (PendingTrade pendingTrade : batch) {
            entries.add(pendingTrade.journalEntry());
            operationIds.add(pendingTrade.journalEntry().operationId());
        }

        // The lock is not held here, so new submits keep queueing while the sink writes.
        PendingSignalStore.BatchAppendResult result = this.batchSink.appendBatch(entries);
        synchronized (this.monitor) {
            this.currentBatch = List.of();
        }
        this.lastBatchSize = batch.size();
        this.lastQueueDepth = remainingQueueDepth;
        this.lastAppendNanos = result.appendNanos();
        this.lastFsyncNanos = result.fsyncNanos();
        long committedAtNanos = System.nanoTime();

        if (result.success()) {
            this.committedBatches.incrementAndGet();
            this.tradeMetrics.recordDurabilityBatchCommitted(
                    batch.size(),
                    remainingQueueDepth,
                    result.appendNanos(),
                    result.fsyncNanos()
            );
            this.logger.info(LOG_DURABILITY
                    + "batch committed trades=" + batch.size()
                    + " queueDepth=" + remainingQueueDepth
                    + " appendMs=" + millis(result.appendNanos())
                    + " fsyncMs=" + millis(result.fsyncNanos())
                    + " ids=" + operationIds);
            for (PendingTrade pendingTrade : batch) {
                // Queue wait is the ack time minus append and fsync, floored at 0: enqueued at 0
                // ms, committed at 12 ms, with append 3 ms and fsync 5 ms, the wait is 4 ms and
                // the ack is 12 ms.
                this.tradeMetrics.recordDurabilityTradeQueueWait(
                        Math.max(
                                0L,
                                committedAtNanos - pendingTrade.enqueuedAtNanos()
                                        - result.appendNanos()
                                        - result.fsyncNanos()
                        )
                );
                this.tradeMetrics.recordDurabilityTradeAck(committedAtNanos - pendingTrade.enqueuedAtNanos());
                try {
                    pendingTrade.onCommitted().accept(committedAtNanos - pendingTrade.enqueuedAtNanos());
                } catch (RuntimeException exception) {
                    this.logger.severe(LOG_DURABILITY
                            + "commit callback threw operationId="
                            + pendingTrade.journalEntry().operationId()
                            + " reason=" + exception.getMessage());
                } finally {
                    // Decrements in finally so a throwing callback cannot leave flushWithTimeout
                    // waiting on a count that never reaches zero.
                    this.pendingTrades.decrementAndGet();
                }
            }
        } else {
            // A failed batch is not retried; every trade in it gets the sink's message through
            // onFailed.
            this.failedBatches.incrementAndGet();
            this.tradeMetrics.recordDurabilityBatchFailed();
            this.logger.warning(LOG_DURABILITY
                    + "batch failed trades=" + batch.size()
                    + " queueDepth=" + remainingQueueDepth
                    + " reason=" + result.message()
                    + " ids=" + operationIds);
            for (PendingTrade pendingTrade : batch) {
                try {
                    pendingTrade.onFailed().accept(result.message());
                } catch (RuntimeException exception) {
                    this.logger.severe(LOG_DURABILITY
                            + "failure callback threw operationId="
                            + pendingTrade.journalEntry().operationId()
                            + " reason=" + exception.getMessage());
                } finally {
                    this.pendingTrades.decrementAndGet();
                }
            }
        }

        // Re-arms for leftovers: a full batch flushes at once, and a partial one waits for the
        // deadline.
        synchronized (this.monitor) {
            if (this.closed || this.queue.isEmpty()) {
                return;
            }
            if (this.queue.size() >= this.maxBatchSize) {
                this.maxSizeHitCount.incrementAndGet();
                this.tradeMetrics.recordDurabilityMaxSizeHit();
                queueImmediateFlushLocked();
            } else {
                scheduleDeadlineFlushLocked();
            }
        }
    }

    /**
     * Locale.ROOT keeps the decimal point fixed in logs; for example, 1,234,567 ns prints as 1.23.
     */
    private static String millis(long nanos) {
        return String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0d);
    }
}
