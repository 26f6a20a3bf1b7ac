package org.dallenor.dynatrade.market;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable snapshot of drained market signals for one cycle.
 *
 * @param generation    cycle counter; must be {@code > 0}
 * @param triggerType   which condition caused this cycle to fire
 * @param signalsByItem map of item keys to their aggregated market signals; defensively
 *                      copied on construction via {@link Map#copyOf}
 * @param drainedAt     epoch millis when the snapshot was drained from the buffer
 */
public record CycleSnapshot(
        long generation,
        @NotNull CycleTriggerType triggerType,
        @NotNull Map<String, MarketSignal> signalsByItem,
        long drainedAt
) {

    /** Validates the generation is positive and copies the signals map. */
    public CycleSnapshot {
        // Generation 0 is rejected, so the first cycle is generation 1.
        if (generation <= 0L) {
            throw new IllegalArgumentException("generation must be positive, got: " + generation);
        }
        // Map.copyOf rejects null keys and values and gives an unmodifiable map.
        signalsByItem = Map.copyOf(signalsByItem);
    }

    /** Returns the number of items in this cycle. */
    public int itemCount() {
        return signalsByItem.size();
    }

    /**
     * Returns the sum of all buy volumes across items.
     *
     * @return total buy units; may be 0L if no items were traded
     */
    public long totalBuyVolume() {
        // Sums longs without an overflow check.
        return signalsByItem.values().stream()
                .mapToLong(MarketSignal::buyVolume)
                .sum();
    }

    /** Returns the sum of all sell volumes across items. */
    public long totalSellVolume() {
        return signalsByItem.values().stream()
                .mapToLong(MarketSignal::sellVolume)
                .sum();
    }

    /** Returns the combined buy and sell volume across all items. */
    public long totalVolume() {
        // Streams over the map twice, once per side.
        return totalBuyVolume() + totalSellVolume();
    }
}
