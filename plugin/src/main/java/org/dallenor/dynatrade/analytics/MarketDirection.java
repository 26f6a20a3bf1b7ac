package org.dallenor.dynatrade.analytics;

/**
 * Global directional market state for one analytics cycle.
 */
public enum MarketDirection {
    /**
     * Used when a cycle had no items, so no direction can be computed.
     */
    EMPTY,
    BULLISH,
    BEARISH,
    NEUTRAL
}
