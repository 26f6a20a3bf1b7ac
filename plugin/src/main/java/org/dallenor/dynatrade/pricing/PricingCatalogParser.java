/*
 * Turns one catalog entry from a Bukkit configuration section into a PricingItemDefinition, or
 * into an empty Optional when the entry cannot be used. parseCatalogEntry reads the entry's fields
 * and rejects a bad base price or an unknown category. It then resolves sigma, vref,
 * inactive-gamma and idle-cycle-threshold in order: the item's own value, then the category
 * behavior, then the global defaults. Min and max prices come from the base price times the price
 * factors. Each rejection or fallback is logged as a warning with the item key, and the record
 * constructor is the final check.
 */
package org.dallenor.dynatrade.pricing;

import java.util.Map;
import java.util.Optional;
import java.util.function.DoublePredicate;
import java.util.function.IntPredicate;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.ItemNameService;

public final class PricingCatalogParser {

    private static final String LOG_PRICING = "[pricing] ";

    private final ItemNameService itemNameService;
    private final PricingGlobalDefaults globalDefaults;
    /**
     * Per-category behavior from configuration; a category missing here uses a behavior built from
     * the global defaults with every overridden flag false.
     */
    private final Map<MarketCategory, PricingCategoryBehavior> categoryBehaviorOverrides;
    private final Map<MarketCategory, Double> categoryMultipliers;
    private final Logger logger;

    public PricingCatalogParser(
            final @NotNull ItemNameService itemNameService,
            final @NotNull PricingGlobalDefaults globalDefaults,
            final @NotNull Map<MarketCategory, PricingCategoryBehavior> categoryBehaviorOverrides,
            final @NotNull Map<MarketCategory, Double> categoryMultipliers,
            final @NotNull Logger logger
    ) {
        this.itemNameService = itemNameService;
        this.globalDefaults = globalDefaults;
        this.categoryBehaviorOverrides = categoryBehaviorOverrides;
        this.categoryMultipliers = categoryMultipliers;
        this.logger = logger;
    }

