/*
 * Creates the plugin's FeatureRegistry. It reads PremiumPricingConfig from the plugin, passing the
 * plugin's logger, and registers a single MomentumSpreadFeature built from that config.
 */
package org.dallenor.dynatrade;

import java.util.List;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.feature.FeatureRegistry;
import org.dallenor.dynatrade.feature.pricing.MomentumSpreadFeature;
import org.dallenor.dynatrade.pricing.PremiumPricingConfig;

final class PluginFeatureRegistryFactory {

    /**
     * Private, so the class is used only through the static create method.
     */
    private PluginFeatureRegistryFactory() {
    }

    @NotNull
    static FeatureRegistry create(@NotNull Plugin plugin) {
        PremiumPricingConfig premiumPricingConfig = PremiumPricingConfig.fromPlugin(plugin, plugin.getLogger());
        return new FeatureRegistry(List.of(
                new MomentumSpreadFeature(premiumPricingConfig)
        ));
    }
}
