/*
 * Writes trade audit events and runtime-state entries off the caller's thread. Audit events are
 * submitted straight to the worker executor. Runtime-state entries go into a bounded deque guarded
 * by a monitor and are drained in order to the store, with at most one asynchronous flush task
 * queued at a time. The blocking record methods first drain that queue on the caller's thread and
 * then append, so store order follows call order. The degraded flag is set when the queue
 * overflows, a flush cannot be submitted or an append fails, and it is cleared only when a drain
 * empties the queue.
 */
package org.dallenor.dynatrade.trade;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.PendingRetryStage;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeRuntimeStateEntry;
import org.dallenor.dynatrade.market.TradeRuntimeStateStore;

public final class TradeRuntimeRecorder {

    private static final String LOG_TRADE = "[trade] ";
    /**
     * Queue capacity used by the public constructor.
     */
    private static final int DEFAULT_RUNTIME_STATE_QUEUE_LIMIT = 1024;

    private final Executor tradeWorker;
    private final PendingSignalStore pendingSignalStore;
    private final TradeRuntimeStateStore runtimeStateStore;
    private final Logger logger = Logger.getLogger(TradeRuntimeRecorder.class.getName());
    /**
     * Guards the pending deque, and flushPendingRuntimeState holds it across each store append, so
     * queue reads and writes wait while an append is in progress.
     */
    private final Object runtimeStateMonitor = new Object();
    private final ArrayDeque<TradeRuntimeStateEntry> pendingRuntimeStateEntries = new ArrayDeque<>();
    private final int runtimeStateQueueLimit;
    /**
     * True from when a flush task is submitted until that task finishes, so repeated calls do not
     * stack up extra tasks on the worker.
     */
    private final AtomicBoolean runtimeStateFlushQueued = new AtomicBoolean();

    /**
     * Volatile because it is read and written both inside and outside the monitor from different
     * threads.
     */
    private volatile boolean degraded;

    public TradeRuntimeRecorder(@NotNull Executor tradeWorker,
                                PendingSignalStore pendingSignalStore,
                                TradeRuntimeStateStore runtimeStateStore) {
        this(tradeWorker, pendingSignalStore, runtimeStateStore, DEFAULT_RUNTIME_STATE_QUEUE_LIMIT);
    }

    /**
     * Lets the queue limit be chosen; values below 1 become 1, so at least one entry can always be
     * queued.
     */
    TradeRuntimeRecorder(@NotNull Executor tradeWorker,
                         PendingSignalStore pendingSignalStore,
                         TradeRuntimeStateStore runtimeStateStore,
                         int runtimeStateQueueLimit) {
        this.tradeWorker = tradeWorker;
        this.pendingSignalStore = pendingSignalStore;
        this.runtimeStateStore = runtimeStateStore;
        this.runtimeStateQueueLimit = Math.max(1, runtimeStateQueueLimit);
    }

    /**
     * No queue or retry is used here: if execute throws, the event is only logged and is never
     * written.
     */
    public void appendTradeAuditAsync(@NotNull MarketTradeService.TradeSignal signal,
                                       @NotNull MarketTradeService.TradeResult result,
                                       @NotNull String reason) {
        if (pendingSignalStore == null) {
            return;
        }

        try {
            tradeWorker.execute(() -> pendingSignalStore.appendAuditEvent(
                    result.name(),
                    signal.itemKey(),
                    signal.buyVolume(),
                    signal.sellVolume(),
                    signal.generation(),
                    reason
            ));
        } catch (RuntimeException exception) {
            logger.warning(LOG_TRADE + "failed to enqueue trade audit item=" + signal.itemKey()
                    + " result=" + result + " reason=" + exception.getMessage());
        }
    }

    /**
     * Both entries share one timestamp and are queued applyFailed first. Each is checked against
     * the limit on its own, so with 1023 of 1024 slots in use the first is queued and the second
     * is dropped.
     */
    public void recordRuntimeFailure(@NotNull MarketTradeService.TradeSignal signal,
                                      @NotNull String reason) {
        long now = System.currentTimeMillis();
        recordRuntimeState(signal, TradeRuntimeStateEntry.applyFailed(signal.operationId(), now, reason));
        recordRuntimeState(signal, TradeRuntimeStateEntry.compensationRequired(signal.operationId(), now, reason));
    }

    public void recordRuntimeState(@NotNull MarketTradeService.TradeSignal signal,
                                    @NotNull TradeRuntimeStateEntry entry) {
        if (runtimeStateStore == null) {
            return;
        }

        boolean shouldFlush;
        synchronized (runtimeStateMonitor) {
            // A full queue drops the new entry instead of blocking the caller.
            if (pendingRuntimeStateEntries.size() >= runtimeStateQueueLimit) {
                degraded = true;
                logger.warning(LOG_TRADE + "runtime state queue saturated; dropping runtime audit entry operationId="
                        + signal.operationId() + " state=" + entry.state()
                        + " pending=" + pendingRuntimeStateEntries.size());
                return;
            }
            pendingRuntimeStateEntries.addLast(entry);
            // While degraded, entries only queue up until the next successful flush.
            shouldFlush = !degraded;
        }

        // The flush is scheduled after the monitor is released, so task submission never happens
        // while the monitor is held.
        if (shouldFlush) {
            flushPendingRuntimeStateAsync();
        }
    }

