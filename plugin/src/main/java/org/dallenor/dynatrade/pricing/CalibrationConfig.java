/*
 * Holds the three runtime-calibration settings and forces out-of-range values back to the defaults
 * at construction. Every instance therefore has an alpha in [0, 1] and a multiplier of at least
 * 1.0. defaults() and disabled() differ only in the enabled flag.
 */
package org.dallenor.dynatrade.pricing;

/**
 * Global runtime-calibration settings.
 *
 * @param enabled                   whether runtime calibration is active
 * @param smoothingAlpha            smoothing alpha for calibration feedback
 * @param maxEffectiveVrefMultiplier upper cap relative to configured vref
 */
public record CalibrationConfig(
        boolean enabled,
        double smoothingAlpha,
        double maxEffectiveVrefMultiplier
) {
    public static final boolean DEFAULT_ENABLED = true;
    public static final double DEFAULT_SMOOTHING_ALPHA = 0.25;
    public static final double DEFAULT_MAX_EFFECTIVE_VREF_MULTIPLIER = 8.0;

    /**
     * Invalid values are replaced silently, with no log. For example, an alpha of 1.2 or NaN
     * becomes 0.25, and a multiplier of 0.5 becomes 8.0.
     */
    public CalibrationConfig {
        if (!Double.isFinite(smoothingAlpha) || smoothingAlpha < 0.0 || smoothingAlpha > 1.0) {
            smoothingAlpha = DEFAULT_SMOOTHING_ALPHA;
        }
        if (!Double.isFinite(maxEffectiveVrefMultiplier) || maxEffectiveVrefMultiplier < 1.0) {
            maxEffectiveVrefMultiplier = DEFAULT_MAX_EFFECTIVE_VREF_MULTIPLIER;
        }
    }

    public static CalibrationConfig defaults() {
        return new CalibrationConfig(
                DEFAULT_ENABLED,
                DEFAULT_SMOOTHING_ALPHA,
                DEFAULT_MAX_EFFECTIVE_VREF_MULTIPLIER
        );
    }

    public static CalibrationConfig disabled() {
        return new CalibrationConfig(false, DEFAULT_SMOOTHING_ALPHA, DEFAULT_MAX_EFFECTIVE_VREF_MULTIPLIER);
    }
}
