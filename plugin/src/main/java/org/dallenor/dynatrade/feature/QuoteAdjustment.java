/*
 * Immutable pair of buy and sell spread changes in basis points, plus a short reason label. The
 * constructor clamps both deltas to ±500 and normalizes the reason, so every instance is already
 * bounded. identity() and none() return the same zero instance.
 */
package org.dallenor.dynatrade.feature;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/** Bounded additive quote adjustment expressed in spread basis points. */
public record QuoteAdjustment(
    double buySpreadDeltaBps,
    double sellSpreadDeltaBps,
    @NotNull String reason) {

    public static final double MAX_BPS = 500.0d;
    private static final QuoteAdjustment IDENTITY = new QuoteAdjustment(0.0d, 0.0d, "none");

    public QuoteAdjustment(double buySpreadDeltaBps, double sellSpreadDeltaBps) {
        this(buySpreadDeltaBps, sellSpreadDeltaBps, "unspecified");
    }

    public QuoteAdjustment {
        buySpreadDeltaBps = clamp(buySpreadDeltaBps, -MAX_BPS, MAX_BPS);
        sellSpreadDeltaBps = clamp(sellSpreadDeltaBps, -MAX_BPS, MAX_BPS);
        reason = sanitizeReason(reason);
    }

    public static QuoteAdjustment identity() {
        return IDENTITY;
    }

    /** Returns the neutral quote adjustment. */
    public static @NotNull QuoteAdjustment none() {
        return IDENTITY;
    }

    /**
     * Non-finite input becomes 0 rather than a bound, so NaN and infinity both give 0, while 750
     * gives 500.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return 0.0d;
        }
        return Math.max(min, Math.min(max, value));
    }

    private static @NotNull String sanitizeReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return "unspecified";
        }
        // Line breaks and semicolons become underscores, and the result is then trimmed,
        // lowercased with Locale.ROOT and cut to 48 chars. For example, "Low Stock;\n" gives "low
        // stock__".
        String sanitized = reason.replace('\n', '_').replace('\r', '_').replace(';', '_').trim().toLowerCase(Locale.ROOT);
        return sanitized.length() > 48 ? sanitized.substring(0, 48) : sanitized;
    }

}
