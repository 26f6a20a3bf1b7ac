/*
 * Validated tuning values for momentum scoring, so the provider can divide by sensitivity and
 * clamp by maxChangePerCycle without its own checks; the two factories differ only in the enabled
 * flag.
 */
package org.dallenor.dynatrade.pricing.momentum;

public record MomentumConfig(
        boolean enabled,
        int windowSize,
        double smoothingAlpha,
        double sensitivity,
        double maxChangePerCycle
) {
    public static final int DEFAULT_WINDOW_SIZE = 3;
    public static final double DEFAULT_SMOOTHING_ALPHA = 0.7;
    public static final double DEFAULT_SENSITIVITY = 0.2;
    public static final double DEFAULT_MAX_CHANGE_PER_CYCLE = 0.3;

    public MomentumConfig {
        // At least 2 samples means a computed score always compares the newest price with an older
        // one.
        if (windowSize < 2) {
            throw new IllegalArgumentException("windowSize must be >= 2");
        }
        // At 1.0 the smoothed trend stays at its starting 0, so momentum never moves; at 0.0 it
        // follows the raw trend.
        if (!Double.isFinite(smoothingAlpha) || smoothingAlpha < 0.0 || smoothingAlpha > 1.0) {
            throw new IllegalArgumentException("smoothingAlpha must be finite and in [0,1]");
        }
        if (!Double.isFinite(sensitivity) || sensitivity <= 0.0) {
            throw new IllegalArgumentException("sensitivity must be finite and > 0");
        }
        // A limit of 0 holds momentum at its starting 0; 1.0 allows a swing from 0 to ±1 in one
        // cycle.
        if (!Double.isFinite(maxChangePerCycle) || maxChangePerCycle < 0.0 || maxChangePerCycle > 1.0) {
            throw new IllegalArgumentException("maxChangePerCycle must be finite and in [0,1]");
        }
    }

    public static MomentumConfig defaultsEnabled() {
        return new MomentumConfig(
                true,
                DEFAULT_WINDOW_SIZE,
                DEFAULT_SMOOTHING_ALPHA,
                DEFAULT_SENSITIVITY,
                DEFAULT_MAX_CHANGE_PER_CYCLE
        );
    }

    public static MomentumConfig defaultsDisabled() {
        return new MomentumConfig(
                false,
                DEFAULT_WINDOW_SIZE,
                DEFAULT_SMOOTHING_ALPHA,
                DEFAULT_SENSITIVITY,
                DEFAULT_MAX_CHANGE_PER_CYCLE
        );
    }
}