    /**
     * Steps run in a fixed order and each rejection returns at once, so later fields of a skipped
     * entry are never read; the result is present only when every check and the record constructor
     * pass.
     */
    public @NotNull Optional<PricingItemDefinition> parseCatalogEntry(
            final @NotNull String key,
            final @NotNull ConfigurationSection entry
    ) {
        final String displayName = itemNameService.resolveDisplayName(key, entry.getString("display-name"));
        final double basePrice = entry.getDouble("base-price", 0.0);
        final String description = entry.getString("description", "");
        final int stock = entry.getInt("stock", -1);

        // Double.isFinite is needed because NaN fails every comparison and would otherwise slip
        // past the minimum check. An absent base-price reads as 0.0, so with a minBasePrice of 1.0
        // the entry is skipped.
        if (!Double.isFinite(basePrice) || basePrice < globalDefaults.minBasePrice()) {
            logger.warning(LOG_PRICING + "item '" + key + "' has invalid base-price=" + basePrice
                    + " minimum=" + globalDefaults.minBasePrice() + "; skipping.");
            return Optional.empty();
        }

        // An entry without a category is treated as MINING; any text that
        // MarketCategory.fromString does not recognise skips the whole entry.
        final String categoryRaw = entry.getString("category", "MINING");
        final Optional<MarketCategory> categoryOpt = MarketCategory.fromString(categoryRaw);
        if (categoryOpt.isEmpty()) {
            logger.warning(LOG_PRICING + "unknown category '" + categoryRaw + "' for item '" + key + "'; skipping.");
            return Optional.empty();
        }
        final MarketCategory category = categoryOpt.get();
        final PricingCategoryBehavior categoryBehavior = categoryBehaviorOverrides.getOrDefault(
                category,
                PricingCategoryBehavior.defaults(
                        globalDefaults.sigmaDefault(),
                        globalDefaults.vrefDefault(),
                        globalDefaults.inactiveGamma(),
                        globalDefaults.idleCycleThreshold()
                )
        );

        // Each validator mirrors the matching check in the PricingItemDefinition constructor, so a
        // value accepted here cannot make that constructor throw for these four fields.
        final double sigma = resolveItemDoubleOverride(entry, key, "sigma", category, categoryBehavior.sigma(),
                categoryBehavior.sigmaOverridden(), globalDefaults.sigmaDefault(),
                value -> Double.isFinite(value) && value > 0.0);
        final double vref = resolveItemDoubleOverride(entry, key, "vref", category, categoryBehavior.vref(),
                categoryBehavior.vrefOverridden(), globalDefaults.vrefDefault(),
                value -> Double.isFinite(value) && value > 0.0);
        final double inactiveGamma = resolveItemDoubleOverride(entry, key, "inactive-gamma", category,
                categoryBehavior.inactiveGamma(), categoryBehavior.inactiveGammaOverridden(),
                globalDefaults.inactiveGamma(),
                value -> Double.isFinite(value) && value >= 0.0 && value <= 1.0);
        final int idleCycleThreshold = resolveItemIntegerOverride(entry, key, "idle-cycle-threshold", category,
                categoryBehavior.idleCycleThreshold(), categoryBehavior.idleCycleThresholdOverridden(),
                globalDefaults.idleCycleThreshold(),
                value -> value >= 1);

        // A negative or non-finite item factor is replaced by the global minPriceFactor rather
        // than skipping the entry.
        double itemMinFactor = entry.getDouble("min-price-factor", globalDefaults.minPriceFactor());
        if (!Double.isFinite(itemMinFactor) || itemMinFactor < 0.0) {
            logger.warning(LOG_PRICING + "item '" + key + "' has invalid min-price-factor=" + itemMinFactor
                    + "; using global default.");
            itemMinFactor = globalDefaults.minPriceFactor();
        }
        // The max factor must be strictly above the already resolved min factor, so an item min of
        // 0.5 with a max of 0.4 falls back to the global maxPriceFactor.
        double itemMaxFactor = entry.getDouble("max-price-factor", globalDefaults.maxPriceFactor());
        if (!Double.isFinite(itemMaxFactor) || itemMaxFactor <= itemMinFactor) {
            logger.warning(LOG_PRICING + "item '" + key + "' has invalid max-price-factor=" + itemMaxFactor
                    + " min-price-factor=" + itemMinFactor + "; using global default.");
            itemMaxFactor = globalDefaults.maxPriceFactor();
        }
        // Falling back can still leave the bounds crossed, for example an item min factor of 3.0
        // against a global max of 2.0, so the entry is dropped instead.
        if (itemMaxFactor <= itemMinFactor) {
            logger.warning(LOG_PRICING + "item '" + key
                    + "' still has incoherent price bounds after fallback; skipping.");
            return Optional.empty();
        }

        // Worked example: a base-price of 100 with factors 0.5 and 2.0 gives a minPrice of 50 and
        // a maxPrice of 200.
        final double minPrice = basePrice * itemMinFactor;
        final double maxPrice = basePrice * itemMaxFactor;
        // The base price and both factors are finite here, but their product can still overflow to
        // infinity, for example 1e300 times 1e10.
        if (!Double.isFinite(minPrice) || !Double.isFinite(maxPrice)) {
            logger.warning(LOG_PRICING + "item '" + key + "' produced non-finite price bounds; skipping.");
            return Optional.empty();
        }
        final double multiplier = categoryMultipliers.getOrDefault(category, category.getDefaultMultiplier());
        if (!Double.isFinite(multiplier) || multiplier < 0.0) {
            logger.warning(LOG_PRICING + "item '" + key + "' resolved invalid category multiplier=" + multiplier
                    + "; using category default.");
        }

        // The record constructor rejects a blank key and any out-of-range field; its
        // IllegalArgumentException is logged with its message and becomes an empty result instead
        // of propagating.
        try {
            return Optional.of(new PricingItemDefinition(
                    key,
                    displayName,
                    category,
                    basePrice,
                    description,
                    stock,
                    sigma,
                    vref,
                    inactiveGamma,
                    idleCycleThreshold,
                    minPrice,
                    maxPrice
            ));
        } catch (IllegalArgumentException exception) {
            logger.warning(LOG_PRICING + "item '" + key + "' is invalid and will be skipped: " + exception.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Returns the item's own value when it is present and valid, and otherwise categoryValue,
     * which is either the category override or the global default. categoryOverridePresent and
     * globalValue only shape the warning text, never the returned value.
     */
    private double resolveItemDoubleOverride(
            final @NotNull ConfigurationSection entry,
            final @NotNull String itemKey,
            final @NotNull String path,
            final @NotNull MarketCategory category,
            final double categoryValue,
            final boolean categoryOverridePresent,
            final double globalValue,
            final @NotNull DoublePredicate validator
    ) {
        // An absent key is not an error, so no warning is logged and the category value applies
        // silently.
        if (!entry.isSet(path)) {
            return categoryValue;
        }
        // If the stored value is not numeric, Bukkit's getDouble yields the supplied default, so
        // categoryValue is what gets validated.
        final double configuredValue = entry.getDouble(path, categoryValue);
        if (validator.test(configuredValue)) {
            return configuredValue;
        }
        logger.warning(LOG_PRICING + "item '" + itemKey + "' has invalid " + path + "=" + configuredValue
                + "; falling back to " + fallbackDescription(category, path, categoryValue, categoryOverridePresent, globalValue));
        return categoryValue;
    }

    /**
     * Integer twin of resolveItemDoubleOverride with the same precedence and logging, used for
     * idle-cycle-threshold.
     */
    private int resolveItemIntegerOverride(
            final @NotNull ConfigurationSection entry,
            final @NotNull String itemKey,
            final @NotNull String path,
            final @NotNull MarketCategory category,
            final int categoryValue,
            final boolean categoryOverridePresent,
            final int globalValue,
            final @NotNull IntPredicate validator
    ) {
        if (!entry.isSet(path)) {
            return categoryValue;
        }
        final int configuredValue = entry.getInt(path, categoryValue);
        if (validator.test(configuredValue)) {
            return configuredValue;
        }
        logger.warning(LOG_PRICING + "item '" + itemKey + "' has invalid " + path + "=" + configuredValue
                + "; falling back to " + fallbackDescription(category, path, categoryValue, categoryOverridePresent, globalValue));
        return categoryValue;
    }

    /**
     * Builds the warning's fallback phrase: it names the category field and its value when the
     * category set it, and otherwise quotes the global value.
     */
    private static @NotNull String fallbackDescription(
            final @NotNull MarketCategory category,
            final @NotNull String field,
            final double categoryValue,
            final boolean categoryOverridePresent,
            final double globalValue
    ) {
        return categoryOverridePresent
                ? "category behavior " + category.name() + "." + field + "=" + categoryValue
                : "template/global default " + field + "=" + globalValue;
    }

    /**
     * The int overload lets integer settings print without a decimal point, for example 3 instead
     * of 3.0.
     */
    private static @NotNull String fallbackDescription(
            final @NotNull MarketCategory category,
            final @NotNull String field,
            final int categoryValue,
            final boolean categoryOverridePresent,
            final int globalValue
    ) {
        return categoryOverridePresent
                ? "category behavior " + category.name() + "." + field + "=" + categoryValue
                : "template/global default " + field + "=" + globalValue;
    }
}
