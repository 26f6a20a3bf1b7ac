/*
 * Pairs a cycle snapshot with per-item results; the map is copied unmodifiable, and processedItems
 * counts its entries.
 */
package org.dallenor.dynatrade.pricing;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.CycleSnapshot;

public record CyclePricingResult(
        @NotNull CycleSnapshot snapshot,
        @NotNull Map<String, CycleItemResult> itemResults
) {

    public CyclePricingResult {
        itemResults = Map.copyOf(itemResults);
    }

    public int processedItems() {
        return itemResults.size();
    }

}
