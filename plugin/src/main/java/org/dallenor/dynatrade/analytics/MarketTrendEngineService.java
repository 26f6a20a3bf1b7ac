/*
 * Builds a per-item trend snapshot from the recent analytics history and caches it in an atomic
 * reference. `refresh()` takes up to the 12 newest generations in order and keeps one delta series
 * per normalized item key. Gainers and losers add a delta for that generation, while traded items
 * only register the item. It then keeps only active items (when any are supplied), summarizes each
 * series, sorts the summaries and publishes the result in one atomic set. `snapshot()` only reads
 * the last published value, so it reflects whatever the most recent `refresh()` call produced.
 */
package org.dallenor.dynatrade.analytics;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.util.ItemKeyUtils;

/**
 * Computes a generation-coherent trend snapshot over the recent market-analytics history.
 *
 * <p>Every item seen among the top gainers, top losers or top traded items of the last
 * {@value #DEFAULT_WINDOW_SIZE} analytics generations gets a per-item summary. When the
 * active items supplier returns a non-empty map, only those items are kept in the snapshot.</p>
 */
public final class MarketTrendEngineService {

    /**
     * Caps how many of the newest generations `refresh()` reads, and sizes each series list.
     */
    static final int DEFAULT_WINDOW_SIZE = 12;
    /**
     * A series with fewer samples than this is classed as `INSUFFICIENT_DATA`.
     */
    static final int MIN_SAMPLES_REQUIRED = 3;
    /**
     * If the absolute plain or weighted average delta is below this, the direction is `LATERAL`.
     */
    static final double DIRECTION_EPSILON = 0.25D;
    /**
     * Consistency is divided by the window size, so a full window of 12 needs 8 same-sign samples
     * (8/12 = 0.667) to pass, and 7 is not enough (0.583).
     */
    static final double CONSISTENCY_THRESHOLD = 0.60D;
    /**
     * Elapsed milliseconds above which `refresh()` logs a warning.
     */
    static final double REFRESH_WARN_MS = 10.0D;
    /**
     * Strengths map a magnitude m to m/(m+10), so m = 10 gives 0.5 and m = 30 gives 0.75.
     */
    private static final double STRENGTH_SCALE = 10.0D;
    private static final Logger LOGGER = Logger.getLogger(MarketTrendEngineService.class.getName());
    /**
     * Sorts case-insensitively; `List.sort` is stable, so keys that differ only in case keep their
     * insertion order.
     */
    private static final Comparator<ItemTrendSummary> ITEM_ORDER = Comparator
            .comparing(ItemTrendSummary::itemKey, String.CASE_INSENSITIVE_ORDER);

    private final MarketAnalyticsHistoryService historyService;
    private final Supplier<Map<String, String>> activeItemsSupplier;
    /**
     * Starts as the empty snapshot (generation 0, epoch time), which is what `snapshot()` returns
     * before the first `refresh()`.
     */
    private final AtomicReference<MarketTrendSnapshot> snapshot =
            new AtomicReference<>(MarketTrendSnapshot.empty());

    public MarketTrendEngineService(@NotNull MarketAnalyticsHistoryService historyService) {
        // An empty active-items map disables the active-item filter in `refresh()`.
        this(historyService, Map::of);
    }

    public MarketTrendEngineService(
            @NotNull MarketAnalyticsHistoryService historyService,
            @NotNull Supplier<Map<String, String>> activeItemsSupplier
    ) {
        this.historyService = Objects.requireNonNull(historyService, "historyService");
        this.activeItemsSupplier = Objects.requireNonNull(activeItemsSupplier, "activeItemsSupplier");
    }

