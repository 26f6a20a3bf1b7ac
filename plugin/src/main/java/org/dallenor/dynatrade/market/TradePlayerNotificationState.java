package org.dallenor.dynatrade.market;

/**
 * Fulfillment state for player-facing transaction notifications.
 */
public enum TradePlayerNotificationState {
    /** Player-facing notification is still pending delivery. */
    PENDING_DELIVERY,
    /** Player has been notified. */
    DELIVERED,
    /** Player-facing notification is disabled for this state. */
    DISABLED
}
