package org.dallenor.dynatrade.feature;

import org.jetbrains.annotations.NotNull;

/** Feature with an optional callback for market-cycle events. */
public interface CycleFeature extends RuntimeFeature {
    /** Cycle-level callback; does nothing by default. */
    default void onCycle(@NotNull CycleContext context) {
    }
}
