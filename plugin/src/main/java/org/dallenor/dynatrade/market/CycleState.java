/*
 * Names the four stages a cycle's persistence can be in.
 */
package org.dallenor.dynatrade.market;

public enum CycleState {
    IDLE,
    PERSISTING,
    CONFIRMING,
    CLEANUP_PENDING
}
