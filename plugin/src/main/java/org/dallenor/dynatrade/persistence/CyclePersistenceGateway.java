/*
 * Declares the persistence steps around a pricing cycle: saving a checkpoint and market state,
 * clearing pending signals and pruning the journal through a generation, and clearing the
 * checkpoint, each reporting success.
 */
package org.dallenor.dynatrade.persistence;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.CycleCheckpoint;
import org.dallenor.dynatrade.pricing.CyclePricingResult;

public interface CyclePersistenceGateway {
    boolean saveCheckpoint(@NotNull CycleCheckpoint checkpoint);

    boolean saveMarketState(@NotNull CyclePricingResult cycleResult);

    boolean clearPendingSignals(long throughGeneration);

    boolean prunePendingJournalUpToGeneration(long throughGeneration);

    boolean clearCheckpoint();
}