    /**
     * Rebuilds the cached trend snapshot using the latest bounded history.
     */
    public void refresh() {
        long startedAt = System.nanoTime();
        List<MarketAnalyticsSnapshot> history = historyService.history();
        // With no history, the empty snapshot is published; this also keeps
        // `window.get(window.size() - 1)` from being reached with an empty window.
        if (history.isEmpty()) {
            snapshot.set(MarketTrendSnapshot.empty());
            return;
        }

        // Example: with 20 generations, `windowSize` is 12 and the window covers indexes 8 to 19.
        int windowSize = Math.min(DEFAULT_WINDOW_SIZE, history.size());
        List<MarketAnalyticsSnapshot> window = history.subList(history.size() - windowSize, history.size());
        Map<String, String> activeItems = normalizeActiveItems(activeItemsSupplier.get());

        // Keyed by normalized item key. A series lives for the whole window, so it keeps
        // collecting deltas in every generation after the item is first seen.
        Map<String, MutableSeries> seriesByItem = new LinkedHashMap<>();
        for (MarketAnalyticsSnapshot entry : window) {
            Map<String, Double> deltasByItem = new LinkedHashMap<>();

            for (MarketAnalyticsSnapshot.RankedItem item : entry.topGainers()) {
                registerSeries(seriesByItem, item.itemKey(), item.displayName());
                // A key repeated among gainers keeps the last delta put.
                deltasByItem.put(ItemKeyUtils.normalizeItemKey(item.itemKey()), item.deltaPercent());
            }

            for (MarketAnalyticsSnapshot.RankedItem item : entry.topLosers()) {
                registerSeries(seriesByItem, item.itemKey(), item.displayName());
                String normalizedKey = ItemKeyUtils.normalizeItemKey(item.itemKey());
                // `putIfAbsent` keeps the gainer delta when an item is in both lists; the loser
                // delta is dropped and only logged.
                if (deltasByItem.putIfAbsent(normalizedKey, item.deltaPercent()) != null) {
                    LOGGER.warning("[trend] item " + normalizedKey
                            + " appears in both topGainers and topLosers in generation "
                            + entry.generation());
                }
            }

            // Traded items only get a series, so an item seen only here gets a summary with zero
            // samples.
            for (MarketAnalyticsSnapshot.TradedItem item : entry.topTradedItems()) {
                registerSeries(seriesByItem, item.itemKey(), item.displayName());
            }

            // Every series so far records once per generation; a null delta (item not a gainer or
            // loser this time) adds nothing. Samples therefore count gainer/loser generations
            // only.
            for (Map.Entry<String, MutableSeries> itemEntry : seriesByItem.entrySet()) {
                Double delta = deltasByItem.get(itemEntry.getKey());
                itemEntry.getValue().record(delta);
            }
        }

        List<ItemTrendSummary> items = new ArrayList<>(seriesByItem.size());
        for (Map.Entry<String, MutableSeries> entry : seriesByItem.entrySet()) {
            String itemKey = entry.getKey();
            // Filtering applies only when the supplier gave at least one usable key.
            if (!activeItems.isEmpty() && !activeItems.containsKey(itemKey)) {
                continue;
            }

            MutableSeries series = entry.getValue();
            // A display name from the active items map takes precedence over the name seen in the
            // history.
            String displayName = activeItems.getOrDefault(itemKey, series.displayName);
            items.add(buildSummary(itemKey, displayName, series, windowSize));
        }
        items.sort(ITEM_ORDER);

        // The snapshot is stamped with the generation of the newest window entry.
        MarketTrendSnapshot next = new MarketTrendSnapshot(
                window.get(window.size() - 1).generation(),
                Instant.now(),
                items
        );
        // The new snapshot is published before the timing check, so the logging never delays
        // readers.
        snapshot.set(next);
        double elapsedMillis = (System.nanoTime() - startedAt) / 1_000_000.0D;
        if (elapsedMillis > REFRESH_WARN_MS) {
            LOGGER.warning("[trend] refresh exceeded threshold"
                    + " generation=" + next.basedOnLatestGeneration()
                    + " items=" + next.items().size()
                    + " historyWindow=" + windowSize
                    + " elapsedMs=" + String.format(Locale.ROOT, "%.2f", elapsedMillis));
        }
    }

    /**
     * Returns the latest cached trend snapshot.
     */
    public @NotNull MarketTrendSnapshot snapshot() {
        return snapshot.get();
    }

    /**
     * Returns an immutable copy of the caller-supplied active items map (normalized keys).
     */
    private static @NotNull Map<String, String> normalizeActiveItems(Map<String, String> activeItems) {
        // A null or empty map becomes an empty map, which `refresh()` treats as "no filter".
        if (activeItems == null || activeItems.isEmpty()) {
            return Map.of();
        }
        Map<String, String> normalized = new LinkedHashMap<>(activeItems.size());
        activeItems.forEach((itemKey, displayName) -> {
            // Blank keys are skipped. Blank display names fall back to the raw key. When two keys
            // normalize to the same value, the later entry wins.
            if (itemKey == null || itemKey.isBlank()) {
                return;
            }
            normalized.put(
                    ItemKeyUtils.normalizeItemKey(itemKey),
                    displayName == null || displayName.isBlank() ? itemKey : displayName
            );
        });
        return Map.copyOf(normalized);
    }

