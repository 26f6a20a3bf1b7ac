package org.dallenor.dynatrade.feature;

import org.jetbrains.annotations.NotNull;

/** Feature extension points around quote preparation and the effective quote adjustment. */
public interface PricingFeature extends RuntimeFeature {
    default void beforeQuote(@NotNull PricingContext context) {
    }

    /**
     * The default identity adds 0 bps to both spreads, so a feature that does not override this
     * leaves the quote unchanged.
     */
    default @NotNull QuoteAdjustment onQuoteAdjustment(@NotNull PricingContext context) {
        return QuoteAdjustment.identity();
    }

    default void afterQuote(@NotNull QuotePricingResultContext context) {
    }
}
