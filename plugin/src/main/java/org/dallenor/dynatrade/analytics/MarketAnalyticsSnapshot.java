/*
 * Holds one analytics result: the cycle generation, a creation time, an empty flag, three ranked
 * lists and a direction summary. All fields are final, and the lists are copied into unmodifiable
 * lists at construction, so the ranked items cannot change once a snapshot is shared. The nested
 * records carry per-item deltas, per-item volumes and the market-wide totals.
 */
package org.dallenor.dynatrade.analytics;

import java.time.Instant;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable result snapshot for market analytics calculation.
 */
public final class MarketAnalyticsSnapshot {
    /**
     * Shared placeholder with generation 0 and the epoch as its timestamp, returned by empty() to
     * mean that no analytics exist yet.
     */
    private static final MarketAnalyticsSnapshot EMPTY = new MarketAnalyticsSnapshot(
            0L,
            Instant.EPOCH,
            true,
            List.of(),
            List.of(),
            List.of(),
            MarketDirectionSummary.empty());

    private final long generation;
    private final Instant createdAt;
    /**
     * Set by the caller rather than derived from the lists.
     */
    private final boolean empty;
    private final List<RankedItem> topGainers;
    private final List<RankedItem> topLosers;
    private final List<TradedItem> topTradedItems;
    private final MarketDirectionSummary directionSummary;

    public MarketAnalyticsSnapshot(
            long generation,
            @NotNull Instant createdAt,
            boolean empty,
            @NotNull List<RankedItem> topGainers,
            @NotNull List<RankedItem> topLosers,
            @NotNull List<TradedItem> topTradedItems,
            @NotNull MarketDirectionSummary directionSummary) {
        this.generation = generation;
        this.createdAt = createdAt;
        this.empty = empty;
        // List.copyOf throws on a null list or a null element, and it detaches the snapshot from
        // the caller's lists, including subList views.
        this.topGainers = List.copyOf(topGainers);
        this.topLosers = List.copyOf(topLosers);
        this.topTradedItems = List.copyOf(topTradedItems);
        this.directionSummary = directionSummary;
    }

    @NotNull
    public static MarketAnalyticsSnapshot empty() {
        return EMPTY;
    }

    public long generation() {
        return generation;
    }

    @NotNull
    public Instant createdAt() {
        return createdAt;
    }

    public boolean isEmpty() {
        return empty;
    }

    @NotNull
    public List<RankedItem> topGainers() {
        return topGainers;
    }

    @NotNull
    public List<RankedItem> topLosers() {
        return topLosers;
    }

    @NotNull
    public List<TradedItem> topTradedItems() {
        return topTradedItems;
    }

    @NotNull
    public MarketDirectionSummary directionSummary() {
        return directionSummary;
    }

    public record RankedItem(
            @NotNull String itemKey,
            @NotNull String displayName,
            double deltaPercent) {
    }

    public record TradedItem(
            @NotNull String itemKey,
            @NotNull String displayName,
            long buyVolume,
            long sellVolume,
            long totalVolume) {
    }

    /**
     * Market-wide counts and totals for one cycle. totalVolume is supplied by the caller, and
     * MarketAnalyticsService passes buy plus sell.
     */
    public record MarketDirectionSummary(
            @NotNull MarketDirection direction,
            int gainersCount,
            int losersCount,
            int unchangedCount,
            int tradedItemsCount,
            long totalBuyVolume,
            long totalSellVolume,
            long totalVolume,
            double averageDeltaPercent) {

        @NotNull
        public static MarketDirectionSummary empty() {
            // All counts and totals are zero and the direction is EMPTY. A new instance is built
            // on each call.
            return new MarketDirectionSummary(MarketDirection.EMPTY, 0, 0, 0, 0, 0L, 0L, 0L, 0d);
        }

    }
}
