package org.dallenor.dynatrade.pricing;

/**
 * Pure pricing math. All methods are static and stateless.
 */
public final class PricingMath {

    private PricingMath() {}

    /**
     * Small constant to prevent division by zero in market pressure calculations.
     */
    public static final double EPSILON = 1.0e-6;

    /**
     * Calculate market liquidity vector m_j for a specific item.
     *
     * m_j = (B_j - S_j) / (V_ref_j + ε)
     *
     * @param totalBuy  total buy volume
     * @param totalSell total sell volume
     * @param vref      reference volume constant
     * @return market pressure
     */
    public static double calculateMarketPressure(final long totalBuy, final long totalSell, final double vref) {
        // The subtraction runs in long before the cast to double. For example, buy 150, sell 50
        // and vref 100 give a pressure of about 1.0. EPSILON keeps a zero vref from dividing by
        // zero.
        return (double) (totalBuy - totalSell) / (vref + EPSILON);
    }

    /**
     * Calculate the new projected price before applying mean-reversion.
     *
     * P'_new,j = P_current,j * (1 + Δm_j * σ_j)
     *
     * @param currentPrice current price P_current,j
     * @param deltaM       market pressure Δm_j
     * @param sigma        volatility constant σ_j
     * @return new projected price
     */
    public static double projectPrice(final double currentPrice, final double deltaM, final double sigma) {
        // With a price of 10, a pressure of 1.0 and a sigma of 0.05, the projected price is 10.5.
        // A pressure below -1/sigma drives the price negative.
        return currentPrice * (1.0 + deltaM * sigma);
    }

    /**
     * Apply exponential mean-reversion toward the base price.
     *
     * P_new,j = P'_new,j + (P_base,j - P'_new,j) * γ
     *
     * @param projectedPrice intermediate price P'_new,j
     * @param basePrice      static base price P_base,j
     * @param gamma          mean-reversion coefficient γ
     * @return final new price P_new,j
     */
    public static double applyMeanReversion(
            final double projectedPrice,
            final double basePrice,
            final double gamma
    ) {
        // A gamma of 0 leaves the projected price unchanged and a gamma of 1 snaps it to the base
        // price. For example, projected 10.5, base 10 and gamma 0.1 give 10.45.
        return projectedPrice + ((basePrice - projectedPrice) * gamma);
    }

    /**
     * Clamp price movement to a maximum percentage per cycle.
     * If the price tries to move more than maxVariationPercent of the current price,
     * it's capped; otherwise the new price is returned unchanged.
     *
     * @param currentPrice        current price (before clamp)
     * @param newPrice            new price (after gamma)
     * @param maxVariationPercent maximum change allowed as a fraction (e.g., 0.02 for 2%)
     * @return clamped price
     */
    public static double applyMaxVariation(final double currentPrice, final double newPrice, final double maxVariationPercent) {
        // If the current price is 0, maxDelta is 0, so the price can never move away from 0.
        if (currentPrice < 0.0) {
            throw new IllegalArgumentException("currentPrice must be non-negative, got: " + currentPrice);
        }
        if (maxVariationPercent < 0.0) {
            throw new IllegalArgumentException("maxVariationPercent must be non-negative, got: " + maxVariationPercent);
        }
        // Current 10 with 0.02 allows a move of at most 0.2, so a new price of 10.45 becomes 10.2.
        final double maxDelta = currentPrice * maxVariationPercent;
        final double difference = newPrice - currentPrice;
        if (difference > maxDelta) {
            return currentPrice + maxDelta;
        }
        if (difference < -maxDelta) {
            return currentPrice - maxDelta;
        }
        return newPrice;
    }
}
