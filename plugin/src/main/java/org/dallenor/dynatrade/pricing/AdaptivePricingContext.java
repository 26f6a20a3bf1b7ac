package org.dallenor.dynatrade.pricing;

import org.jetbrains.annotations.NotNull;

/**
 * Calibration view of one item's reference volume, as built by MarketCalibrationService.
 *
 * @param calibrationEnabled   whether runtime calibration is enabled
 * @param configuredVref       sanitized configured reference volume
 * @param effectiveVref        reference volume used for pricing
 * @param smoothedObservedVref smoothed observed volume, never below the configured vref
 * @param sampleCount          completed cycles that fed the calibration; 0 means none
 * @param lastUpdatedCycle     cycle of the last calibration update; 0 when there was none
 */
public record AdaptivePricingContext(
        boolean calibrationEnabled,
        double configuredVref,
        double effectiveVref,
        double smoothedObservedVref,
        long sampleCount,
        long lastUpdatedCycle
) {

    /**
     * Context without calibration data: every vref is the configured one and no sample exists.
     */
    public static @NotNull AdaptivePricingContext fallback(double configuredVref, boolean enabled) {
        // configuredVref fills all three vref slots, and the zero counts mark that no calibration
        // sample exists. The enabled flag is stored as given, so a context can report calibration
        // enabled while holding no samples.
        return new AdaptivePricingContext(enabled, configuredVref, configuredVref, configuredVref, 0L, 0L);
    }
}
