/*
 * Builds the buy and sell quote for one item from its market state, its base spreads and the
 * registered pricing features. If the request carries no live volumes, the volumes from the last
 * cycle are used instead. The volumes, momentum, cycle phase and player count go into one
 * PricingContext, which each feature sees three times in order: beforeQuote, onQuoteAdjustment and
 * afterQuote. The spread deltas from all features are summed in basis points, added to the base
 * spreads and clamped. Each feature call is wrapped by FeatureIsolation with the failure sink.
 */
package org.dallenor.dynatrade.pricing;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.feature.FeatureFailureSink;
import org.dallenor.dynatrade.feature.FeatureIsolation;
import org.dallenor.dynatrade.feature.FeatureRegistry;
import org.dallenor.dynatrade.feature.PricingContext;
import org.dallenor.dynatrade.feature.PricingFeature;
import org.dallenor.dynatrade.feature.QuoteAdjustment;
import org.dallenor.dynatrade.feature.QuotePricingResultContext;
import org.dallenor.dynatrade.market.CycleState;
import org.dallenor.dynatrade.market.CycleTriggerType;
import org.dallenor.dynatrade.pricing.momentum.MomentumResult;

final class QuoteResolver {
    private final FeatureRegistry featureRegistry;
    private final FeatureFailureSink featureFailureSink;
    /**
     * Read once per resolve call; a null phase becomes CycleState.IDLE.
     */
    private final Supplier<CycleState> cyclePhaseSupplier;
    /**
     * Read once per resolve call; negative counts are raised to 0.
     */
    private final IntSupplier playerCountSupplier;

    QuoteResolver(
        final @NotNull FeatureRegistry featureRegistry,
        final @NotNull FeatureFailureSink featureFailureSink,
        final @NotNull Supplier<CycleState> cyclePhaseSupplier,
        final @NotNull IntSupplier playerCountSupplier
    ) {
        this.featureRegistry = featureRegistry;
        this.featureFailureSink = featureFailureSink;
        this.cyclePhaseSupplier = cyclePhaseSupplier;
        this.playerCountSupplier = playerCountSupplier;
    }

