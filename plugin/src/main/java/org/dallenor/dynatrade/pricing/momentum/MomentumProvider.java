/*
 * Contract for scoring an item's price history, with a shared no-op singleton from disabled() that
 * always gives the unflagged ZERO result, both from getMomentum and from the inherited default
 * getLatestCalculatedMomentum.
 */
package org.dallenor.dynatrade.pricing.momentum;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.ItemDefinition;

public interface MomentumProvider {
    @NotNull MomentumResult getMomentum(@NotNull ItemDefinition item, @NotNull PriceHistory history);

    default @NotNull MomentumResult getLatestCalculatedMomentum(@NotNull String itemKey) {
        return MomentumResult.ZERO;
    }

    static @NotNull MomentumProvider disabled() {
        return NoOpMomentumProvider.INSTANCE;
    }

    enum NoOpMomentumProvider implements MomentumProvider {
        INSTANCE;

        @Override
        public @NotNull MomentumResult getMomentum(@NotNull ItemDefinition item, @NotNull PriceHistory history) {
            return MomentumResult.ZERO;
        }
    }
}
