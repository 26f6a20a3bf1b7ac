/*
 * Computes a momentum-based spread adjustment for a quote. It reads the context's momentum result
 * and derives target buy and sell spreads from the pricing config, clamping each into the config's
 * tau range. It returns each target's difference from the context's base spread, in basis points.
 * Missing, fallback or non-finite momentum, a zero change, and a runtime failure all yield no
 * adjustment.
 */
package org.dallenor.dynatrade.feature.pricing;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.feature.PricingContext;
import org.dallenor.dynatrade.feature.PricingFeature;
import org.dallenor.dynatrade.feature.QuoteAdjustment;
import org.dallenor.dynatrade.pricing.PremiumPricingConfig;
import org.dallenor.dynatrade.pricing.momentum.MomentumResult;

public final class MomentumSpreadFeature implements PricingFeature {
    private static final Logger LOGGER = Logger.getLogger(MomentumSpreadFeature.class.getName());
    /**
     * Turns a spread difference given as a fraction into basis points, so 0.0005 becomes 5.
     */
    private static final double BPS_MULTIPLIER = 10_000.0;

    private final PremiumPricingConfig config;

    public MomentumSpreadFeature() {
        this(PremiumPricingConfig.defaults());
    }

    public MomentumSpreadFeature(@NotNull final PremiumPricingConfig config) {
        this.config = config;
    }

    @Override
    @NotNull
    public String id() {
        return "momentum-spread";
    }

    @Override
    public boolean enabled() {
        return config.enabled();
    }

    @Override
    public int priority() {
        return 100;
    }

    @Override
    @NotNull
    public QuoteAdjustment onQuoteAdjustment(@NotNull final PricingContext context) {
        try {
            final MomentumResult momentum = context.momentumResult();
            if (momentum == null) {
                return QuoteAdjustment.none();
            }

            final double momentumValue = momentum.value();
            // A fallback result or a NaN or infinite value is treated like absent momentum rather
            // than pushed through the clamp.
            if (momentum.fallback() || !Double.isFinite(momentumValue)) {
                return QuoteAdjustment.none();
            }

            // Positive momentum raises the buy target and lowers the sell target. For example,
            // tauBase 0.02, kBuy 0.01 and momentum 0.5 give 0.025, which is kept if it lies within
            // tauMin and tauMax.
            final double targetBuy = clamp(
                config.tauBase() + config.kBuy() * momentumValue,
                config.tauMin(),
                config.tauMax()
            );
            final double targetSell = clamp(
                config.tauBase() - config.kSell() * momentumValue,
                config.tauMin(),
                config.tauMax()
            );

            // With a 0.025 target and a base buy spread of 0.02, the delta is 0.005 × 10,000 = 50
            // basis points.
            final double buyDeltaBps = (targetBuy - context.baseBuySpread()) * BPS_MULTIPLIER;
            final double sellDeltaBps = (targetSell - context.baseSellSpread()) * BPS_MULTIPLIER;
            // Only an exact zero on both sides counts as no change.
            if (buyDeltaBps == 0.0d && sellDeltaBps == 0.0d) {
                return QuoteAdjustment.none();
            }

            return new QuoteAdjustment(buyDeltaBps, sellDeltaBps, "momentum_spread");
        } catch (final RuntimeException exception) {
            // A runtime failure is logged at FINE and does not propagate, so the quote gets the
            // neutral adjustment.
            LOGGER.log(Level.FINE, "momentum spread adjustment failed on quote", exception);
            return QuoteAdjustment.none();
        }
    }

    @NotNull
    public PremiumPricingConfig premiumConfig() {
        return config;
    }

    /**
     * If min exceeds max, the result is min, because the outer max is applied last.
     */
    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }
}
