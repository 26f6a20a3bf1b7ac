/*
 * Keeps the live count of accepted trades not yet released, globally and per player, along with
 * cumulative acceptance and rejection counters. tryReserveAccepted checks both caps and increments
 * both counts as one step under a shared monitor, and releaseAccepted undoes one reservation for
 * that player. Each ACCEPTED result is therefore meant to be paired with one release. snapshot
 * merges these counters with readings from ApplyBackpressure and TradeMetrics into a
 * TradeAdmissionStatusView.
 */
package org.dallenor.dynatrade.trade;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.NotNull;

final class TradeAdmissionMetrics {
    /**
     * Held by reserve and release so the cap checks and both increments happen together; with only
     * the atomics, two threads could both see a backlog of 511 against a cap of 512 and both be
     * accepted.
     */
    private final Object reservationMonitor = new Object();
    private final AtomicInteger backlogCurrent = new AtomicInteger();
    private final AtomicInteger backlogPeak = new AtomicInteger();
    /**
     * Pending count per player; release removes an entry once its count drops to zero.
     */
    private final ConcurrentHashMap<UUID, AtomicInteger> pendingByPlayer = new ConcurrentHashMap<>();

    private final LongAdder tradesAccepted = new LongAdder();
    private final LongAdder tradesRejectedQueueFull = new LongAdder();
    private final LongAdder tradesRejectedDurabilityFail = new LongAdder();
    private final LongAdder rejectedGlobalQueueFull = new LongAdder();
    private final LongAdder rejectedPlayerQueueFull = new LongAdder();
    private final LongAdder rejectedBacklogGuardOpen = new LongAdder();
    private final LongAdder rejectedPluginShuttingDown = new LongAdder();

    int backlogCurrent() {
        return backlogCurrent.get();
    }

    @NotNull
    AdmissionDecision tryReserveAccepted(
            @NotNull UUID playerId,
            int maxPendingGlobal,
            int maxPendingPerPlayer,
            boolean rejectWhenFull
    ) {
        synchronized (reservationMonitor) {
            int currentBacklog = backlogCurrent.get();
            // When rejectWhenFull is false, neither cap is enforced and every call is accepted
            // while the counts still grow; when true, a backlog of 512 against a cap of 512 is
            // rejected.
            if (rejectWhenFull && currentBacklog >= maxPendingGlobal) {
                recordRejected(AdmissionDecision.REJECTED_GLOBAL_QUEUE_FULL);
                return AdmissionDecision.REJECTED_GLOBAL_QUEUE_FULL;
            }

            AtomicInteger playerPending = pendingByPlayer.computeIfAbsent(playerId, ignored -> new AtomicInteger());
            int currentPlayerPending = playerPending.get();
            if (rejectWhenFull && currentPlayerPending >= maxPendingPerPlayer) {
                recordRejected(AdmissionDecision.REJECTED_PLAYER_QUEUE_FULL);
                return AdmissionDecision.REJECTED_PLAYER_QUEUE_FULL;
            }

            // Both counts are incremented before the monitor is released, so the next caller's
            // checks already include this reservation.
            int newBacklog = backlogCurrent.incrementAndGet();
            playerPending.incrementAndGet();
            updatePeak(newBacklog);
            tradesAccepted.increment();
            return AdmissionDecision.ACCEPTED;
        }
    }

    void releaseAccepted(@NotNull UUID playerId) {
        synchronized (reservationMonitor) {
            // A release with no matching reservation would push the backlog below zero, so it is
            // floored at 0.
            int updatedBacklog = backlogCurrent.decrementAndGet();
            if (updatedBacklog < 0) {
                backlogCurrent.set(0);
            }
            // compute updates this key atomically and returning null removes it; e.g. a count of 1
            // is decremented to 0 and the entry is dropped, and an unknown player stays absent.
            pendingByPlayer.compute(playerId, (ignored, current) -> {
                if (current == null) {
                    return null;
                }
                int next = current.decrementAndGet();
                if (next <= 0) {
                    return null;
                }
                return current;
            });
        }
    }

    /**
     * Each queue-full decision adds to its specific counter and to the shared
     * tradesRejectedQueueFull total; guard and shutdown rejections add only to their own counter.
     */
    void recordRejected(@NotNull AdmissionDecision decision) {
        switch (decision) {
            case REJECTED_GLOBAL_QUEUE_FULL -> {
                rejectedGlobalQueueFull.increment();
                tradesRejectedQueueFull.increment();
            }
            case REJECTED_PLAYER_QUEUE_FULL -> {
                rejectedPlayerQueueFull.increment();
                tradesRejectedQueueFull.increment();
            }
            case REJECTED_BACKLOG_GUARD_OPEN -> rejectedBacklogGuardOpen.increment();
            case REJECTED_PLUGIN_SHUTTING_DOWN -> rejectedPluginShuttingDown.increment();
            default -> {
                // ACCEPTED is not a rejected decision.
            }
        }
    }

    /**
     * Counts the same as recordRejected(REJECTED_GLOBAL_QUEUE_FULL), for callers that hold no
     * decision value.
     */
    void recordQueueFullRejection() {
        rejectedGlobalQueueFull.increment();
        tradesRejectedQueueFull.increment();
    }

    void recordDurabilityFailure() {
        tradesRejectedDurabilityFail.increment();
    }

    /**
     * Counters are read one at a time without the monitor, so the fields may reflect slightly
     * different moments; rejectedBacklogGuardOpen fills both the circuitOpenCount and
     * rejectedBacklogGuardOpen components.
     */
    @NotNull
    TradeAdmissionStatusView snapshot(
            @NotNull BacklogGuardState.GuardState guardState,
            @NotNull ApplyBackpressure applyBackpressure,
            @NotNull TradeMetrics.Snapshot tradeSnapshot
    ) {
        return new TradeAdmissionStatusView(
                backlogCurrent.get(),
                backlogPeak.get(),
                guardState.name(),
                applyBackpressure.pendingCount(),
                applyBackpressure.peakPendingCount(),
                applyBackpressure.queueFullCount(),
                rejectedBacklogGuardOpen.sum(),
                applyBackpressure.directFallbackCount(),
                tradesAccepted.sum(),
                tradesRejectedQueueFull.sum(),
                tradesRejectedDurabilityFail.sum(),
                tradeSnapshot.runtimeApplyQueueDrain(),
                rejectedGlobalQueueFull.sum(),
                rejectedPlayerQueueFull.sum(),
                rejectedBacklogGuardOpen.sum(),
                rejectedPluginShuttingDown.sum()
        );
    }

    /**
     * Raises backlogPeak to value only if it is higher, retrying the compare-and-set if the peak
     * changed between read and write; e.g. peak 10 with value 12 sets 12, and value 9 returns at
     * once.
     */
    private void updatePeak(int value) {
        int currentPeak;
        do {
            currentPeak = backlogPeak.get();
            if (value <= currentPeak) {
                return;
            }
        } while (!backlogPeak.compareAndSet(currentPeak, value));
    }
}
