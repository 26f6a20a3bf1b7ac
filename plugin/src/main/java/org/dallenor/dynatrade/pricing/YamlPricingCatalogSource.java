/*
 * Loads the pricing catalog from items.yml in the plugin data folder, copying the bundled default
 * there first if the file is absent. Each subsection under "items" goes to a PricingCatalogParser
 * built once from the given defaults, overrides and multipliers. Entries the parser rejects are
 * dropped, and the result is an unmodifiable list.
 */
package org.dallenor.dynatrade.pricing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.ItemNameService;

public final class YamlPricingCatalogSource implements PricingCatalogSource {
    private static final String LOG_PRICING = "[pricing] ";

    private final Plugin plugin;
    private final PricingCatalogParser parser;
    private final Logger logger;

    public YamlPricingCatalogSource(
        final @NotNull Plugin plugin,
        final @NotNull ItemNameService itemNameService,
        final @NotNull PricingGlobalDefaults globalDefaults,
        final @NotNull Map<MarketCategory, PricingCategoryBehavior> categoryBehaviorOverrides,
        final @NotNull Map<MarketCategory, Double> categoryMultipliers,
        final @NotNull Logger logger
    ) {
        this.plugin = plugin;
        // The parser is created once and reused on every loadItems call.
        this.parser = new PricingCatalogParser(itemNameService, globalDefaults, categoryBehaviorOverrides, categoryMultipliers, logger);
        this.logger = logger;
    }

    @Override
    public @NotNull List<PricingItemDefinition> loadItems() {
        // The file is looked up again on each load, so edits to it are picked up on reload.
        final File file = new File(plugin.getDataFolder(), "items.yml");
        if (!file.exists()) {
            // With replace set to false, saveResource does not overwrite a file already present.
            plugin.saveResource("items.yml", false);
        }
        final YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        final ConfigurationSection items = config.getConfigurationSection("items");
        // A missing or non-section "items" key yields an empty catalog rather than an exception.
        if (items == null) {
            logger.severe(LOG_PRICING + "items.yml is missing the 'items' section; catalog is empty.");
            return List.of();
        }
        final List<PricingItemDefinition> definitions = new ArrayList<>();
        for (final String key : items.getKeys(false)) {
            final ConfigurationSection entry = items.getConfigurationSection(key);
            // Keys whose value is not a section are skipped silently.
            if (entry == null) {
                continue;
            }
            // An empty Optional from the parser means the entry is dropped; any logging about it
            // is left to the parser.
            parser.parseCatalogEntry(key, entry).ifPresent(definitions::add);
        }
        logger.info(LOG_PRICING + "catalog loaded items=" + definitions.size());
        // List.copyOf returns an unmodifiable list, so callers cannot change the loaded catalog.
        return List.copyOf(definitions);
    }
}
