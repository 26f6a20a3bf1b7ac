/*
 * Cycle context with only the shared fields, for hooks that have no phase-specific data. Its
 * static validator is also called by the snapshot and pricing contexts, so all three cycle records
 * enforce one rule set.
 */
package org.dallenor.dynatrade.feature;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.CycleTriggerType;

/** Minimal cycle context for hook boundaries that do not expose richer phase-level data. */
public record BasicCycleContext(
    @NotNull String phase,
    long generation,
    @NotNull CycleTriggerType triggerType,
    long occurredAtEpochMillis) implements CycleContext {

    public BasicCycleContext {
        validateBaseFields(phase, generation, triggerType);
    }

    /**
     * Package-private, so only same-package records reuse it. The null checks run first, so a null
     * phase fails with NullPointerException before isBlank is reached. A generation of 0 or below
     * is rejected, so the first valid generation is 1.
     */
    static void validateBaseFields(
            @NotNull String phase,
            long generation,
            @NotNull CycleTriggerType triggerType) {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(triggerType, "triggerType");
        if (phase.isBlank()) {
            throw new IllegalArgumentException("phase cannot be blank");
        }
        if (generation <= 0L) {
            throw new IllegalArgumentException("generation must be positive");
        }
    }

    @Override
    public @NotNull String phase() {
        return phase;
    }

    @Override
    public @NotNull CycleTriggerType triggerType() {
        return triggerType;
    }
}
