/*
 * Holds one item's output from a pricing cycle, carrying several computed prices besides the old
 * and final ones. CycleCheckpoint.from reads its old and final prices, signal volumes and idle
 * count.
 */
package org.dallenor.dynatrade.pricing;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.MarketSignal;

public record CycleItemResult(
        @NotNull String itemKey,
        @NotNull MarketSignal signal,
        double oldPrice,
        double deltaM,
        double projectedPrice,
        double meanRevertedPrice,
        double boundedPrice,
        double finalPrice,
        int nextIdleCycles
) {

    /**
     * A blank key or a negative idle count is rejected at construction.
     */
    public CycleItemResult {
        if (itemKey.isBlank()) {
            throw new IllegalArgumentException("itemKey cannot be blank");
        }
        if (nextIdleCycles < 0) {
            throw new IllegalArgumentException("nextIdleCycles cannot be negative");
        }
    }

}
