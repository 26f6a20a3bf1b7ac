/*
 * Supplies the full list of pricing item definitions to load.
 */
package org.dallenor.dynatrade.pricing;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface PricingCatalogSource {

    @NotNull List<PricingItemDefinition> loadItems();
}
