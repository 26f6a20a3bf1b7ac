/*
 * Holds an immutable priced view of one item: its market, buy and sell prices with their bounds,
 * stock and description. It also holds the base and effective spreads, whether the premium
 * momentum layer adjusted them, a reason text and the momentum result. The short constructor
 * serves callers that have no premium data: it derives both spread pairs from the prices
 * themselves and marks the quote as unadjusted, with reason "none" and MomentumResult.ZERO. The
 * long constructor stores every value exactly as given.
 */
package org.dallenor.dynatrade.pricing;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.momentum.MomentumResult;

/**
 * Market-facing quote for one item.
 *
 * <p>The quote contains base trade prices and the effective spread values used by
 * the premium momentum layer. It does not expose runtime state such
 * as price history or premium idle counters.</p>
 */
public final class PriceQuote {

    private final String displayName;
    private final MarketCategory category;
    private final double marketPrice;
    private final double buyPrice;
    private final double sellPrice;
    private final double minPrice;
    private final double maxPrice;
    private final String description;
    private final int stock;
    private final double baseBuySpread;
    private final double baseSellSpread;
    private final double effectiveBuySpread;
    private final double effectiveSellSpread;
    private final boolean premiumAdjusted;
    private final String premiumReason;
    private final MomentumResult momentumResult;

    public PriceQuote(
            @NotNull String displayName,
            @NotNull MarketCategory category,
            double marketPrice,
            double buyPrice,
            double sellPrice,
            double minPrice,
            double maxPrice,
            @NotNull String description,
            int stock
    ) {
        // Base and effective spreads get the same inferred values, so a quote built this way shows
        // no premium change. For example, market 100, buy 110 and sell 95 give a buy spread of
        // 0.10 and a sell spread of 0.05 for both pairs.
        this(
                displayName,
                category,
                marketPrice,
                buyPrice,
                sellPrice,
                minPrice,
                maxPrice,
                description,
                stock,
                inferredBuySpread(marketPrice, buyPrice),
                inferredSellSpread(marketPrice, sellPrice),
                inferredBuySpread(marketPrice, buyPrice),
                inferredSellSpread(marketPrice, sellPrice),
                false,
                "none",
                MomentumResult.ZERO
        );
    }

    public PriceQuote(
            @NotNull String displayName,
            @NotNull MarketCategory category,
            double marketPrice,
            double buyPrice,
            double sellPrice,
            double minPrice,
            double maxPrice,
            @NotNull String description,
            int stock,
            double baseBuySpread,
            double baseSellSpread,
            double effectiveBuySpread,
            double effectiveSellSpread,
            boolean premiumAdjusted,
            @NotNull String premiumReason,
            @NotNull MomentumResult momentumResult
    ) {
        // No value is checked here, so callers must pass prices inside min/max and spreads that
        // match the prices.
        this.displayName = displayName;
        this.category = category;
        this.marketPrice = marketPrice;
        this.buyPrice = buyPrice;
        this.sellPrice = sellPrice;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.description = description;
        this.stock = stock;
        this.baseBuySpread = baseBuySpread;
        this.baseSellSpread = baseSellSpread;
        this.effectiveBuySpread = effectiveBuySpread;
        this.effectiveSellSpread = effectiveSellSpread;
        this.premiumAdjusted = premiumAdjusted;
        this.premiumReason = premiumReason;
        this.momentumResult = momentumResult;
    }

    public @NotNull String getDisplayName() { return displayName; }
    public @NotNull MarketCategory getCategory() { return category; }
    public double getMarketPrice() { return marketPrice; }
    public double getBuyPrice() { return buyPrice; }
    public double getSellPrice() { return sellPrice; }
    public double getMinPrice() { return minPrice; }
    public double getMaxPrice() { return maxPrice; }
    /**
     * Returns the quoted market price for cost/value reporting.
     *
     * <p>This is not the asymmetric buy/sell price; use {@link #getBuyPrice()} or
     * {@link #getSellPrice()} for trade execution.</p>
     */
    public double getFinalPrice() { return marketPrice; }
    public @NotNull String getDescription() { return description; }
    public int getStock() { return stock; }
    public double getBaseBuySpread() { return baseBuySpread; }
    public double getBaseSellSpread() { return baseSellSpread; }
    public double getEffectiveBuySpread() { return effectiveBuySpread; }
    public double getEffectiveSellSpread() { return effectiveSellSpread; }
    public boolean isPremiumAdjusted() { return premiumAdjusted; }
    public @NotNull String getPremiumReason() { return premiumReason; }
    public @NotNull MomentumResult getMomentumResult() { return momentumResult; }

    /**
     * Buy spread is the fraction by which the buy price exceeds the market price. A market price
     * within 1e-6 of zero returns 0 to avoid dividing by almost nothing. A buy price below market
     * is floored to 0, e.g. buy 90 on market 100 gives -0.10, which becomes 0.
     */
    private static double inferredBuySpread(double marketPrice, double buyPrice) {
        if (Math.abs(marketPrice) <= 1e-6) {
            return 0.0;
        }
        return Math.max(0.0, (buyPrice / marketPrice) - 1.0);
    }

    /**
     * Sell spread is the fraction by which the sell price falls below the market price, with the
     * same near-zero guard. For example, market 100 and sell 95 give 0.05, while sell 105 gives
     * -0.05, which is floored to 0.
     */
    private static double inferredSellSpread(double marketPrice, double sellPrice) {
        if (Math.abs(marketPrice) <= 1e-6) {
            return 0.0;
        }
        return Math.max(0.0, 1.0 - (sellPrice / marketPrice));
    }
}
