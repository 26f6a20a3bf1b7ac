/*
 * Decides whether a trade request may enter processing, checking in a fixed order: disabled
 * admission accepts everything, shutdown rejects, an open backlog guard rejects, and finally
 * per-player and global pending limits are reserved through the metrics object.
 */
package org.dallenor.dynatrade.trade;

import java.util.function.BooleanSupplier;

import org.jetbrains.annotations.NotNull;

final class DefaultTradeAdmissionController implements TradeAdmissionController {

    private final TradeAdmissionConfig config;
    private final TradeAdmissionMetrics metrics;
    private final BacklogGuardState backlogGuardState;
    private final BooleanSupplier shuttingDown;

    DefaultTradeAdmissionController(@NotNull TradeAdmissionConfig config,
                                    @NotNull TradeAdmissionMetrics metrics,
                                    @NotNull BacklogGuardState backlogGuardState,
                                    @NotNull BooleanSupplier shuttingDown) {
        this.config = config;
        this.metrics = metrics;
        this.backlogGuardState = backlogGuardState;
        this.shuttingDown = shuttingDown;
    }

    @Override
    public @NotNull AdmissionDecision tryAdmit(@NotNull TradeRequest request) {
        if (!config.enabled()) {
            return AdmissionDecision.ACCEPTED;
        }
        if (shuttingDown.getAsBoolean()) {
            metrics.recordRejected(AdmissionDecision.REJECTED_PLUGIN_SHUTTING_DOWN);
            return AdmissionDecision.REJECTED_PLUGIN_SHUTTING_DOWN;
        }

        // This first check depends only on the guard's own enabled flag, while the re-check below
        // also requires config.backlogGuardEnabled().
        int currentBacklog = metrics.backlogCurrent();
        BacklogGuardState.GuardState guardState = backlogGuardState.evaluate(currentBacklog);
        if (guardState == BacklogGuardState.GuardState.OPEN) {
            metrics.recordRejected(AdmissionDecision.REJECTED_BACKLOG_GUARD_OPEN);
            return AdmissionDecision.REJECTED_BACKLOG_GUARD_OPEN;
        }

        AdmissionDecision decision = metrics.tryReserveAccepted(
                request.playerId(),
                config.maxPendingGlobal(),
                config.maxPendingPerPlayer(),
                config.rejectWhenFull());
        // A refusal from the reservation step is returned unchanged, with no recordRejected call
        // made here.
        if (decision != AdmissionDecision.ACCEPTED) {
            return decision;
        }
        // The backlog is read again after the reservation; if the guard is open at that point, the
        // reservation is handed back through releaseAccepted, so a rejected request keeps no
        // pending capacity.
        if (config.backlogGuardEnabled()
                && backlogGuardState.evaluate(metrics.backlogCurrent()) == BacklogGuardState.GuardState.OPEN) {
            metrics.releaseAccepted(request.playerId());
            metrics.recordRejected(AdmissionDecision.REJECTED_BACKLOG_GUARD_OPEN);
            return AdmissionDecision.REJECTED_BACKLOG_GUARD_OPEN;
        }
        return AdmissionDecision.ACCEPTED;
    }
}
