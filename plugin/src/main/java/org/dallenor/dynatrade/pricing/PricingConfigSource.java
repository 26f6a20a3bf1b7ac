/*
 * Source of the global pricing defaults, momentum settings, price multipliers per category and
 * per-category behavior overrides.
 */
package org.dallenor.dynatrade.pricing;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.momentum.MomentumConfig;

public interface PricingConfigSource {

    @NotNull PricingGlobalDefaults loadGlobalDefaults();

    @NotNull MomentumConfig loadMomentumConfig();

    @NotNull Map<MarketCategory, Double> loadCategoryMultipliers();

    @NotNull Map<MarketCategory, PricingCategoryBehavior> loadCategoryBehaviorOverrides();
}
