/*
 * Scores an item's price history as momentum in [-1, 1], keeping per-item state so each score is
 * smoothed against the previous one and limited in how far it can move from it. Results are cached
 * per upper-cased item key against the history revision, so an unchanged history returns the
 * cached object without recomputing or logging. Short histories and calculation errors yield the
 * flagged zero fallback instead of throwing.
 */
package org.dallenor.dynatrade.pricing.momentum;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.ItemDefinition;

public final class DefaultMomentumProvider implements MomentumProvider {
    private static final String LOG_MOMENTUM = "[MOMENTUM] ";

    private final MomentumConfig config;
    private final Logger logger;
    private final Map<String, ItemState> itemStates = new ConcurrentHashMap<>();
    /**
     * Track items that already got the one-time warmup log lines; each set keeps at most 500 keys,
     * so an evicted item can be logged again.
     */
    private final Set<String> warnedInsufficientHistoryItems = boundedSet(500);
    private final Set<String> loggedWarmupItems = boundedSet(500);

    public DefaultMomentumProvider(@NotNull MomentumConfig config, @NotNull Logger logger) {
        this.config = Objects.requireNonNull(config, "config");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    @Override
    public @NotNull MomentumResult getMomentum(@NotNull ItemDefinition item, @NotNull PriceHistory history) {
        String itemKey = item.itemKey().toUpperCase(Locale.ROOT);
        ItemState state = itemStates.computeIfAbsent(itemKey, ignored -> new ItemState());
        // The initial revision of Long.MIN_VALUE forces a first computation; afterwards an
        // unchanged revision returns the cached result, fallbacks included.
        if (state.lastRevision == history.revision() && state.lastResult != null) {
            return state.lastResult;
        }

        try {
            // Warmup leaves the previous trend and momentum untouched, so smoothing resumes from
            // them once enough samples arrive.
            if (history.size() < config.windowSize()) {
                if (warnedInsufficientHistoryItems.add(itemKey)) {
                    logger.warning(LOG_MOMENTUM + "item=" + itemKey
                            + " fallback=INSUFFICIENT_HISTORY"
                            + " historySize=" + history.size()
                            + " requiredWindow=" + config.windowSize());
                }
                if (loggedWarmupItems.add(itemKey)) {
                    logger.info(LOG_MOMENTUM + "item=" + itemKey
                            + " warmup=ACTIVE"
                            + " historySize=" + history.size()
                            + " required=" + config.windowSize()
                            + " spreads_unchanged=true");
                }
                MomentumResult fallback = MomentumResult.FALLBACK_ZERO;
                state.lastRevision = history.revision();
                state.lastResult = fallback;
                return fallback;
            }

            double windowAverage = calculateWindowAverage(history);
            double currentPrice = history.latestPrice();
            // Relative gap between the newest price and the mean of all samples: prices 100, 100,
            // 110 give mean 103.33 and 0.0645.
            double trendRaw = (currentPrice - windowAverage) / windowAverage;
            // smoothingAlpha weights the previous trend: with the default 0.7 and a previous trend
            // of 0, 0.0645 becomes 0.0194.
            double trendSmoothed = (trendRaw * (1.0 - config.smoothingAlpha()))
                    + (state.previousTrend * config.smoothingAlpha());

            // A smoothed trend equal to sensitivity maps to full momentum: 0.0194 / 0.2 gives
            // 0.097.
            double momentumRaw = clamp(trendSmoothed / config.sensitivity(), -1.0, 1.0);
            // Caps the step from the previous momentum; from 0 with the default 0.3, 0.097 passes,
            // while a raw 0.9 would become 0.3 this cycle.
            double momentumValue = clamp(
                    momentumRaw,
                    state.previousMomentum - config.maxChangePerCycle(),
                    state.previousMomentum + config.maxChangePerCycle()
            );

            MomentumResult result = MomentumResult.of(momentumValue, false);
            state.previousTrend = trendSmoothed;
            state.previousMomentum = result.value();
            state.lastRevision = history.revision();
            state.lastResult = result;

            if (logger.isLoggable(Level.FINE)) {
                logger.fine(LOG_MOMENTUM + "item=" + itemKey
                        + " m=" + format(result.value())
                        + " dir=" + result.direction()
                        + " intensity=" + format(result.intensity())
                        + " raw_trend=" + format(trendRaw)
                        + " smoothed=" + format(trendSmoothed));
            }
            return result;
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE,
                    LOG_MOMENTUM + "item=" + itemKey + " fallback=CALCULATION_ERROR reason=" + exception.getMessage(),
                    exception);
            MomentumResult fallback = MomentumResult.FALLBACK_ZERO;
            state.lastRevision = history.revision();
            state.lastResult = fallback;
            return fallback;
        }
    }

    /**
     * Gives the last cached result, fallbacks included, or the unflagged ZERO for an item never
     * scored.
     */
    @Override
    public @NotNull MomentumResult getLatestCalculatedMomentum(@NotNull String itemKey) {
        ItemState state = itemStates.get(itemKey.toUpperCase(Locale.ROOT));
        if (state == null || state.lastResult == null) {
            return MomentumResult.ZERO;
        }
        return state.lastResult;
    }

    /**
     * Averages every sample in the history and throws on a non-finite or non-positive one, so the
     * trend division never sees a zero or invalid mean.
     */
    private static double calculateWindowAverage(@NotNull PriceHistory history) {
        if (history.size() <= 0) {
            throw new IllegalArgumentException("history must not be empty");
        }
        double sum = 0.0;
        for (int index = 0; index < history.size(); index++) {
            double price = history.priceAt(index);
            if (!Double.isFinite(price) || price <= 0.0) {
                throw new IllegalArgumentException("invalid price sample at index " + index + ": " + price);
            }
            sum += price;
        }
        double average = sum / history.size();
        if (!Double.isFinite(average) || average <= 0.0) {
            throw new IllegalArgumentException("invalid average price " + average);
        }
        return average;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static @NotNull String format(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /**
     * Backs the set with an access-ordered LinkedHashMap that drops its least recently touched key
     * once it holds more than maxSize.
     */
    private static <E> Set<E> boundedSet(int maxSize) {
        return Collections.synchronizedSet(Collections.newSetFromMap(new LinkedHashMap<E, Boolean>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<E, Boolean> eldest) {
                return size() > maxSize;
            }
        }));
    }

    private static final class ItemState {
        private double previousTrend;
        private double previousMomentum;
        private long lastRevision = Long.MIN_VALUE;
        /**
         * volatile so readers of getLatestCalculatedMomentum on other threads see the latest
         * reference.
         */
        private volatile MomentumResult lastResult;
    }
}
