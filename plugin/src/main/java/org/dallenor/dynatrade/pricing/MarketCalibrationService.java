/*
 * Keeps an in-memory estimate, per item, of how much trade volume a market cycle really sees, and
 * turns it into an effective reference volume. updateAfterCycle folds each cycle's buy plus sell
 * volume into an exponentially smoothed value stored in a concurrent map under the uppercased item
 * key. contextFor and effectiveVrefFor read that value and clamp it between the configured
 * reference and that reference times the configured multiplier. retainItems drops state for keys
 * no longer listed. While calibration is disabled, reads return the configured reference and
 * updates do nothing.
 */
package org.dallenor.dynatrade.pricing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * In-memory auto-calibration for effective market volume references.
 *
 * <p>The service keeps no file/database state. It smooths the observed trade volume of
 * completed market cycles, and the effective reference volume is always clamped between
 * the configured reference volume and its configured maximum multiple.</p>
 */
public final class MarketCalibrationService {

    private final CalibrationConfig config;
    private final Map<String, ItemCalibrationState> statesByItem = new ConcurrentHashMap<>();

    public MarketCalibrationService(@NotNull CalibrationConfig config) {
        this.config = config;
    }

    public @NotNull AdaptivePricingContext contextFor(@NotNull String itemKey, double configuredVref) {
        double safeConfiguredVref = safeConfiguredVref(configuredVref);
        if (!config.enabled()) {
            return AdaptivePricingContext.fallback(safeConfiguredVref, false);
        }

        ItemCalibrationState state = statesByItem.get(normalizeItemKey(itemKey));
        // A missing entry or a zero sample count means nothing has been learned yet, so the
        // fallback is marked as enabled but uncalibrated.
        if (state == null || state.sampleCount() <= 0L) {
            return AdaptivePricingContext.fallback(safeConfiguredVref, true);
        }

        double effectiveVref = clampEffectiveVref(state.smoothedObservedVref(), safeConfiguredVref);
        return new AdaptivePricingContext(
                true,
                safeConfiguredVref,
                effectiveVref,
                state.smoothedObservedVref(),
                state.sampleCount(),
                state.lastUpdatedCycle()
        );
    }

    public double effectiveVrefFor(@NotNull String itemKey, double configuredVref) {
        double safeConfiguredVref = safeConfiguredVref(configuredVref);
        if (!config.enabled()) {
            return safeConfiguredVref;
        }

        ItemCalibrationState state = statesByItem.get(normalizeItemKey(itemKey));
        if (state == null || state.sampleCount() <= 0L) {
            return safeConfiguredVref;
        }
        // Same clamp as contextFor, but only the number is returned, without the diagnostic
        // fields.
        return clampEffectiveVref(state.smoothedObservedVref(), safeConfiguredVref);
    }

    public void updateAfterCycle(@NotNull String itemKey, double configuredVref,
                                 long buyVolume, long sellVolume, long cycle) {
        if (!config.enabled()) {
            return;
        }

        double safeConfiguredVref = safeConfiguredVref(configuredVref);
        double cycleVolume = safeVolume(buyVolume) + safeVolume(sellVolume);
        // The observation is floored at the configured reference, so quiet cycles pull the
        // smoothed value back toward it but never below it: with a reference of 100, a cycle
        // volume of 40 counts as 100.
        double observedVref = Math.max(cycleVolume, safeConfiguredVref);
        ItemCalibrationState previous = statesByItem.get(normalizeItemKey(itemKey));

        double smoothedObservedVref;
        if (previous == null || previous.sampleCount() <= 0L) {
            smoothedObservedVref = observedVref;
        } else {
            // Exponential blend. With alpha 0.2, a previous value of 150 and an observation of
            // 300, the result is 150 × 0.8 + 300 × 0.2 = 180.
            smoothedObservedVref = previous.smoothedObservedVref() * (1.0 - config.smoothingAlpha())
                    + observedVref * config.smoothingAlpha();
        }

        // A non-finite or too-small blend is replaced by the configured reference, so the stored
        // value is always a finite number at or above it.
        if (!Double.isFinite(smoothedObservedVref) || smoothedObservedVref < safeConfiguredVref) {
            smoothedObservedVref = safeConfiguredVref;
        }

        // Saturates at Long.MAX_VALUE instead of wrapping to a negative count, which reads would
        // treat as having no samples.
        long nextSampleCount = previous == null ? 1L : saturatedIncrement(previous.sampleCount());
        statesByItem.put(normalizeItemKey(itemKey), new ItemCalibrationState(smoothedObservedVref, nextSampleCount, cycle));
    }

    public void retainItems(@NotNull Collection<String> itemKeys) {
        if (statesByItem.isEmpty()) {
            return;
        }

        // Keys are normalized the same way as the stored ones, so retention ignores case.
        Map<String, Boolean> retainedKeys = new HashMap<>();
        for (String itemKey : itemKeys) {
            retainedKeys.put(normalizeItemKey(itemKey), Boolean.TRUE);
        }
        // Removing through the key-set view deletes the matching entries from the map itself.
        statesByItem.keySet().removeIf(itemKey -> !retainedKeys.containsKey(itemKey));
    }

    int trackedStateCount() {
        return statesByItem.size();
    }

    private double clampEffectiveVref(double smoothedObservedVref, double configuredVref) {
        if (!Double.isFinite(smoothedObservedVref)) {
            return configuredVref;
        }

        // A multiplier below 1 or an overflow to infinity collapses the cap to the configured
        // reference. With 100 and a multiplier of 3 the cap is 300, so a smoothed value of 180
        // passes unchanged.
        double cap = configuredVref * config.maxEffectiveVrefMultiplier();
        if (!Double.isFinite(cap) || cap < configuredVref) {
            cap = configuredVref;
        }
        return Math.max(configuredVref, Math.min(smoothedObservedVref, cap));
    }

    private static double safeConfiguredVref(double configuredVref) {
        // A non-finite, zero or negative configured reference is replaced by 1.0.
        return Double.isFinite(configuredVref) && configuredVref > 0.0 ? configuredVref : 1.0;
    }

    private static double safeVolume(long volume) {
        // Negative volumes count as zero.
        return Math.max(0.0, volume);
    }

    private static long saturatedIncrement(long value) {
        return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
    }

    private static String normalizeItemKey(@NotNull String itemKey) {
        return itemKey.toUpperCase(Locale.ROOT);
    }
}
