/*
 * Immutable set of admission and apply-queue counters, built by TradeAdmissionMetrics.snapshot or
 * by empty(); the guard state is carried as the enum constant's name.
 */
package org.dallenor.dynatrade.trade;

import org.jetbrains.annotations.NotNull;

public record TradeAdmissionStatusView(
        int backlogCurrent,
        int backlogPeak,
        @NotNull String guardState,
        int queueDepthCurrent,
        int queueDepthMax,
        long queueFullCount,
        long circuitOpenCount,
        long applyFallbackDirectCount,
        long tradesAccepted,
        long tradesRejectedQueueFull,
        long tradesRejectedDurabilityFail,
        @NotNull TradeMetrics.DistributionSnapshot applyQueueDrain,
        long rejectedGlobalQueueFull,
        long rejectedPlayerQueueFull,
        long rejectedBacklogGuardOpen,
        long rejectedPluginShuttingDown
) {
    /**
     * A zeroed view: every count is 0, the guard state is the name of CLOSED, and the drain
     * distribution is empty.
     */
    @NotNull
    public static TradeAdmissionStatusView empty() {
        return new TradeAdmissionStatusView(
                0,
                0,
                BacklogGuardState.GuardState.CLOSED.name(),
                0,
                0,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                TradeMetrics.DistributionSnapshot.empty(),
                0L,
                0L,
                0L,
                0L
        );
    }

    @NotNull
    public String guardState() {
        return guardState;
    }

    @NotNull
    public TradeMetrics.DistributionSnapshot applyQueueDrain() {
        return applyQueueDrain;
    }
}
