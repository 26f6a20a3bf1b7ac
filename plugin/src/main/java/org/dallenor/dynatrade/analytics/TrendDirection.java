package org.dallenor.dynatrade.analytics;

/**
 * Directional classification for a tracked item.
 */
public enum TrendDirection {
    BULLISH,
    BEARISH,
    LATERAL,
    /**
     * Used when fewer than three deltas were observed in the window.
     */
    INSUFFICIENT_DATA
}