    @NotNull PriceQuote resolve(final @NotNull Request request) {
        final MarketState state = request.state();
        final ItemDefinition item = state.definition();
        final LastCycleSummary.ItemCycleView recentView = request.lastCycleSummary().findItem(item.itemKey()).orElse(null);
        // Without a live signal, fall back to the volumes recorded in the last cycle.
        final Signal effectiveSignal = request.signal().isEmpty() && recentView != null
            ? new Signal(recentView.buyVolume(), recentView.sellVolume())
            : request.signal();
        // These prices use the unadjusted spreads, so features see the pre-adjustment quote; e.g.
        // price 100 with buySpread 0.05 and sellSpread 0.03 gives 105 and 97.
        final double baseBuyPrice = state.currentPrice() * (1.0 + request.buySpread());
        final double baseSellPrice = state.currentPrice() * (1.0 - request.sellSpread());
        final PricingContext pricingContext = new PricingContext(
            request.phase(),
            item.itemKey(),
            request.generation(),
            request.triggerType(),
            state.currentPrice(),
            request.referencePrice(),
            item.minPrice(),
            item.maxPrice(),
            baseBuyPrice,
            baseSellPrice,
            effectiveSignal.buyVolume(),
            effectiveSignal.sellVolume(),
            effectiveSignal.netPressure(),
            request.buySpread(),
            request.sellSpread(),
            request.momentumResult(),
            request.momentumResult().value(),
            request.momentumResult().direction(),
            request.momentumResult().intensity(),
            request.momentumResult().fallback(),
            this.cyclePhase(),
            this.playerCount(),
            request.occurredAtEpochMillis()
        );
        // Every feature's beforeQuote runs before any adjustment is asked for, so a feature can
        // prepare state that its own onQuoteAdjustment then reads.
        this.featureRegistry.pricingFeatures().forEach(feature -> FeatureIsolation.runIsolated(
            feature,
            pricingContext,
            () -> feature.beforeQuote(pricingContext),
            this.featureFailureSink
        ));

        final QuoteAdjustment aggregatedAdjustment = this.aggregateQuoteAdjustment(pricingContext);
        // Example: base 0.05 plus a summed delta of 150 bps gives 0.065; with maxPremiumBuySpread
        // 0.06 it is clamped to 0.06. Negative deltas can push the spread below base, down to 0.
        final double effectiveBuySpread = clampBuySpread(
            request.buySpread() + bpsToRate(aggregatedAdjustment.buySpreadDeltaBps()),
            request.buySpread(),
            request.maxPremiumBuySpread()
        );
        // Same rule as the buy side, except the upper bound is also capped at 0.999.
        final double effectiveSellSpread = clampSellSpread(
            request.sellSpread() + bpsToRate(aggregatedAdjustment.sellSpreadDeltaBps()),
            request.sellSpread(),
            request.maxPremiumSellSpread()
        );
        // Buy and sell prices are recomputed from the effective spreads rather than from the base
        // prices above. The quote keeps both the base and the effective spreads.
        final PriceQuote quote = new PriceQuote(
            item.displayName(),
            item.category(),
            state.currentPrice(),
            state.currentPrice() * (1.0 + effectiveBuySpread),
            state.currentPrice() * (1.0 - effectiveSellSpread),
            item.minPrice(),
            item.maxPrice(),
            item.description(),
            item.stock(),
            request.buySpread(),
            request.sellSpread(),
            effectiveBuySpread,
            effectiveSellSpread,
            hasPremiumAdjustment(
                request.buySpread(),
                request.sellSpread(),
                effectiveBuySpread,
                effectiveSellSpread,
                aggregatedAdjustment
            ),
            aggregatedAdjustment.reason(),
            request.momentumResult()
        );

        // The final prices are read back from the quote, so afterQuote sees the clamped values and
        // not the raw deltas.
        final QuotePricingResultContext resultContext = new QuotePricingResultContext(
            pricingContext,
            aggregatedAdjustment,
            effectiveBuySpread,
            effectiveSellSpread,
            quote.getBuyPrice(),
            quote.getSellPrice()
        );
        this.featureRegistry.pricingFeatures().forEach(feature -> FeatureIsolation.runIsolated(
            feature,
            resultContext,
            () -> feature.afterQuote(resultContext),
            this.featureFailureSink
        ));
        return quote;
    }

    /**
     * Sums every feature's deltas and joins the reasons that are meaningful. Example: feature A
     * returns +20 bps buy with reason "surge" and feature B returns -5 bps buy with reason "none";
     * the result is 15 bps buy, 0 sell, reason "surge".
     */
    private @NotNull QuoteAdjustment aggregateQuoteAdjustment(final @NotNull PricingContext pricingContext) {
        if (this.featureRegistry.pricingFeatures().isEmpty()) {
            return QuoteAdjustment.identity();
        }

        double buyDeltaBps = 0.0;
        double sellDeltaBps = 0.0;
        final List<String> reasons = new ArrayList<>();
        for (final PricingFeature feature : this.featureRegistry.pricingFeatures()) {
            // A failing feature yields the identity adjustment, so it adds nothing to the sums.
            final QuoteAdjustment adjustment = FeatureIsolation.callIsolated(
                feature,
                pricingContext,
                () -> feature.onQuoteAdjustment(pricingContext),
                QuoteAdjustment.identity(),
                this.featureFailureSink
            );
            // A feature that returns null is treated the same way as one that fails.
            final QuoteAdjustment safeAdjustment = adjustment == null ? QuoteAdjustment.identity() : adjustment;
            buyDeltaBps += safeAdjustment.buySpreadDeltaBps();
            sellDeltaBps += safeAdjustment.sellSpreadDeltaBps();
            // "none" and "unspecified" are placeholder reasons and are left out, so they never
            // reach the joined reason or set the premium flag.
            if (!"none".equals(safeAdjustment.reason()) && !"unspecified".equals(safeAdjustment.reason())) {
                reasons.add(safeAdjustment.reason());
            }
        }
        // "none" here is what hasPremiumAdjustment checks for when it decides whether any reason
        // was given.
        return new QuoteAdjustment(buyDeltaBps, sellDeltaBps, reasons.isEmpty() ? "none" : String.join(",", reasons));
    }

