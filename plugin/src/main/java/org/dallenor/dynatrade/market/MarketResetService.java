/*
 * Wipes every persisted piece of dynamic market state and then writes a new market state through
 * the pricing service, reporting the outcome as a ResetResult rather than throwing. Steps run in a
 * fixed order and stop at the first store that reports failure, so stores cleared before that
 * point stay cleared.
 */
package org.dallenor.dynatrade.market;

import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.CycleCheckpointStore;
import org.dallenor.dynatrade.pricing.MarketStateStore;
import org.dallenor.dynatrade.pricing.PricingService;

public final class MarketResetService {

    private static final String LOG_RESET = "[reset] ";
    private final Logger logger;

    public record ResetResult(boolean success, @NotNull String message) {

        @NotNull
        public static ResetResult ok() {
            return new ResetResult(true, "reset completed");
        }

        @NotNull
        public static ResetResult failed(@NotNull String message) {
            return new ResetResult(false, message);
        }
    }

    public MarketResetService(@NotNull Logger logger) {
        this.logger = logger;
    }

    @NotNull
    public ResetResult resetAll(@NotNull PricingService pricingService,
                                @NotNull MarketStateStore marketStateStore,
                                @NotNull PendingSignalStore pendingSignalStore,
                                @NotNull CycleCheckpointStore checkpointStore) {
        // Passing null means the trade runtime state store is skipped.
        return resetAll(pricingService, marketStateStore, pendingSignalStore, checkpointStore, null);
    }

    @NotNull
    public ResetResult resetAll(@NotNull PricingService pricingService,
                                @NotNull MarketStateStore marketStateStore,
                                @NotNull PendingSignalStore pendingSignalStore,
                                @NotNull CycleCheckpointStore checkpointStore,
                                TradeRuntimeStateStore runtimeStateStore) {
        // The order is pending signals, runtime state, checkpoint, market state, then the save; a
        // failure at any step leaves the later steps unrun.
        if (!pendingSignalStore.clearAll()) {
            return ResetResult.failed("failed to clear pending signal artifacts");
        }
        // A null runtime store is skipped rather than counted as a failure.
        if (runtimeStateStore != null && !runtimeStateStore.clearAll()) {
            return ResetResult.failed("failed to clear trade runtime state artifacts");
        }
        if (!checkpointStore.delete()) {
            return ResetResult.failed("failed to clear cycle checkpoint");
        }
        if (!marketStateStore.delete()) {
            return ResetResult.failed("failed to delete market state");
        }

        // If this save fails, every store above has already been cleared, so the reset leaves no
        // saved market state.
        if (!pricingService.savePersistedState(marketStateStore, 0L)) {
            return ResetResult.failed("failed to save clean market state");
        }
        logger.info(LOG_RESET + "all dynamic market state reset to base prices.");
        return ResetResult.ok();
    }
}
