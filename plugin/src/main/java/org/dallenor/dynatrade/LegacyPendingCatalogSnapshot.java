/*
 * Holds an immutable map from item key to pricing definition. The constructor copies its input, so
 * later changes to the caller's map do not show here, and the other members only read or copy that
 * map.
 */
package org.dallenor.dynatrade;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.PricingItemDefinition;

/**
 * Thread-safe snapshot for legacy pending item definitions by item key.
 */
public record LegacyPendingCatalogSnapshot(@NotNull Map<String, PricingItemDefinition> definitionsByItemKey) {

    public LegacyPendingCatalogSnapshot {
        // Map.copyOf yields an unmodifiable copy and throws NullPointerException on a null map,
        // key or value.
        definitionsByItemKey = Map.copyOf(definitionsByItemKey);
    }

    @NotNull
    public static LegacyPendingCatalogSnapshot empty() {
        return new LegacyPendingCatalogSnapshot(Map.of());
    }

    public boolean isEmpty() {
        return definitionsByItemKey.isEmpty();
    }

    public boolean contains(@NotNull String itemKey) {
        return definitionsByItemKey.containsKey(itemKey);
    }

    @NotNull
    public List<PricingItemDefinition> definitions() {
        // Builds a new unmodifiable list of the values on each call.
        return List.copyOf(definitionsByItemKey.values());
    }

    @NotNull
    public Map<String, PricingItemDefinition> definitionsByItemKey() {
        // Returns the stored map itself, which is already unmodifiable.
        return definitionsByItemKey;
    }
}
