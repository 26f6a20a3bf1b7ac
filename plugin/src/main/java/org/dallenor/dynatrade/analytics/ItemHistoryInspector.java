/*
 * Projects the shared history buffer onto a single item, giving one entry per stored cycle with
 * that item's delta and traded volume, or nulls where the item is absent from that cycle's ranked
 * lists. historyForItem normalizes the requested key, then checks it and the buffer's latest
 * generation against a one-entry cache, and rescans the buffer only on a miss. Stored keys are
 * normalized the same way before comparison, so both sides match on equal terms. The cache fields
 * are read and written only inside the synchronized method.
 */
package org.dallenor.dynatrade.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.util.ItemKeyUtils;

/**
 * Builds item-specific historical projections from the shared analytics history buffer.
 */
public final class ItemHistoryInspector {

    private final MarketAnalyticsHistoryService historyService;
    /**
     * One-entry cache: the last normalized key, the latest generation seen when the result was
     * built, and that immutable result.
     */
    private String cachedItemKey = "";
    /**
     * The Long.MIN_VALUE sentinel makes the first call recompute unless a snapshot reports that
     * exact generation.
     */
    private long cachedGeneration = Long.MIN_VALUE;
    private List<CycleSnapshot> cachedHistory = List.of();

    public ItemHistoryInspector(@NotNull MarketAnalyticsHistoryService historyService) {
        this.historyService = Objects.requireNonNull(historyService, "historyService");
    }

    /**
     * Returns one historical projection per recorded market cycle for the requested item.
     *
     * @param itemKey item identifier, normalized before lookup
     * @return ordered historical snapshots (oldest to newest)
     */
    @NotNull
    public synchronized List<CycleSnapshot> historyForItem(@NotNull String itemKey) {
        String normalizedItemKey = ItemKeyUtils.normalizeItemKey(itemKey);
        // Only the newest generation serves as the cache stamp. An empty buffer yields the shared
        // empty snapshot, whose generation is 0.
        long latestGeneration = historyService.latest().generation();
        if (normalizedItemKey.equals(cachedItemKey) && latestGeneration == cachedGeneration) {
            return cachedHistory;
        }
        List<MarketAnalyticsSnapshot> snapshots = historyService.history();
        List<CycleSnapshot> result = new ArrayList<>(snapshots.size());
        for (MarketAnalyticsSnapshot snapshot : snapshots) {
            // Each cycle keeps its slot even when the item is missing, so entries stay aligned
            // with buffer order, oldest first.
            Double delta = findDelta(snapshot, normalizedItemKey);
            Long volume = findVolume(snapshot, normalizedItemKey);
            result.add(new CycleSnapshot(snapshot.generation(), delta, volume));
        }
        cachedItemKey = normalizedItemKey;
        cachedGeneration = latestGeneration;
        // Stored as an unmodifiable copy so the same list can be handed to later callers on a
        // cache hit.
        cachedHistory = List.copyOf(result);
        return cachedHistory;
    }

    /**
     * Searches gainers before losers and returns the first match's deltaPercent, or null when the
     * item appears in neither list.
     */
    @Nullable
    private static Double findDelta(
            @NotNull MarketAnalyticsSnapshot snapshot,
            @NotNull String normalizedItemKey) {
        for (MarketAnalyticsSnapshot.RankedItem item : snapshot.topGainers()) {
            if (ItemKeyUtils.normalizeItemKey(item.itemKey()).equals(normalizedItemKey)) {
                return item.deltaPercent();
            }
        }
        for (MarketAnalyticsSnapshot.RankedItem item : snapshot.topLosers()) {
            if (ItemKeyUtils.normalizeItemKey(item.itemKey()).equals(normalizedItemKey)) {
                return item.deltaPercent();
            }
        }
        return null;
    }

    /**
     * Returns the total volume from the first matching traded entry, or null when the item is not
     * among them.
     */
    @Nullable
    private static Long findVolume(
            @NotNull MarketAnalyticsSnapshot snapshot,
            @NotNull String normalizedItemKey) {
        for (MarketAnalyticsSnapshot.TradedItem item : snapshot.topTradedItems()) {
            if (ItemKeyUtils.normalizeItemKey(item.itemKey()).equals(normalizedItemKey)) {
                return item.totalVolume();
            }
        }
        return null;
    }

    /**
     * Immutable historical item record aligned with one market-analytics cycle.
     */
    public record CycleSnapshot(
            long generation,
            @Nullable Double deltaPercent,
            @Nullable Long tradedVolume) {
    }
}