    public void flushPendingRuntimeStateAsync() {
        if (runtimeStateStore == null) {
            return;
        }
        // Only the caller that flips the flag from false to true submits a task; the others
        // return, relying on the running task to drain their entries.
        if (!runtimeStateFlushQueued.compareAndSet(false, true)) {
            return;
        }
        try {
            tradeWorker.execute(() -> {
                try {
                    flushPendingRuntimeState();
                } finally {
                    // The flag is cleared before the pending count is checked, so entries added
                    // while the flag was still true, whose callers skipped scheduling, get a new
                    // flush.
                    runtimeStateFlushQueued.set(false);
                    if (pendingRuntimeStateCount() > 0) {
                        flushPendingRuntimeStateAsync();
                    }
                }
            });
        } catch (RuntimeException exception) {
            // Clearing the flag lets a later call try to submit again; the queued entries stay in
            // the deque.
            runtimeStateFlushQueued.set(false);
            degraded = true;
            logger.warning(LOG_TRADE + "failed to enqueue runtime audit flush reason=" + exception.getMessage());
        }
    }

    /**
     * Drains on the caller's thread; whether the drain finished is not returned.
     */
    public void flushPendingRuntimeStateBlocking() {
        if (runtimeStateStore == null) {
            logger.warning(LOG_TRADE + "flushPendingRuntimeStateBlocking called but runtimeStateStore is null");
            return;
        }
        flushPendingRuntimeState();
    }

    /**
     * Returns false without writing when the store is null or the queue cannot be fully drained;
     * otherwise the entry is stamped with the current time and built from the signal's fields.
     */
    public boolean recordPendingRetryBlocking(@NotNull MarketTradeService.TradeSignal signal,
                                              @NotNull PendingRetryStage stage) {
        if (runtimeStateStore == null) {
            logger.severe(LOG_TRADE + "recordPendingRetryBlocking called but runtimeStateStore is null operationId="
                    + signal.operationId());
            return false;
        }
        // Queued entries are written first so this entry lands after everything recorded earlier;
        // while one of them cannot be written, this entry is not written either.
        if (!flushPendingRuntimeState()) {
            return false;
        }
        TradeRuntimeStateEntry entry = TradeRuntimeStateEntry.pendingRetry(
                signal.operationId(),
                System.currentTimeMillis(),
                signal.playerId(),
                signal.itemKey(),
                signal.quantity(),
                signal.transactionType(),
                signal.totalPrice(),
                stage
        );
        // Appended directly, not through the queue, so a failed write sets degraded but is not
        // retried later.
        boolean persisted = runtimeStateStore.append(entry);
        if (!persisted) {
            degraded = true;
        }
        return persisted;
    }

    /**
     * Same drain-then-append sequence as recordPendingRetryBlocking, for an entry the caller has
     * already built.
     */
    public boolean recordRuntimeStateBlocking(@NotNull TradeRuntimeStateEntry entry) {
        if (runtimeStateStore == null) {
            logger.severe(LOG_TRADE + "recordRuntimeStateBlocking called but runtimeStateStore is null"
                    + " operationId=" + entry.operationId());
            return false;
        }
        if (!flushPendingRuntimeState()) {
            return false;
        }
        boolean persisted = runtimeStateStore.append(entry);
        if (!persisted) {
            degraded = true;
        }
        return persisted;
    }

    /**
     * Same sequence, but the entries go to the store in one appendBatch call after the queue is
     * drained.
     */
    public boolean recordRuntimeStateBatchBlocking(@NotNull List<TradeRuntimeStateEntry> entries) {
        if (runtimeStateStore == null) {
            logger.severe(LOG_TRADE + "recordRuntimeStateBatchBlocking called but runtimeStateStore is null"
                    + " entries=" + entries.size());
            return false;
        }
        if (!flushPendingRuntimeState()) {
            return false;
        }
        boolean persisted = runtimeStateStore.appendBatch(entries);
        if (!persisted) {
            degraded = true;
        }
        return persisted;
    }

    public boolean degraded() {
        return degraded;
    }

    /**
     * Takes the monitor, so it can wait while a flush is inside a store append.
     */
    public int pendingRuntimeStateCount() {
        synchronized (runtimeStateMonitor) {
            return pendingRuntimeStateEntries.size();
        }
    }

    /**
     * Drains the queue one entry at a time and stops at the first failed append, leaving that
     * entry at the head; returns whether the queue was drained.
     */
    private boolean flushPendingRuntimeState() {
        // Exits only through an empty queue, which returns true, or a failed append, which returns
        // false.
        while (true) {
            TradeRuntimeStateEntry entry;
            boolean appended;
            synchronized (runtimeStateMonitor) {
                entry = pendingRuntimeStateEntries.pollFirst();
                if (entry == null) {
                    degraded = false;
                    return true;
                }
                // Appending while still holding the monitor keeps concurrent drains from
                // interleaving entries, and lets a failed entry go back to the head before anyone
                // else polls.
                appended = runtimeStateStore.append(entry);
                if (!appended) {
                    // Put the entry back so ordering is kept for the next attempt.
                    pendingRuntimeStateEntries.addFirst(entry);
                }
            }

            // Logging happens outside the monitor; pendingRuntimeStateCount takes the monitor
            // again to report the remaining backlog.
            if (!appended) {
                degraded = true;
                logger.warning(LOG_TRADE + "failed to persist runtime state operationId="
                        + entry.operationId() + " state=" + entry.state() + " reason=" + entry.reason()
                        + " pending=" + pendingRuntimeStateCount());
                return false;
            }
            logger.fine(LOG_TRADE + "runtime audit persisted operationId=" + entry.operationId()
                    + " state=" + entry.state());
        }
    }

}
