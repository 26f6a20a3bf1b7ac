/*
 * Bundles preset values for the economy's tunable pricing settings, one preset per constant,
 * together with per-category multipliers. EconomyTemplateResolver uses these values as defaults
 * and writes them into the active configuration paths unless they are overridden. fromString maps
 * configuration text to a constant.
 */
package org.dallenor.dynatrade.pricing;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public enum EconomyTemplate {
    /**
     * Arguments follow the constructor order: minimum base price, batch interval ticks, default
     * sigma, gamma, default vref, max variation percent, min and max price factor, then
     * multipliers for mining, agriculture, miscellaneous, building, magic and alchemy. For
     * example, BALANCED allows price factors from 0.20 to 5.0 and uses 2.0 for magic.
     */
    STABLE(1.0D, 7_200L, 0.18D, 0.12D, 120.0D, 0.08D, 0.35D, 3.0D, multipliers(1.15D, 1.0D, 1.35D, 1.0D, 1.7D, 1.2D)),
    BALANCED(1.0D, 6_000L, 0.30D, 0.05D, 100.0D, 0.15D, 0.20D, 5.0D, multipliers(1.2D, 1.0D, 1.5D, 1.0D, 2.0D, 1.3D)),
    VOLATILE(1.0D, 4_800L, 0.45D, 0.04D, 80.0D, 0.22D, 0.15D, 6.0D, multipliers(1.2D, 1.0D, 1.55D, 1.0D, 2.05D, 1.3D)),
    HARDCORE(1.0D, 3_600L, 0.55D, 0.03D, 60.0D, 0.25D, 0.10D, 7.0D, multipliers(1.25D, 0.95D, 1.7D, 1.0D, 2.2D, 1.35D));

    private final double minBasePrice;
    private final long batchIntervalTicks;
    private final double sigmaDefault;
    private final double gamma;
    private final double vrefDefault;
    private final double maxVariationPercent;
    private final double minPriceFactor;
    private final double maxPriceFactor;
    /**
     * Unmodifiable map built by multipliers, holding exactly the six categories set there.
     */
    private final Map<MarketCategory, Double> categoryMultipliers;

    EconomyTemplate(
            double minBasePrice,
            long batchIntervalTicks,
            double sigmaDefault,
            double gamma,
            double vrefDefault,
            double maxVariationPercent,
            double minPriceFactor,
            double maxPriceFactor,
            @NotNull Map<MarketCategory, Double> categoryMultipliers
    ) {
        this.minBasePrice = minBasePrice;
        this.batchIntervalTicks = batchIntervalTicks;
        this.sigmaDefault = sigmaDefault;
        this.gamma = gamma;
        this.vrefDefault = vrefDefault;
        this.maxVariationPercent = maxVariationPercent;
        this.minPriceFactor = minPriceFactor;
        this.maxPriceFactor = maxPriceFactor;
        this.categoryMultipliers = categoryMultipliers;
    }

    public double minBasePrice() {
        return minBasePrice;
    }

    public long batchIntervalTicks() {
        return batchIntervalTicks;
    }

    public double sigmaDefault() {
        return sigmaDefault;
    }

    public double gamma() {
        return gamma;
    }

    public double vrefDefault() {
        return vrefDefault;
    }

    public double maxVariationPercent() {
        return maxVariationPercent;
    }

    public double minPriceFactor() {
        return minPriceFactor;
    }

    public double maxPriceFactor() {
        return maxPriceFactor;
    }

    /**
     * A category outside the six set in multipliers falls back to its own default multiplier.
     */
    public double multiplier(@NotNull MarketCategory category) {
        return categoryMultipliers.getOrDefault(category, category.getDefaultMultiplier());
    }

    /**
     * Trims and upper-cases the text first, so ' volatile ' yields VOLATILE; null, blank or
     * unknown text yields empty instead of throwing.
     */
    public static @NotNull Optional<EconomyTemplate> fromString(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(EconomyTemplate.valueOf(value.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    private static @NotNull Map<MarketCategory, Double> multipliers(
            double mining,
            double agriculture,
            double miscellaneous,
            double building,
            double magic,
            double alchemy
    ) {
        Map<MarketCategory, Double> values = new EnumMap<>(MarketCategory.class);
        values.put(MarketCategory.MINING, mining);
        values.put(MarketCategory.AGRICULTURE, agriculture);
        values.put(MarketCategory.MISCELLANEOUS, miscellaneous);
        values.put(MarketCategory.BUILDING, building);
        values.put(MarketCategory.MAGIC, magic);
        values.put(MarketCategory.ALCHEMY, alchemy);
        // Map.copyOf makes the map unmodifiable, so the enum's shared constants cannot be altered
        // through it.
        return Map.copyOf(values);
    }
}
