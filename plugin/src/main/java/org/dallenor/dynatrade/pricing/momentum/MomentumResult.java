/*
 * Immutable momentum score: a value in [-1, 1], a direction of UP, DOWN or NEUTRAL, an intensity
 * in [0, 1] and a flag marking fallback results. Use of() to derive direction and intensity from
 * the value; the canonical constructor only checks and clamps each field on its own.
 */
package org.dallenor.dynatrade.pricing.momentum;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public record MomentumResult(double value, @NotNull String direction, double intensity, boolean fallback) {
    public static final double NEUTRAL_THRESHOLD = 0.05;
    public static final MomentumResult ZERO = new MomentumResult(0.0, "NEUTRAL", 0.0, false);
    public static final MomentumResult FALLBACK_ZERO = new MomentumResult(0.0, "NEUTRAL", 0.0, true);

    public MomentumResult {
        // Non-finite inputs are rejected before clamping, so NaN or infinity never turns into a
        // boundary value; finite out-of-range values are clamped silently.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("momentum value must be finite");
        }
        if (!Double.isFinite(intensity)) {
            throw new IllegalArgumentException("momentum intensity must be finite");
        }
        value = clamp(value, -1.0, 1.0);
        intensity = clamp(intensity, 0.0, 1.0);
        direction = normalizeDirection(direction);
    }

    public static @NotNull MomentumResult of(double momentumValue, boolean fallback) {
        double clamped = clamp(momentumValue, -1.0, 1.0);
        // Intensity is the magnitude of the clamped value, e.g. of(1.7) gives 1.0, UP, 1.0, and
        // of(-0.04) gives -0.04, NEUTRAL, 0.04.
        return new MomentumResult(clamped, directionFrom(clamped), Math.abs(clamped), fallback);
    }

    public static @NotNull String directionFrom(double momentumValue) {
        if (Math.abs(momentumValue) < NEUTRAL_THRESHOLD) {
            return "NEUTRAL";
        }
        return momentumValue > 0.0 ? "UP" : "DOWN";
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static @NotNull String normalizeDirection(@NotNull String rawDirection) {
        String normalized = Objects.requireNonNull(rawDirection, "direction").toUpperCase(Locale.ROOT);
        if (!"UP".equals(normalized) && !"DOWN".equals(normalized) && !"NEUTRAL".equals(normalized)) {
            throw new IllegalArgumentException("unsupported momentum direction: " + rawDirection);
        }
        return normalized;
    }
}