    private @NotNull CycleState cyclePhase() {
        final CycleState phase = this.cyclePhaseSupplier.get();
        return phase == null ? CycleState.IDLE : phase;
    }

    private int playerCount() {
        return Math.max(0, this.playerCountSupplier.getAsInt());
    }

    /**
     * One basis point is 0.0001; e.g. 150 bps becomes 0.015.
     */
    private static double bpsToRate(final double basisPoints) {
        return basisPoints / 10_000.0;
    }

    private static boolean hasPremiumAdjustment(
        final double baseBuySpread,
        final double baseSellSpread,
        final double effectiveBuySpread,
        final double effectiveSellSpread,
        final @NotNull QuoteAdjustment aggregatedAdjustment
    ) {
        // True if either spread moved by more than 1e-6 or any reason is present. A feature with
        // zero deltas but a reason still marks the quote as premium. A delta that clamping cancels
        // out does not, unless it came with a reason.
        return Math.abs(baseBuySpread - effectiveBuySpread) > 0.000001
            || Math.abs(baseSellSpread - effectiveSellSpread) > 0.000001
            || !"none".equals(aggregatedAdjustment.reason());
    }

    /**
     * The ceiling is the larger of base and max premium, so clamping never pulls the spread below
     * its base when the configured premium cap is lower.
     */
    private static double clampBuySpread(final double candidate, final double baseSpread, final double maxPremiumSpread) {
        return clamp(candidate, 0.0, Math.max(baseSpread, maxPremiumSpread));
    }

    // Sell spread stays below 1 so the sell price never drops to zero or below.
    private static double clampSellSpread(final double candidate, final double baseSpread, final double maxPremiumSpread) {
        return clamp(candidate, 0.0, Math.min(0.999, Math.max(baseSpread, maxPremiumSpread)));
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Traded volumes plus netPressure, the share of buys minus sells in the total.
     */
    record Signal(
        long buyVolume,
        long sellVolume,
        double netPressure
    ) {
        /**
         * Example: buy 30 and sell 10 give (30 - 10) / 40 = 0.5; with non-negative volumes the
         * result lies in [-1, 1].
         */
        Signal(final long buyVolume, final long sellVolume) {
            this(buyVolume, sellVolume, calculateNetPressure(buyVolume, sellVolume));
        }

        static @NotNull Signal empty() {
            return new Signal(0L, 0L, 0.0);
        }

        /**
         * Negative volumes also count as empty, which triggers the fallback to the last cycle.
         */
        boolean isEmpty() {
            return this.buyVolume <= 0L && this.sellVolume <= 0L;
        }

        private static double calculateNetPressure(final long buyVolume, final long sellVolume) {
            final long total = buyVolume + sellVolume;
            // A zero or negative total returns 0.0 instead of dividing by it.
            return total <= 0L ? 0.0 : (double) (buyVolume - sellVolume) / total;
        }
    }

    /**
     * maxPremiumBuySpread and maxPremiumSellSpread are the upper limits for the effective spreads,
     * or the base spread if that is larger.
     */
    record Request(
        @NotNull String phase,
        @NotNull MarketState state,
        @NotNull Signal signal,
        @NotNull LastCycleSummary lastCycleSummary,
        long generation,
        @NotNull CycleTriggerType triggerType,
        long occurredAtEpochMillis,
        double referencePrice,
        double buySpread,
        double sellSpread,
        @NotNull MomentumResult momentumResult,
        double maxPremiumBuySpread,
        double maxPremiumSellSpread
    ) {
    }
}