    private static @NotNull MutableSeries registerSeries(
            @NotNull Map<String, MutableSeries> seriesByItem,
            @NotNull String rawItemKey,
            @NotNull String displayName
    ) {
        // The latest non-blank name wins: later generations override earlier ones, and within a
        // generation traded beats losers, which beat gainers.
        String itemKey = ItemKeyUtils.normalizeItemKey(rawItemKey);
        MutableSeries existing = seriesByItem.get(itemKey);
        if (existing != null) {
            existing.displayName = displayName == null || displayName.isBlank()
                    ? existing.displayName
                    : displayName;
            return existing;
        }

        // The fallback name is the raw key, not its normalized form.
        MutableSeries created = new MutableSeries(
                displayName == null || displayName.isBlank() ? rawItemKey : displayName);
        seriesByItem.put(itemKey, created);
        return created;
    }

    private static @NotNull ItemTrendSummary buildSummary(
            @NotNull String itemKey,
            @NotNull String displayName,
            @NotNull MutableSeries series,
            int windowSize
    ) {
        int samplesObserved = series.samplesObserved();
        // Example: 6 samples in a 12-generation window give a coverage of 0.5.
        double coverageRatio = windowSize == 0 ? 0.0D : clamp((double) samplesObserved / windowSize, 0.0D, 1.0D);
        if (samplesObserved == 0) {
            // The item had no recorded delta (gainer or loser) during this history window.
            return new ItemTrendSummary(
                    itemKey,
                    displayName,
                    TrendDirection.INSUFFICIENT_DATA,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D,
                    0,
                    windowSize,
                    coverageRatio,
                    0.0D
            );
        }

        // Weights run 1..n over the samples, so newer samples count more: deltas [1, 2, 3] average
        // to 2 but have a weighted average of (1+4+9)/6 = 2.333.
        double averageDelta = average(series.deltas);
        double movingAverageDelta = weightedAverage(series.deltas);
        int positiveCount = 0;
        int negativeCount = 0;
        int zeroCount = 0;
        double weightedPositive = 0.0D;
        double weightedNegative = 0.0D;
        // Equals the sum of the loop weights. Since n ≥ 1 here, the divisions below never divide
        // by zero.
        double totalWeight = totalWeight(series.deltas.size());
        for (int index = 0; index < series.deltas.size(); index++) {
            double delta = series.deltas.get(index);
            double weight = index + 1.0D;
            // Zero deltas add to neither side's strength and count only toward `zeroCount`.
            if (delta > 0.0D) {
                positiveCount++;
                weightedPositive += delta * weight;
            } else if (delta < 0.0D) {
                negativeCount++;
                weightedNegative += Math.abs(delta) * weight;
            } else {
                zeroCount++;
            }
        }

        // Dividing by `windowSize` rather than by sample count penalizes gaps: 5 positive samples
        // in a 12-generation window give 0.417.
        double cycleConsistency = windowSize <= 0
                ? 0.0D
                : clamp((double) Math.max(positiveCount, negativeCount) / windowSize, 0.0D, 1.0D);

        // Strength is independent of direction — both sides are always computed.
        double bullishStrength = normalizeStrength(weightedPositive / totalWeight);
        // Example: deltas [2, -4, 6] give weightedPositive = 2·1 + 6·3 = 20, and 20/6 = 3.333
        // becomes a bullish strength of 0.25. WeightedNegative = 4·2 = 8, and 8/6 = 1.333 becomes
        // a bearish strength of 0.118.
        double bearishStrength = normalizeStrength(weightedNegative / totalWeight);
        // Confidence is high only when the item was sampled in most generations and those samples
        // mostly share one sign.
        double confidence = clamp(coverageRatio * cycleConsistency, 0.0D, 1.0D);
        TrendDirection direction = resolveDirection(
                samplesObserved, averageDelta, movingAverageDelta, cycleConsistency, zeroCount);
        double momentumScore = resolveMomentumScore(direction, movingAverageDelta, cycleConsistency, coverageRatio);
        // Here this applies only to items with 1 or 2 samples, since zero-sample items returned
        // earlier.
        if (direction == TrendDirection.INSUFFICIENT_DATA) {
            confidence *= 0.5D;
        }
        if (direction == TrendDirection.LATERAL) {
            momentumScore = 0.0D;
        }

        return new ItemTrendSummary(
                itemKey,
                displayName,
                direction,
                bullishStrength,
                bearishStrength,
                averageDelta,
                movingAverageDelta,
                cycleConsistency,
                momentumScore,
                samplesObserved,
                windowSize,
                coverageRatio,
                confidence
        );
    }

