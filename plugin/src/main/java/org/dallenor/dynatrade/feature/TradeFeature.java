package org.dallenor.dynatrade.feature;

/** Feature hook for trade observations. */
public interface TradeFeature extends RuntimeFeature {
    default void onTrade(TradeContext context) {
    }
}
