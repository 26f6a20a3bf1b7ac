package org.dallenor.dynatrade.market;

/**
 * Fulfillment state of one accepted trade operation from runtime/economy side-effects.
 */
public enum TradeRuntimeState {
    /** Runtime side-effects are still pending. */
    PENDING_RUNTIME_APPLY,
    /** Runtime side-effects were successfully applied. */
    APPLIED,
    /** Runtime side-effects failed. */
    APPLY_FAILED,
    /** Runtime side-effects may or may not have been applied. */
    APPLY_UNKNOWN,
    /** Compensation is required. */
    COMPENSATION_REQUIRED,
    /** Runtime side-effects have been compensated. */
    COMPENSATED,
    /** Runtime side-effects are scheduled for retry. */
    PENDING_RETRY
}
