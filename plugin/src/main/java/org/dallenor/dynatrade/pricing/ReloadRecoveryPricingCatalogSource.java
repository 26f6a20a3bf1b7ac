/*
 * Merges the current pricing catalog with a legacy pending snapshot, keyed by item key. Current
 * definitions always win; the legacy snapshot only adds keys the current source lacks. Current
 * items keep their load order, and legacy-only items follow them.
 */
package org.dallenor.dynatrade.pricing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.LegacyPendingCatalogSnapshot;

public final class ReloadRecoveryPricingCatalogSource implements PricingCatalogSource {
    private final PricingCatalogSource currentCatalogSource;
    private final LegacyPendingCatalogSnapshot legacyPendingCatalogSnapshot;

    public ReloadRecoveryPricingCatalogSource(
        final @NotNull PricingCatalogSource currentCatalogSource,
        final @NotNull LegacyPendingCatalogSnapshot legacyPendingCatalogSnapshot
    ) {
        this.currentCatalogSource = currentCatalogSource;
        this.legacyPendingCatalogSnapshot = legacyPendingCatalogSnapshot;
    }

    @Override
    public @NotNull List<PricingItemDefinition> loadItems() {
        // LinkedHashMap keeps first-insertion order; a repeated key in the current source replaces
        // the value but keeps the earlier position.
        final Map<String, PricingItemDefinition> effectiveDefinitions = new LinkedHashMap<>();
        this.currentCatalogSource.loadItems().forEach(definition -> effectiveDefinitions.put(definition.itemKey(), definition));
        // putIfAbsent stops a legacy definition from overriding a current one with the same key.
        this.legacyPendingCatalogSnapshot.definitions().forEach(definition -> effectiveDefinitions.putIfAbsent(definition.itemKey(), definition));
        return new ArrayList<>(effectiveDefinitions.values());
    }
}
