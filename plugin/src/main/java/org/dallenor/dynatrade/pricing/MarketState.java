package org.dallenor.dynatrade.pricing;

import org.jetbrains.annotations.NotNull;

/**
 * Dynamic market state for a single item, bound to its static {@link ItemDefinition}.
 *
 * <p>Holds the current price and idle tracking. The definition provides all
 * static parameters (base price, sensitivity, reference volume, category,
 * price bounds).</p>
 *
 * <p>{@link #currentPrice()} and {@link #idleCycles()} are backed by volatile fields
 * for cross-thread visibility.</p>
 */
public final class MarketState {

    private final ItemDefinition definition;

    /** Current market price. */
    private volatile double currentPrice;

    /** Number of consecutive idle cycles. */
    private volatile int idleCycles;

    /**
     * Creates a new market state for the given item definition.
     *
     * @param definition   the static item definition
     * @param currentPrice the starting price
     */
    public MarketState(@NotNull ItemDefinition definition, double currentPrice) {
        // Construction goes through the setters, so the starting price gets the same validation as
        // later updates.
        this.definition = definition;
        setCurrentPrice(currentPrice);
        setIdleCycles(0);
    }

    /** Returns the static definition backing this item. */
    public @NotNull ItemDefinition definition() {
        return definition;
    }

    public double currentPrice() {
        return currentPrice;
    }

    /**
     * Only finiteness and sign are checked; the definition's minPrice and maxPrice are not
     * enforced here.
     */
    public void setCurrentPrice(double price) {
        if (!Double.isFinite(price) || price < 0) {
            throw new IllegalArgumentException("currentPrice must be non-negative, got: " + price);
        }
        // Each field is volatile on its own, so a reader may see a new price alongside an old idle
        // count.
        this.currentPrice = price;
    }

    public int idleCycles() {
        return idleCycles;
    }

    public void setIdleCycles(int idleCycles) {
        if (idleCycles < 0) {
            throw new IllegalArgumentException("idleCycles must be non-negative, got: " + idleCycles);
        }
        this.idleCycles = idleCycles;
    }
}
