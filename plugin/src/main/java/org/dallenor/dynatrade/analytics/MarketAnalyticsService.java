/*
 * Turns the pricing service's last cycle summary into an analytics snapshot. Each item is
 * classified by the sign of its delta, and volumes and deltas are totaled. The gainer, loser and
 * traded lists are then sorted and cut to TOP_N, and a market direction is derived from the
 * counts. Display names come from the pricing service's cached market snapshot, with the raw item
 * key as the fallback. refresh builds the result and swaps it into a volatile field in one
 * assignment, so snapshot() returns either the previous or the new complete snapshot, and nothing
 * is recomputed until refresh is called again.
 */
package org.dallenor.dynatrade.analytics;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.LastCycleSummary;
import org.dallenor.dynatrade.pricing.MarketSnapshot;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingService;

/**
 * Produces market-analytics snapshots from the latest pricing-cycle summary.
 */
public final class MarketAnalyticsService {

    /**
     * Maximum number of entries kept in each of the three ranked lists.
     */
    static final int TOP_N = 5;

    /**
     * Highest delta first. Equal deltas are ordered by display name ignoring case, then by key, so
     * ties sort the same way on every refresh.
     */
    private static final Comparator<MarketAnalyticsSnapshot.RankedItem> GAINERS_ORDER = Comparator
            .comparingDouble(MarketAnalyticsSnapshot.RankedItem::deltaPercent)
            .reversed()
            .thenComparing(MarketAnalyticsSnapshot.RankedItem::displayName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(MarketAnalyticsSnapshot.RankedItem::itemKey);

    /**
     * Most negative delta first, because losers carry negative deltas. The tie-breakers match the
     * gainers order.
     */
    private static final Comparator<MarketAnalyticsSnapshot.RankedItem> LOSERS_ORDER = Comparator
            .comparingDouble(MarketAnalyticsSnapshot.RankedItem::deltaPercent)
            .thenComparing(MarketAnalyticsSnapshot.RankedItem::displayName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(MarketAnalyticsSnapshot.RankedItem::itemKey);

    /**
     * Largest total volume first, with the same name-then-key tie-breakers.
     */
    private static final Comparator<MarketAnalyticsSnapshot.TradedItem> TRADED_ORDER = Comparator
            .comparingLong(MarketAnalyticsSnapshot.TradedItem::totalVolume)
            .reversed()
            .thenComparing(MarketAnalyticsSnapshot.TradedItem::displayName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(MarketAnalyticsSnapshot.TradedItem::itemKey);

    private final PricingService pricingService;
    /**
     * Starts as the shared empty snapshot so callers see a non-null value before the first
     * refresh.
     */
    private volatile MarketAnalyticsSnapshot snapshot = MarketAnalyticsSnapshot.empty();

    public MarketAnalyticsService(@NotNull PricingService pricingService) {
        this.pricingService = pricingService;
    }

    @NotNull
    public MarketAnalyticsSnapshot snapshot() {
        return snapshot;
    }

    public void refresh() {
        LastCycleSummary cycle = pricingService.lastCycleSummary();
        // With no summary the generation is 0, while an empty summary keeps its own generation. In
        // both cases the snapshot is flagged empty and has no ranked items.
        if (cycle == null || cycle.isEmpty()) {
            snapshot = new MarketAnalyticsSnapshot(
                    cycle == null ? 0L : cycle.generation(),
                    Instant.now(),
                    true,
                    List.of(),
                    List.of(),
                    List.of(),
                    MarketAnalyticsSnapshot.MarketDirectionSummary.empty());
            return;
        }

        Map<String, String> displayNameByKey = resolveDisplayNames();
        Map<String, LastCycleSummary.ItemCycleView> itemMap = cycle.itemsByKey();
        List<MarketAnalyticsSnapshot.RankedItem> gainers = new ArrayList<>();
        List<MarketAnalyticsSnapshot.RankedItem> losers = new ArrayList<>();
        List<MarketAnalyticsSnapshot.TradedItem> traded = new ArrayList<>();
        int gainersCount = 0;
        int losersCount = 0;
        int unchangedCount = 0;
        int tradedItemsCount = 0;
        long totalBuyVolume = 0L;
        long totalSellVolume = 0L;
        double deltaSum = 0d;

        for (Map.Entry<String, LastCycleSummary.ItemCycleView> entry : itemMap.entrySet()) {
            String itemKey = entry.getKey();
            LastCycleSummary.ItemCycleView item = entry.getValue();
            String displayName = resolveDisplayName(displayNameByKey, itemKey);
            double delta = item.deltaPercent();

            // Every item contributes to the sums, including items with zero delta or no volume.
            deltaSum += delta;
            totalBuyVolume += item.buyVolume();
            totalSellVolume += item.sellVolume();

            // A delta of exactly 0, or NaN (both comparisons are false), counts as unchanged and
            // enters neither ranked list.
            if (delta > 0d) {
                gainersCount++;
                gainers.add(new MarketAnalyticsSnapshot.RankedItem(itemKey, displayName, delta));
            } else if (delta < 0d) {
                losersCount++;
                losers.add(new MarketAnalyticsSnapshot.RankedItem(itemKey, displayName, delta));
            } else {
                unchangedCount++;
            }

            long totalVolume = item.totalVolume();
            // Items with no volume are left out of the traded ranking and the traded-items count.
            if (totalVolume > 0L) {
                tradedItemsCount++;
                traded.add(new MarketAnalyticsSnapshot.TradedItem(
                        itemKey,
                        displayName,
                        item.buyVolume(),
                        item.sellVolume(),
                        totalVolume));
            }
        }

        // Sorting runs on the full lists before trimming, so the kept entries are the true top
        // ones.
        gainers.sort(GAINERS_ORDER);
        losers.sort(LOSERS_ORDER);
        traded.sort(TRADED_ORDER);

        int totalItemCount = itemMap.size();
        // Mean over all items: deltas of +2, -1 and 0 give 1 / 3 ≈ 0.33.
        double averageDelta = totalItemCount == 0 ? 0d : deltaSum / totalItemCount;
        MarketDirection direction = resolveDirection(totalItemCount, gainersCount, losersCount);
        MarketAnalyticsSnapshot.MarketDirectionSummary summary = new MarketAnalyticsSnapshot.MarketDirectionSummary(
                direction,
                gainersCount,
                losersCount,
                unchangedCount,
                tradedItemsCount,
                totalBuyVolume,
                totalSellVolume,
                totalBuyVolume + totalSellVolume,
                averageDelta);

        // The empty flag here depends only on the item map being empty. limit may return subList
        // views, and the snapshot constructor copies them.
        snapshot = new MarketAnalyticsSnapshot(
                cycle.generation(),
                Instant.now(),
                totalItemCount == 0,
                limit(gainers, TOP_N),
                limit(losers, TOP_N),
                limit(traded, TOP_N),
                summary);
    }

    @NotNull
    private Map<String, String> resolveDisplayNames() {
        // Without a cached market snapshot the map is empty, and every item falls back to its key.
        MarketSnapshot cached = pricingService.getCachedSnapshot();
        if (cached == null) {
            return Map.of();
        }
        Map<String, String> displayNames = new HashMap<>(cached.entries().size());
        for (MarketSnapshot.Entry entry : cached.entries()) {
            PriceQuote quote = entry.quote();
            String displayName = quote == null ? null : quote.getDisplayName();
            // Null quotes and blank names are skipped, which leaves those keys to the fallback.
            if (displayName != null && !displayName.isBlank()) {
                displayNames.put(entry.itemKey(), displayName);
            }
        }
        return displayNames;
    }

    @NotNull
    private static String resolveDisplayName(@NotNull Map<String, String> displayNameByKey, @NotNull String itemKey) {
        // Looks the key up exactly. A missing or blank name yields the item key itself.
        String displayName = displayNameByKey.get(itemKey);
        return displayName == null || displayName.isBlank() ? itemKey : displayName;
    }

    @NotNull
    private static MarketDirection resolveDirection(int itemCount, int gainersCount, int losersCount) {
        // Direction compares only gainer and loser counts: 3 gainers, 3 losers and 4 unchanged
        // give NEUTRAL.
        if (itemCount == 0) {
            return MarketDirection.EMPTY;
        }
        if (gainersCount > losersCount) {
            return MarketDirection.BULLISH;
        }
        if (losersCount > gainersCount) {
            return MarketDirection.BEARISH;
        }
        return MarketDirection.NEUTRAL;
    }

    @NotNull
    private static <T> List<T> limit(@NotNull List<T> source, int limit) {
        // Returns the list itself when it is short enough, otherwise a view of its first limit
        // elements.
        if (source.size() <= limit) {
            return source;
        }
        return source.subList(0, limit);
    }
}
