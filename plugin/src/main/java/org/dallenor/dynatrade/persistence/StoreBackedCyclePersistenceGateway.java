/*
 * Implements CyclePersistenceGateway by forwarding each call to a checkpoint store, to a pending
 * signal store, or through PricingService to the market state store, and passing back the boolean
 * each returns.
 */
package org.dallenor.dynatrade.persistence;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.pricing.CycleCheckpoint;
import org.dallenor.dynatrade.pricing.CycleCheckpointStore;
import org.dallenor.dynatrade.pricing.CyclePricingResult;
import org.dallenor.dynatrade.pricing.MarketStateStore;
import org.dallenor.dynatrade.pricing.PricingService;

public final class StoreBackedCyclePersistenceGateway implements CyclePersistenceGateway {
    private final CycleCheckpointStore checkpointStore;
    private final MarketStateStore marketStateStore;
    private final PendingSignalStore pendingSignalStore;
    private final PricingService pricingService;

    /**
     * Only the market state store and pricing service are marked NotNull; the checkpoint and
     * pending signal stores may be null.
     */
    public StoreBackedCyclePersistenceGateway(
            CycleCheckpointStore checkpointStore,
            @NotNull MarketStateStore marketStateStore,
            PendingSignalStore pendingSignalStore,
            @NotNull PricingService pricingService
    ) {
        this.checkpointStore = checkpointStore;
        this.marketStateStore = marketStateStore;
        this.pendingSignalStore = pendingSignalStore;
        this.pricingService = pricingService;
    }

    @Override
    public boolean saveCheckpoint(@NotNull CycleCheckpoint checkpoint) {
        // With no checkpoint store the short-circuit returns true without any call, so a missing
        // store counts as a successful save, and the same holds for clearCheckpoint.
        return checkpointStore == null || checkpointStore.save(checkpoint);
    }

    @Override
    public boolean saveMarketState(@NotNull CyclePricingResult cycleResult) {
        // Market state is never skipped: it always goes through the pricing service with the
        // market state store.
        return pricingService.saveCycleResultState(marketStateStore, cycleResult);
    }

    @Override
    public boolean clearPendingSignals(long throughGeneration) {
        // The generation is passed on unchanged; with no pending signal store, clearing and
        // pruning both report true.
        return pendingSignalStore == null || pendingSignalStore.clear(throughGeneration);
    }

    @Override
    public boolean prunePendingJournalUpToGeneration(long throughGeneration) {
        return pendingSignalStore == null || pendingSignalStore.pruneJournalUpToGeneration(throughGeneration);
    }

    @Override
    public boolean clearCheckpoint() {
        return checkpointStore == null || checkpointStore.clear();
    }
}
