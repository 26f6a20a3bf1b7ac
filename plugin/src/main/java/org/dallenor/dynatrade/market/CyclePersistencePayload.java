/*
 * Carries everything one computed cycle hands to the persistence steps: its generation, trigger,
 * snapshot, pricing result, checkpoint and timings.
 */
package org.dallenor.dynatrade.market;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.CycleCheckpoint;
import org.dallenor.dynatrade.pricing.CyclePricingResult;

public record CyclePersistencePayload(
        long nextGeneration,
        @NotNull CycleTriggerType triggerType,
        @NotNull CycleSnapshot snapshot,
        @NotNull CyclePricingResult pricingResult,
        @NotNull CycleCheckpoint checkpoint,
        long cycleStartedAtNanos,
        long computeElapsedNanos
) {
    /**
     * Rejects a generation or start time of zero or less and a negative elapsed time; for example,
     * nextGeneration 0 throws before any field is set.
     */
    public CyclePersistencePayload {
        if (nextGeneration <= 0L) {
            throw new IllegalArgumentException("nextGeneration must be positive");
        }
        if (cycleStartedAtNanos <= 0L) {
            throw new IllegalArgumentException("cycleStartedAtNanos must be positive");
        }
        if (computeElapsedNanos < 0L) {
            throw new IllegalArgumentException("computeElapsedNanos must be non-negative");
        }
    }
}
