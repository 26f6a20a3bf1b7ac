/*
 * Captures one pricing cycle's outcome in a form that can be persisted and reloaded. from builds
 * it from a CyclePricingResult, keying items by upper-cased name and deriving each item's
 * percentage change. toLastCycleSummary turns it into the summary view of the last cycle.
 * CycleCheckpointStore writes these same item fields to YAML and rebuilds the record from them, so
 * both sides must agree on the field set.
 */
package org.dallenor.dynatrade.pricing;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.CycleTriggerType;

public record CycleCheckpoint(
        long generation,
        long drainedAt,
        @NotNull CycleTriggerType triggerType,
        @NotNull Map<String, CycleCheckpoint.ItemCheckpoint> itemsByKey
) {

    /**
     * Form without a trigger; the checkpoint is recorded as TIME-triggered.
     */
    public CycleCheckpoint(long generation, long drainedAt, @NotNull Map<String, ItemCheckpoint> itemsByKey) {
        this(generation, drainedAt, CycleTriggerType.TIME, itemsByKey);
    }

    public CycleCheckpoint {
        Objects.requireNonNull(triggerType, "triggerType");
        // Map.copyOf makes the map unmodifiable and rejects null keys or values, and it does not
        // promise to keep the caller's iteration order.
        itemsByKey = Map.copyOf(itemsByKey);
    }

    public boolean isEmpty() {
        return itemsByKey.isEmpty();
    }

    public @NotNull LastCycleSummary toLastCycleSummary() {
        Map<String, LastCycleSummary.ItemCycleView> summaryItems = new LinkedHashMap<>();
        itemsByKey.forEach((itemKey, item) -> summaryItems.put(
                itemKey.toUpperCase(Locale.ROOT),
                new LastCycleSummary.ItemCycleView(
                        item.oldPrice(),
                        item.newPrice(),
                        item.deltaPercent(),
                        item.buyVolume(),
                        item.sellVolume()
                )
        ));
        // With no items, the shared EMPTY summary is returned instead of one carrying this
        // generation and timestamp.
        return summaryItems.isEmpty()
                ? LastCycleSummary.EMPTY
                : new LastCycleSummary(generation, drainedAt, triggerType(), summaryItems);
    }

    public static @NotNull CycleCheckpoint from(@NotNull CyclePricingResult result) {
        Map<String, ItemCheckpoint> items = new LinkedHashMap<>();
        result.itemResults().forEach((itemKey, itemResult) -> {
            double oldPrice = itemResult.oldPrice();
            double newPrice = itemResult.finalPrice();
            // An old price at or below 1e-06 gives a change of 0 instead of dividing by a
            // near-zero value; e.g. old 10, new 12 gives (12-10)/10*100 = 20.
            double deltaPercent = oldPrice <= 1e-06
                    ? 0.0D
                    : ((newPrice - oldPrice) / oldPrice) * 100.0D;
            items.put(itemKey.toUpperCase(Locale.ROOT), new ItemCheckpoint(
                    itemResult.finalPrice(),
                    oldPrice,
                    newPrice,
                    deltaPercent,
                    itemResult.signal().buyVolume(),
                    itemResult.signal().sellVolume(),
                    itemResult.nextIdleCycles()
            ));
        });
        return new CycleCheckpoint(
                result.snapshot().generation(),
                result.snapshot().drainedAt(),
                result.snapshot().triggerType(),
                items
        );
    }

    public record ItemCheckpoint(
            double finalPrice,
            double oldPrice,
            double newPrice,
            double deltaPercent,
            long buyVolume,
            long sellVolume,
            int nextIdleCycles
    ) {

        /**
         * Volumes default to zero for callers without signal data.
         */
        public ItemCheckpoint(double finalPrice, double oldPrice, double newPrice, double deltaPercent, int nextIdleCycles) {
            this(finalPrice, oldPrice, newPrice, deltaPercent, 0L, 0L, nextIdleCycles);
        }

        public ItemCheckpoint {
            // Negative volumes are clamped to zero, but a negative idle-cycle count is rejected.
            buyVolume = Math.max(0L, buyVolume);
            sellVolume = Math.max(0L, sellVolume);
            if (nextIdleCycles < 0) {
                throw new IllegalArgumentException("nextIdleCycles cannot be negative");
            }
        }
    }
}
