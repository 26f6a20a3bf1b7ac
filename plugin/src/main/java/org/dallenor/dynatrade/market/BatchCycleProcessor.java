/*
 * Drains the transaction buffer into one CycleSnapshot stamped with the generation, the trigger
 * type and the current wall-clock time, or returns empty when there is nothing to drain.
 */
package org.dallenor.dynatrade.market;

import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public final class BatchCycleProcessor {

    public @NotNull Optional<CycleSnapshot> drainAndRotate(
            @NotNull TransactionBuffer buffer,
            long generation,
            @NotNull CycleTriggerType triggerType
    ) {
        if (buffer.isEmpty()) {
            return Optional.empty();
        }

        Map<String, MarketSignal> itemMap = buffer.drainAll();
        // Checked again after draining so an empty map never produces a snapshot.
        if (itemMap.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new CycleSnapshot(generation, triggerType, itemMap, System.currentTimeMillis()));
    }
}
