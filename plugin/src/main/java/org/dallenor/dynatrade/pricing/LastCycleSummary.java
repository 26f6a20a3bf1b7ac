package org.dallenor.dynatrade.pricing;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.CycleTriggerType;

/**
 * Read-only snapshot of the most recently completed market cycle.
 *
 * @param generation  counter of completed cycles (0 if none yet)
 * @param drainedAt   timestamp when the cycle's flows were drained
 * @param triggerType what triggered the cycle
 * @param itemsByKey  per-item price deltas for the completed cycle
 */
public record LastCycleSummary(
        long generation,
        long drainedAt,
        @NotNull CycleTriggerType triggerType,
        @NotNull Map<String, ItemCycleView> itemsByKey
) {

    /** Empty summary used as initial value before the first cycle completes. */
    public static final LastCycleSummary EMPTY = new LastCycleSummary(0L, 0L, CycleTriggerType.TIME, Map.of());

    public LastCycleSummary(long generation, long drainedAt, @NotNull Map<String, ItemCycleView> itemsByKey) {
        this(generation, drainedAt, CycleTriggerType.TIME, itemsByKey);
    }

    /**
     * The map is copied into an immutable map, so later changes to the caller's map do not show
     * through, and a null key or value in it throws here.
     */
    public LastCycleSummary {
        Objects.requireNonNull(triggerType, "triggerType");
        itemsByKey = Map.copyOf(itemsByKey);
    }

    /**
     * Per-item view of a completed cycle: price before, after, and the percentage delta.
     *
     * @param deltaPercent signed delta percentage
     * @param buyVolume    buy volume of the cycle (0 when none)
     * @param sellVolume   sell volume of the cycle (0 when none)
     */
    public record ItemCycleView(double oldPrice, double newPrice, double deltaPercent,
                                long buyVolume, long sellVolume) {

        /**
         * Builds a view with no recorded volume, so totalVolume() returns 0.
         */
        public ItemCycleView(double oldPrice, double newPrice, double deltaPercent) {
            this(oldPrice, newPrice, deltaPercent, 0L, 0L);
        }

        public long totalVolume() {
            return buyVolume + sellVolume;
        }
    }

    /**
     * Looks up an item's cycle view by key. Normalizes to uppercase to match the
     * canonical key form.
     */
    public @NotNull Optional<ItemCycleView> findItem(@NotNull String itemKey) {
        // Keys in the map are expected in upper case; a lookup in any case still finds them.
        return Optional.ofNullable(itemsByKey.get(itemKey.toUpperCase(Locale.ROOT)));
    }

    public boolean isEmpty() {
        return itemsByKey.isEmpty();
    }
}
