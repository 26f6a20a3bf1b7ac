package org.dallenor.dynatrade.analytics;

import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable market-trend snapshot aligned to one analytics generation.
 *
 * @param basedOnLatestGeneration latest source analytics generation used to build this snapshot
 * @param computedAt time when the trend snapshot was computed
 * @param items per-item trend summaries
 */
public record MarketTrendSnapshot(
        long basedOnLatestGeneration,
        @NotNull Instant computedAt,
        @NotNull List<ItemTrendSummary> items
) {

    /**
     * Generation 0 and the epoch mark a snapshot built from no history; refresh stores it when
     * history is empty.
     */
    private static final MarketTrendSnapshot EMPTY =
            new MarketTrendSnapshot(0L, Instant.EPOCH, List.of());

    public MarketTrendSnapshot {
        computedAt = Objects.requireNonNull(computedAt, "computedAt");
        // Copying makes the item list immutable and rejects null elements, and a null list fails
        // here.
        items = List.copyOf(items);
    }

    public static @NotNull MarketTrendSnapshot empty() {
        return EMPTY;
    }

    @Override
    public @NotNull Instant computedAt() {
        return computedAt;
    }

    @Override
    public @NotNull List<ItemTrendSummary> items() {
        return items;
    }
}
