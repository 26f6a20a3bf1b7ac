/*
 * Immutable cycle context that pairs the shared cycle fields with a finished pricing result, for
 * hooks that run after pricing. It reuses the base field checks from BasicCycleContext and adds a
 * null check on the result.
 */
package org.dallenor.dynatrade.feature;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.CycleTriggerType;
import org.dallenor.dynatrade.pricing.CyclePricingResult;

/** Cycle context carrying the completed pricing result of a cycle. */
public record AfterPricingCycleContext(
    @NotNull String phase,
    long generation,
    @NotNull CycleTriggerType triggerType,
    long occurredAtEpochMillis,
    @NotNull CyclePricingResult pricingResult) implements CycleContext {

    public AfterPricingCycleContext {
        BasicCycleContext.validateBaseFields(phase, generation, triggerType);
        // This runs after the base fields are checked, so a blank phase is reported before a
        // missing result.
        Objects.requireNonNull(pricingResult, "pricingResult");
    }

    @Override
    public @NotNull String phase() {
        return phase;
    }

    @Override
    public @NotNull CycleTriggerType triggerType() {
        return triggerType;
    }

    public @NotNull CyclePricingResult pricingResult() {
        return pricingResult;
    }
}