    private static @NotNull TrendDirection resolveDirection(
            int samplesObserved,
            double averageDelta,
            double movingAverageDelta,
            double cycleConsistency,
            int zeroCount
    ) {
        // The checks run in order, and the first match decides. Only a series passing all of them
        // gets a sign.
        if (samplesObserved < MIN_SAMPLES_REQUIRED) {
            return TrendDirection.INSUFFICIENT_DATA;
        }
        if (zeroCount == samplesObserved) {
            return TrendDirection.LATERAL;
        }
        // Both averages must clear the epsilon, so an old move that newer samples reversed reads
        // as `LATERAL`.
        if (Math.abs(averageDelta) < DIRECTION_EPSILON || Math.abs(movingAverageDelta) < DIRECTION_EPSILON) {
            return TrendDirection.LATERAL;
        }
        if (cycleConsistency < CONSISTENCY_THRESHOLD) {
            return TrendDirection.LATERAL;
        }
        // The sign comes from the recency-weighted average, not the plain one.
        return movingAverageDelta > 0.0D ? TrendDirection.BULLISH : TrendDirection.BEARISH;
    }

    private static double resolveMomentumScore(
            @NotNull TrendDirection direction,
            double movingAverageDelta,
            double cycleConsistency,
            double coverageRatio
    ) {
        if (direction == TrendDirection.INSUFFICIENT_DATA || direction == TrendDirection.LATERAL) {
            return 0.0D;
        }
        // Example: a moving average of -5 gives -5/15 = -0.333. With consistency 0.75 and coverage
        // 1.0, the score is -0.25.
        double signedMagnitude = movingAverageDelta / (Math.abs(movingAverageDelta) + STRENGTH_SCALE);
        return clamp(signedMagnitude * cycleConsistency * coverageRatio, -1.0D, 1.0D);
    }

    private static double average(@NotNull List<Double> deltas) {
        double sum = 0.0D;
        for (double delta : deltas) {
            sum += delta;
        }
        // An empty list averages to 0 instead of NaN.
        return deltas.isEmpty() ? 0.0D : sum / deltas.size();
    }

    private static double weightedAverage(@NotNull List<Double> deltas) {
        double weightedSum = 0.0D;
        double totalWeight = 0.0D;
        for (int index = 0; index < deltas.size(); index++) {
            double weight = index + 1.0D;
            weightedSum += deltas.get(index) * weight;
            totalWeight += weight;
        }
        return totalWeight == 0.0D ? 0.0D : weightedSum / totalWeight;
    }

    private static double totalWeight(int size) {
        // The closed form of 1 + 2 + … + size, matching the weights used in `weightedAverage`.
        return size * (size + 1.0D) / 2.0D;
    }

    private static double normalizeStrength(double magnitude) {
        // A non-positive magnitude maps straight to 0 strength.
        if (magnitude <= 0.0D) {
            return 0.0D;
        }
        return clamp(magnitude / (magnitude + STRENGTH_SCALE), 0.0D, 1.0D);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Holds one item's deltas in generation order, oldest first, one per generation where it was a
     * gainer or loser. `registerSeries` may update its display name on each sighting.
     */
    private static final class MutableSeries {
        private final List<Double> deltas = new ArrayList<>(DEFAULT_WINDOW_SIZE);
        private String displayName;

        private MutableSeries(String displayName) {
            this.displayName = displayName;
        }

        /**
         * A null delta means the item was not a gainer or loser in this generation, so nothing is
         * stored and the sample count stays the same.
         */
        private void record(Double delta) {
            if (delta != null) {
                deltas.add(delta);
            }
        }

        private int samplesObserved() {
            return deltas.size();
        }
    }
}
