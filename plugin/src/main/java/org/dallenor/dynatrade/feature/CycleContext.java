/*
 * Sealed to three record kinds, so a switch over a cycle context can be exhaustive. It adds
 * generation and trigger type to the shared phase and timestamp.
 */
package org.dallenor.dynatrade.feature;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.CycleTriggerType;

/** Stable hook context for market-cycle lifecycle events. */
public sealed interface CycleContext extends RuntimeFeatureContext
        permits BasicCycleContext, AfterSnapshotCycleContext, AfterPricingCycleContext {
    long generation();

    @NotNull CycleTriggerType triggerType();
}
