/*
 * Immutable result passed to afterQuote hooks, holding the original pricing input, the combined
 * adjustment and the resulting spreads and prices. Phase and timestamp are read from the input
 * rather than stored separately.
 */
package org.dallenor.dynatrade.feature;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** Quote output for pricing features after the full adjustment has been applied. */
public record QuotePricingResultContext(
    @NotNull PricingContext input,
    @NotNull QuoteAdjustment aggregatedAdjustment,
    double effectiveBuySpread,
    double effectiveSellSpread,
    double buyPrice,
    double sellPrice) implements RuntimeFeatureContext {

    public QuotePricingResultContext {
        Objects.requireNonNull(input, "input");
        // The spread and price values are stored as given, with no range or finiteness check.
        Objects.requireNonNull(aggregatedAdjustment, "aggregatedAdjustment");
    }

    @Override
    public @NotNull String phase() {
        return input.phase();
    }

    @Override
    public long occurredAtEpochMillis() {
        return input.occurredAtEpochMillis();
    }

    public @NotNull PricingContext input() {
        return input;
    }

    public @NotNull QuoteAdjustment aggregatedAdjustment() {
        return aggregatedAdjustment;
    }

}
