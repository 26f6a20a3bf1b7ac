/*
 * Immutable cycle context that pairs the shared cycle fields with the built market snapshot, for
 * hooks that run after the snapshot step. It applies the same base checks as the other cycle
 * contexts.
 */
package org.dallenor.dynatrade.feature;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.CycleSnapshot;
import org.dallenor.dynatrade.market.CycleTriggerType;

/** Cycle context carrying the built snapshot of a cycle. */
public record AfterSnapshotCycleContext(
    @NotNull String phase,
    long generation,
    @NotNull CycleTriggerType triggerType,
    long occurredAtEpochMillis,
    @NotNull CycleSnapshot snapshot) implements CycleContext {

    public AfterSnapshotCycleContext {
        BasicCycleContext.validateBaseFields(phase, generation, triggerType);
        // A null snapshot fails here with the message "snapshot"; occurredAtEpochMillis is never
        // checked.
        Objects.requireNonNull(snapshot, "snapshot");
    }

    @Override
    public @NotNull String phase() {
        return phase;
    }

    @Override
    public @NotNull CycleTriggerType triggerType() {
        return triggerType;
    }

    public @NotNull CycleSnapshot snapshot() {
        return snapshot;
    }
}
