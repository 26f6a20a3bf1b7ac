/*
 * Settles the effective economy settings in a loaded configuration. It picks a template from
 * economy.template, falling back to BALANCED, then writes the effective value of each pricing
 * setting and each category multiplier into its active path. A value under economy.overrides. plus
 * the active path wins; otherwise an existing active value is kept; otherwise the template value
 * is written. Values that differ from the template are counted, and the configuration is changed
 * only in memory.
 */
package org.dallenor.dynatrade.pricing;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;

public final class EconomyTemplateResolver {

    private static final String LOG_CONFIG = "[config] ";
    private static final String TEMPLATE_PATH = "economy.template";
    private static final String OVERRIDES_ROOT = "economy.overrides.";

    private EconomyTemplateResolver() {
    }

    public static @NotNull EconomyTemplateResolution apply(@NotNull FileConfiguration config, @NotNull Logger logger) {
        String configuredTemplate = config.getString(TEMPLATE_PATH, EconomyTemplate.BALANCED.name());
        EconomyTemplate template = EconomyTemplate.fromString(configuredTemplate)
                .orElse(EconomyTemplate.BALANCED);
        // Compares the chosen name with the raw configured text: 'volatile' gives false, while
        // 'nonsense' becomes BALANCED with true. A missing key reads as BALANCED and gives false.
        boolean fallbackApplied = !template.name().equalsIgnoreCase(configuredTemplate == null ? "" : configuredTemplate);
        if (fallbackApplied) {
            logger.warning(LOG_CONFIG + "invalid economy.template=" + configuredTemplate + " fallback=" + EconomyTemplate.BALANCED.name());
        }

        int manualOverrides = 0;

        manualOverrides += resolveDouble(config, "market.min-base-price", template.minBasePrice(), logger);
        manualOverrides += resolveLong(config, "pricing.batch-interval-ticks", template.batchIntervalTicks(), logger);
        manualOverrides += resolveDouble(config, "pricing.sigma-default", template.sigmaDefault(), logger);
        manualOverrides += resolveDouble(config, "pricing.gamma", template.gamma(), logger);
        manualOverrides += resolveDouble(config, "pricing.vref-default", template.vrefDefault(), logger);
        manualOverrides += resolveDouble(config, "pricing.max-var-percent", template.maxVariationPercent(), logger);
        manualOverrides += resolveDouble(config, "pricing.min-price-factor", template.minPriceFactor(), logger);
        manualOverrides += resolveDouble(config, "pricing.max-price-factor", template.maxPriceFactor(), logger);

        // Paths use the enum name, e.g. categories.MINING.multiplier, with the template's
        // multiplier as the value to compare against and fill in.
        for (MarketCategory category : MarketCategory.values()) {
            manualOverrides += resolveDouble(
                    config,
                    "categories." + category.name() + ".multiplier",
                    template.multiplier(category),
                    logger
            );
        }

        logger.info(LOG_CONFIG + "economy template resolved template=" + template.name()
                + " fallback=" + fallbackApplied + " manualOverrides=" + manualOverrides);
        return new EconomyTemplateResolution(template, fallbackApplied, manualOverrides);
    }

    private static int resolveDouble(
            @NotNull FileConfiguration config,
            @NotNull String activePath,
            double templateValue,
            @NotNull Logger logger
    ) {
        String overridePath = OVERRIDES_ROOT + activePath;
        // The override path is checked first. For example, economy.overrides.pricing.gamma = 0.08
        // against BALANCED's 0.05 is copied to pricing.gamma and counts 1; an equal value counts
        // 0.
        if (config.isSet(overridePath)) {
            double overrideValue = config.getDouble(overridePath, templateValue);
            config.set(activePath, overrideValue);
            return Double.compare(overrideValue, templateValue) == 0 ? 0 : 1;
        }

        // An active value that is already present is kept as is, never replaced by the template,
        // and counts only when it differs.
        if (config.isSet(activePath)) {
            double configuredValue = config.getDouble(activePath, templateValue);
            return Double.compare(configuredValue, templateValue) == 0 ? 0 : 1;
        }

        // A missing value is filled from the template, so later reads of the active path find it.
        config.set(activePath, templateValue);
        return 0;
    }

    private static int resolveLong(
            @NotNull FileConfiguration config,
            @NotNull String activePath,
            long templateValue,
            @NotNull Logger logger
    ) {
        String overridePath = OVERRIDES_ROOT + activePath;
        if (config.isSet(overridePath)) {
            long overrideValue = config.getLong(overridePath, templateValue);
            config.set(activePath, overrideValue);
            // Same rules as resolveDouble, compared exactly as longs; a non-numeric override reads
            // as the template value and counts 0.
            return overrideValue == templateValue ? 0 : 1;
        }

        if (config.isSet(activePath)) {
            long configuredValue = config.getLong(activePath, templateValue);
            return configuredValue == templateValue ? 0 : 1;
        }

        config.set(activePath, templateValue);
        return 0;
    }
}
