/*
 * Narrows pricing definitions down to items that currently have a non-empty pending signal and
 * wraps them in an immutable LegacyPendingCatalogSnapshot. An item is kept only if its key has
 * both a non-null, non-empty signal and a definition.
 */
package org.dallenor.dynatrade;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.MarketSignal;
import org.dallenor.dynatrade.pricing.PricingItemDefinition;

/**
 * Baut aus pending Signalen und Pricing-Definitionen den Legacy-Katalog.
 */
public final class LegacyPendingCatalogBuilder {

    @NotNull
    public LegacyPendingCatalogSnapshot build(
            @NotNull Map<String, MarketSignal> pendingSignalsByItem,
            @NotNull Map<String, PricingItemDefinition> pricingDefinitionsByItem) {
        // If either map is empty, no key can match, so an empty snapshot is returned without
        // iterating.
        if (pendingSignalsByItem.isEmpty() || pricingDefinitionsByItem.isEmpty()) {
            return LegacyPendingCatalogSnapshot.empty();
        }

        Map<String, PricingItemDefinition> snapshot = new LinkedHashMap<>();
        pendingSignalsByItem.forEach((itemKey, signal) -> {
            // Skips null or empty signals. For example, signals a filled, b empty and c filled,
            // with definitions for a and b only, give a snapshot holding only a.
            if (signal == null || signal.isEmpty()) {
                return;
            }
            PricingItemDefinition definition = pricingDefinitionsByItem.get(itemKey);
            if (definition != null) {
                snapshot.put(itemKey, definition);
            }
        });
        // Returns the empty() snapshot when no key matched.
        if (snapshot.isEmpty()) {
            return LegacyPendingCatalogSnapshot.empty();
        }
        return new LegacyPendingCatalogSnapshot(snapshot);
    }
}
