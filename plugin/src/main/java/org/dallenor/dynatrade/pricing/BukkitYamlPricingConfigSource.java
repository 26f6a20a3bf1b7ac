/*
 * Reads the plugin's pricing settings from its Bukkit YAML config: global defaults, momentum
 * settings, per-category price multipliers and per-category behavior overrides. Each setting that
 * falls outside its allowed range is replaced by a default and logged as a warning. Each of the
 * four load methods builds its result on the first call, stores it in its own field and returns
 * that same object on every later call, so later edits to plugin.getConfig() are not seen by this
 * instance. loadCategoryBehaviorOverrides calls loadGlobalDefaults first, because every category
 * field it does not override takes the validated global value.
 */
package org.dallenor.dynatrade.pricing;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.momentum.MomentumConfig;

public final class BukkitYamlPricingConfigSource implements PricingConfigSource {
    /**
     * Prefix on every log line from this class, so pricing messages can be grouped in the server
     * log.
     */
    private static final String LOG_PRICING = "[pricing] ";
    /**
     * These defaults are used twice. They are the fallback passed to getDouble/getInt when a key
     * is absent, and they are the replacement value when a present key fails validation.
     */
    private static final double DEFAULT_INACTIVE_GAMMA = 0.2;
    private static final int DEFAULT_IDLE_CYCLE_THRESHOLD = 7;
    private static final double DEFAULT_IDLE_DEVIATION_PERCENT_THRESHOLD = 0.15;
    private static final double DEFAULT_IDLE_DEVIATION_ABSOLUTE_THRESHOLD = 0.2;
    private static final double DEFAULT_BUY_SPREAD = 0.06;
    private static final double DEFAULT_SELL_SPREAD = 0.10;
    private static final double DEFAULT_MAX_PREMIUM_BUY_SPREAD = 0.30;
    private static final double DEFAULT_MAX_PREMIUM_SELL_SPREAD = 0.40;
    private static final int DEFAULT_TARGET_PARTICIPATION_PLAYERS = 4;
    private static final double DEFAULT_MIN_PARTICIPATION_FACTOR = 0.25;
    /**
     * Each direct child key under this path is read as a category name, and its own child section
     * holds that category's overrides.
     */
    private static final String CATEGORY_BEHAVIOR_ROOT = "economy.overrides.category-behavior";

    private final Plugin plugin;
    private final Logger logger;
    /**
     * Each of these four caches is null until its load method runs once. After that the method
     * returns the stored object without reading the config again.
     */
    private PricingGlobalDefaults cachedGlobalDefaults;
    private MomentumConfig cachedMomentumConfig;
    private Map<MarketCategory, Double> cachedCategoryMultipliers;
    private Map<MarketCategory, PricingCategoryBehavior> cachedCategoryBehaviorOverrides;

    public BukkitYamlPricingConfigSource(@NotNull final Plugin plugin, @NotNull final Logger logger) {
        this.plugin = plugin;
        this.logger = logger;
    }

    @Override
    @NotNull
    public PricingGlobalDefaults loadGlobalDefaults() {
        // On a cached call none of the config reads below run and nothing is logged again.
        if (cachedGlobalDefaults != null) {
            return cachedGlobalDefaults;
        }

        // A missing key yields 1.0. Zero is accepted here, and only negative values fall back to
        // 1.0.
        double minBasePrice = plugin.getConfig().getDouble("market.min-base-price", 1.0);
        if (minBasePrice < 0.0) {
            logger.warning(LOG_PRICING + "invalid market.min-base-price=" + minBasePrice + " fallback=1.0");
            minBasePrice = 1.0;
        }
        logger.info(LOG_PRICING + "minimum base price=" + minBasePrice);

        // All values are read first and validated afterwards. The cross-field checks for the price
        // factors and the participant floor and cap therefore see values that are already final,
        // except the value being corrected.
        double sigmaDefault = plugin.getConfig().getDouble("pricing.sigma-default", 0.3);
        double vrefDefault = plugin.getConfig().getDouble("pricing.vref-default", 100.0);
        double gamma = plugin.getConfig().getDouble("pricing.gamma", 0.05);
        double inactiveGamma = plugin.getConfig().getDouble("pricing.inactive-gamma", DEFAULT_INACTIVE_GAMMA);
        double maxVariationPercent = plugin.getConfig().getDouble("pricing.max-var-percent", 0.15);
        double minPriceFactor = plugin.getConfig().getDouble("pricing.min-price-factor", 0.2);
        double maxPriceFactor = plugin.getConfig().getDouble("pricing.max-price-factor", 5.0);
        double buySpread = plugin.getConfig().getDouble("pricing.buy-spread", DEFAULT_BUY_SPREAD);
        double sellSpread = plugin.getConfig().getDouble("pricing.sell-spread", DEFAULT_SELL_SPREAD);
        double maxPremiumBuySpread = plugin.getConfig().getDouble("pricing.premium.max-buy-spread", DEFAULT_MAX_PREMIUM_BUY_SPREAD);
        double maxPremiumSellSpread = plugin.getConfig().getDouble("pricing.premium.max-sell-spread", DEFAULT_MAX_PREMIUM_SELL_SPREAD);
        // getInt converts whatever the key holds to an int. A non-numeric value gives the supplied
        // default rather than failing.
        int idleCycleThreshold = plugin.getConfig().getInt("pricing.idle-cycle-threshold", DEFAULT_IDLE_CYCLE_THRESHOLD);
        double idleDeviationPercentThreshold = plugin.getConfig().getDouble("pricing.idle-deviation-percent-threshold", DEFAULT_IDLE_DEVIATION_PERCENT_THRESHOLD);
        double idleDeviationAbsoluteThreshold = plugin.getConfig().getDouble("pricing.idle-deviation-absolute-threshold", DEFAULT_IDLE_DEVIATION_ABSOLUTE_THRESHOLD);
        int targetParticipationPlayers = plugin.getConfig().getInt(
                "pricing.player-aware-pressure.target-participation-players",
                DEFAULT_TARGET_PARTICIPATION_PLAYERS
        );
        double minParticipationFactor = plugin.getConfig().getDouble(
                "pricing.player-aware-pressure.min-participation-factor",
                DEFAULT_MIN_PARTICIPATION_FACTOR
        );
        boolean activeParticipationReachEnabled = plugin.getConfig().getBoolean(
                "pricing.player-aware-pressure.active-participation-reach.enabled",
                true
        );
        double minActiveReachFactor = plugin.getConfig().getDouble(
                "pricing.player-aware-pressure.active-participation-reach.min-active-reach-factor",
                PricingGlobalDefaults.DEFAULT_MIN_ACTIVE_REACH_FACTOR
        );
        int activeParticipantFloor = plugin.getConfig().getInt(
                "pricing.player-aware-pressure.active-participation-reach.active-participant-floor",
                PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPANT_FLOOR
        );
        int activeParticipantCap = plugin.getConfig().getInt(
                "pricing.player-aware-pressure.active-participation-reach.active-participant-cap",
                PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPANT_CAP
        );
        double activeParticipationReachWeight = plugin.getConfig().getDouble(
                "pricing.player-aware-pressure.active-participation-reach.reach-weight",
                PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPATION_REACH_WEIGHT
        );
        // The calibration values are validated here and again by the CalibrationConfig compact
        // constructor. On this path the second check therefore never changes anything.
        boolean calibrationEnabled = plugin.getConfig().getBoolean(
                "pricing.calibration.enabled",
                CalibrationConfig.DEFAULT_ENABLED
        );
        double calibrationSmoothingAlpha = plugin.getConfig().getDouble(
                "pricing.calibration.smoothing-alpha",
                CalibrationConfig.DEFAULT_SMOOTHING_ALPHA
        );
        double maxEffectiveVrefMultiplier = plugin.getConfig().getDouble(
                "pricing.calibration.max-effective-vref-multiplier",
                CalibrationConfig.DEFAULT_MAX_EFFECTIVE_VREF_MULTIPLIER
        );

        // sigma and vref must be strictly positive, so 0 is rejected as well as negatives.
        if (sigmaDefault <= 0.0) {
            logger.warning(LOG_PRICING + "invalid pricing.sigma-default=" + sigmaDefault + " fallback=0.3");
            sigmaDefault = 0.3;
        }
        if (vrefDefault <= 0.0) {
            logger.warning(LOG_PRICING + "invalid pricing.vref-default=" + vrefDefault + " fallback=100.0");
            vrefDefault = 100.0;
        }
        // gamma is accepted on the closed range [0, 1]. For example, 1.5 or -0.1 becomes 0.05,
        // while 0 and 1 are kept.
        if (gamma < 0.0 || gamma > 1.0) {
            logger.warning(LOG_PRICING + "invalid pricing.gamma=" + gamma + " fallback=0.05");
            gamma = 0.05;
        }
        if (inactiveGamma < 0.0 || inactiveGamma > 1.0) {
            logger.warning(LOG_PRICING + "invalid pricing.inactive-gamma=" + inactiveGamma + " fallback=" + DEFAULT_INACTIVE_GAMMA);
            inactiveGamma = DEFAULT_INACTIVE_GAMMA;
        }
        // Zero is allowed here. Only a negative percentage falls back.
        if (maxVariationPercent < 0.0) {
            logger.warning(LOG_PRICING + "invalid pricing.max-var-percent=" + maxVariationPercent + " fallback=0.15");
            maxVariationPercent = 0.15;
        }
        if (minPriceFactor < 0.0) {
            logger.warning(LOG_PRICING + "invalid pricing.min-price-factor=" + minPriceFactor + " fallback=0.2");
            minPriceFactor = 0.2;
        }
        // The upper factor has to be strictly above the lower one. With min-price-factor = 6, the
        // fallback of 5.0 would still be below it, so the lower factor falls back too.
        if (maxPriceFactor <= minPriceFactor) {
            logger.warning(LOG_PRICING + "invalid pricing.max-price-factor=" + maxPriceFactor + " fallback=5.0");
            maxPriceFactor = 5.0;
            // The lower factor is reset only if it would still be at or above the new upper one.
            // For example, with min 0.5 and max 0.4, max becomes 5.0 and min stays 0.5.
            if (minPriceFactor >= maxPriceFactor) {
                logger.warning(LOG_PRICING + "invalid pricing.min-price-factor=" + minPriceFactor + " fallback=0.2");
                minPriceFactor = 0.2;
            }
        }
        // Double.isFinite rejects NaN and both infinities, which would otherwise pass the plain
        // comparisons. The buy spread has no upper bound here, while the sell spread below must
        // stay under 1.0.
        if (!Double.isFinite(buySpread) || buySpread < 0.0) {
            logger.warning(LOG_PRICING + "invalid pricing.buy-spread=" + buySpread + " fallback=" + DEFAULT_BUY_SPREAD);
            buySpread = DEFAULT_BUY_SPREAD;
        }
        // The sell spread must lie in [0, 1), so 1.0 itself is rejected. The same range is applied
        // to the premium sell cap below.
        if (!Double.isFinite(sellSpread) || sellSpread < 0.0 || sellSpread >= 1.0) {
            logger.warning(LOG_PRICING + "invalid pricing.sell-spread=" + sellSpread + " fallback=" + DEFAULT_SELL_SPREAD);
            sellSpread = DEFAULT_SELL_SPREAD;
        }
        if (!Double.isFinite(maxPremiumBuySpread) || maxPremiumBuySpread < 0.0) {
            logger.warning(LOG_PRICING + "invalid pricing.premium.max-buy-spread=" + maxPremiumBuySpread + " fallback=" + DEFAULT_MAX_PREMIUM_BUY_SPREAD);
            maxPremiumBuySpread = DEFAULT_MAX_PREMIUM_BUY_SPREAD;
        }
        if (!Double.isFinite(maxPremiumSellSpread) || maxPremiumSellSpread < 0.0 || maxPremiumSellSpread >= 1.0) {
            logger.warning(LOG_PRICING + "invalid pricing.premium.max-sell-spread=" + maxPremiumSellSpread + " fallback=" + DEFAULT_MAX_PREMIUM_SELL_SPREAD);
            maxPremiumSellSpread = DEFAULT_MAX_PREMIUM_SELL_SPREAD;
        }
        // The threshold must count at least one cycle. For example, 0 or -3 falls back to 7.
        if (idleCycleThreshold < 1) {
            logger.warning(LOG_PRICING + "invalid pricing.idle-cycle-threshold=" + idleCycleThreshold + " fallback=" + DEFAULT_IDLE_CYCLE_THRESHOLD);
            idleCycleThreshold = DEFAULT_IDLE_CYCLE_THRESHOLD;
        }
        if (!Double.isFinite(idleDeviationPercentThreshold) || idleDeviationPercentThreshold < 0.0) {
            logger.warning(LOG_PRICING + "invalid pricing.idle-deviation-percent-threshold=" + idleDeviationPercentThreshold + " fallback=" + DEFAULT_IDLE_DEVIATION_PERCENT_THRESHOLD);
            idleDeviationPercentThreshold = DEFAULT_IDLE_DEVIATION_PERCENT_THRESHOLD;
        }
        if (!Double.isFinite(idleDeviationAbsoluteThreshold) || idleDeviationAbsoluteThreshold < 0.0) {
            logger.warning(LOG_PRICING + "invalid pricing.idle-deviation-absolute-threshold=" + idleDeviationAbsoluteThreshold + " fallback=" + DEFAULT_IDLE_DEVIATION_ABSOLUTE_THRESHOLD);
            idleDeviationAbsoluteThreshold = DEFAULT_IDLE_DEVIATION_ABSOLUTE_THRESHOLD;
        }
        // At least one target player is required. Zero or a negative count falls back to 4.
        if (targetParticipationPlayers < 1) {
            logger.warning(LOG_PRICING + "invalid pricing.player-aware-pressure.target-participation-players="
                    + targetParticipationPlayers + " fallback=" + DEFAULT_TARGET_PARTICIPATION_PLAYERS);
            targetParticipationPlayers = DEFAULT_TARGET_PARTICIPATION_PLAYERS;
        }
        // The participation factor is a fraction in [0, 1], with both ends allowed.
        if (!Double.isFinite(minParticipationFactor) || minParticipationFactor < 0.0 || minParticipationFactor > 1.0) {
            logger.warning(LOG_PRICING + "invalid pricing.player-aware-pressure.min-participation-factor="
                    + minParticipationFactor + " fallback=" + DEFAULT_MIN_PARTICIPATION_FACTOR);
            minParticipationFactor = DEFAULT_MIN_PARTICIPATION_FACTOR;
        }
        if (!Double.isFinite(minActiveReachFactor) || minActiveReachFactor < 0.0 || minActiveReachFactor > 1.0) {
            logger.warning(LOG_PRICING + "invalid pricing.player-aware-pressure.active-participation-reach.min-active-reach-factor="
                    + minActiveReachFactor + " fallback=0.5");
            minActiveReachFactor = PricingGlobalDefaults.DEFAULT_MIN_ACTIVE_REACH_FACTOR;
        }
        // The floor is validated before the cap because the cap check compares against the
        // already-corrected floor.
        if (activeParticipantFloor < 1) {
            logger.warning(LOG_PRICING + "invalid pricing.player-aware-pressure.active-participation-reach.active-participant-floor="
                    + activeParticipantFloor + " fallback=4");
            activeParticipantFloor = PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPANT_FLOOR;
        }
        if (activeParticipantCap < activeParticipantFloor) {
            logger.warning(LOG_PRICING + "invalid pricing.player-aware-pressure.active-participation-reach.active-participant-cap="
                    + activeParticipantCap + " fallback=30");
            // Math.max keeps the invariant cap >= floor even when the default cap is smaller than
            // a large configured floor. For example, with floor 40, the cap becomes 40 unless the
            // default cap is larger.
            activeParticipantCap = Math.max(activeParticipantFloor, PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPANT_CAP);
        }
        // The reach weight must be a finite fraction in [0, 1].
        if (!Double.isFinite(activeParticipationReachWeight) || activeParticipationReachWeight < 0.0 || activeParticipationReachWeight > 1.0) {
            logger.warning(LOG_PRICING + "invalid pricing.player-aware-pressure.active-participation-reach.reach-weight="
                    + activeParticipationReachWeight + " fallback=0.25");
            activeParticipationReachWeight = PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPATION_REACH_WEIGHT;
        }
        if (!Double.isFinite(calibrationSmoothingAlpha) || calibrationSmoothingAlpha < 0.0 || calibrationSmoothingAlpha > 1.0) {
            logger.warning(LOG_PRICING + "invalid pricing.calibration.smoothing-alpha="
                    + calibrationSmoothingAlpha + " fallback=" + CalibrationConfig.DEFAULT_SMOOTHING_ALPHA);
            calibrationSmoothingAlpha = CalibrationConfig.DEFAULT_SMOOTHING_ALPHA;
        }
        // The multiplier must be at least 1.0, so 1.0 itself is accepted.
        if (!Double.isFinite(maxEffectiveVrefMultiplier) || maxEffectiveVrefMultiplier < 1.0) {
            logger.warning(LOG_PRICING + "invalid pricing.calibration.max-effective-vref-multiplier="
                    + maxEffectiveVrefMultiplier + " fallback=" + CalibrationConfig.DEFAULT_MAX_EFFECTIVE_VREF_MULTIPLIER);
            maxEffectiveVrefMultiplier = CalibrationConfig.DEFAULT_MAX_EFFECTIVE_VREF_MULTIPLIER;
        }
        // At this point every calibration value is already valid, so the record is built from
        // exactly the logged values.
        final CalibrationConfig calibrationConfig = new CalibrationConfig(
                calibrationEnabled,
                calibrationSmoothingAlpha,
                maxEffectiveVrefMultiplier
        );

        // A single info line reports the final values after all fallbacks, which is what the
        // pricing code will actually use.
        logger.info(LOG_PRICING + "defaults loaded sigma=" + sigmaDefault
                + " vref=" + vrefDefault
                + " gamma=" + gamma
                + " inactiveGamma=" + inactiveGamma
                + " maxVar=" + maxVariationPercent
                + " minFactor=" + minPriceFactor
                + " maxFactor=" + maxPriceFactor
                + " buySpread=" + buySpread
                + " sellSpread=" + sellSpread
                + " premiumMaxBuySpread=" + maxPremiumBuySpread
                + " premiumMaxSellSpread=" + maxPremiumSellSpread
                + " idleCycles=" + idleCycleThreshold
                + " idlePercent=" + idleDeviationPercentThreshold
                + " idleAbs=" + idleDeviationAbsoluteThreshold
                + " targetParticipationPlayers=" + targetParticipationPlayers
                + " minParticipationFactor=" + minParticipationFactor
                + " activeParticipationReachEnabled=" + activeParticipationReachEnabled
                + " minActiveReachFactor=" + minActiveReachFactor
                + " activeParticipantFloor=" + activeParticipantFloor
                + " activeParticipantCap=" + activeParticipantCap
                + " activeParticipationReachWeight=" + activeParticipationReachWeight
                + " calibrationEnabled=" + calibrationConfig.enabled()
                + " calibrationSmoothingAlpha=" + calibrationConfig.smoothingAlpha()
                + " maxEffectiveVrefMultiplier=" + calibrationConfig.maxEffectiveVrefMultiplier());
        // Stored before returning, so loadCategoryBehaviorOverrides and later callers share this
        // one validated instance.
        cachedGlobalDefaults = new PricingGlobalDefaults(
                minBasePrice,
                sigmaDefault,
                vrefDefault,
                gamma,
                inactiveGamma,
                maxVariationPercent,
                minPriceFactor,
                maxPriceFactor,
                buySpread,
                sellSpread,
                maxPremiumBuySpread,
                maxPremiumSellSpread,
                idleCycleThreshold,
                idleDeviationPercentThreshold,
                idleDeviationAbsoluteThreshold,
                targetParticipationPlayers,
                minParticipationFactor,
                activeParticipationReachEnabled,
                minActiveReachFactor,
                activeParticipantFloor,
                activeParticipantCap,
                activeParticipationReachWeight,
                calibrationConfig);
        return cachedGlobalDefaults;
    }

    @Override
    @NotNull
    public MomentumConfig loadMomentumConfig() {
        if (cachedMomentumConfig != null) {
            return cachedMomentumConfig;
        }
        // This is null when the config has no 'momentum' section. Each read below then takes the
        // MomentumConfig default directly, and no warning is logged.
        final var momentumSection = plugin.getConfig().getConfigurationSection("momentum");
        // Momentum is on unless the section explicitly sets enabled to false.
        final boolean enabled = momentumSection != null ? momentumSection.getBoolean("enabled", true) : true;
        int windowSize = momentumSection != null ? momentumSection.getInt("window_size", MomentumConfig.DEFAULT_WINDOW_SIZE) : MomentumConfig.DEFAULT_WINDOW_SIZE;
        // A window needs at least two samples. For example, 1 or 0 falls back to the default size.
        if (windowSize < 2) {
            logger.warning(LOG_PRICING + "invalid momentum.window_size=" + windowSize + " fallback=3");
            windowSize = MomentumConfig.DEFAULT_WINDOW_SIZE;
        }
        double smoothingAlpha = momentumSection != null ? momentumSection.getDouble("smoothing_alpha", MomentumConfig.DEFAULT_SMOOTHING_ALPHA) : MomentumConfig.DEFAULT_SMOOTHING_ALPHA;
        if (!Double.isFinite(smoothingAlpha) || smoothingAlpha < 0.0 || smoothingAlpha > 1.0) {
            logger.warning(LOG_PRICING + "invalid momentum.smoothing_alpha=" + smoothingAlpha + " fallback=0.7");
            smoothingAlpha = MomentumConfig.DEFAULT_SMOOTHING_ALPHA;
        }
        double sensitivity = momentumSection != null ? momentumSection.getDouble("sensitivity", MomentumConfig.DEFAULT_SENSITIVITY) : MomentumConfig.DEFAULT_SENSITIVITY;
        // Sensitivity must be strictly positive, so 0 is rejected.
        if (!Double.isFinite(sensitivity) || sensitivity <= 0.0) {
            logger.warning(LOG_PRICING + "invalid momentum.sensitivity=" + sensitivity + " fallback=0.2");
            sensitivity = MomentumConfig.DEFAULT_SENSITIVITY;
        }
        double maxChangePerCycle = momentumSection != null ? momentumSection.getDouble("max_change_per_cycle", MomentumConfig.DEFAULT_MAX_CHANGE_PER_CYCLE) : MomentumConfig.DEFAULT_MAX_CHANGE_PER_CYCLE;
        // The per-cycle change is a fraction in [0, 1], with both ends allowed.
        if (!Double.isFinite(maxChangePerCycle) || maxChangePerCycle < 0.0 || maxChangePerCycle > 1.0) {
            logger.warning(LOG_PRICING + "invalid momentum.max_change_per_cycle=" + maxChangePerCycle + " fallback=0.3");
            maxChangePerCycle = MomentumConfig.DEFAULT_MAX_CHANGE_PER_CYCLE;
        }
        // Validated values go into the record first. The log line below then reads them back from
        // the record.
        cachedMomentumConfig = new MomentumConfig(enabled, windowSize, smoothingAlpha, sensitivity, maxChangePerCycle);
        logger.info(LOG_PRICING + "momentum loaded enabled=" + cachedMomentumConfig.enabled()
                + " windowSize=" + cachedMomentumConfig.windowSize()
                + " smoothingAlpha=" + cachedMomentumConfig.smoothingAlpha()
                + " sensitivity=" + cachedMomentumConfig.sensitivity()
                + " maxChangePerCycle=" + cachedMomentumConfig.maxChangePerCycle());
        return cachedMomentumConfig;
    }

    @Override
    @NotNull
    public Map<MarketCategory, Double> loadCategoryMultipliers() {
        if (cachedCategoryMultipliers != null) {
            return cachedCategoryMultipliers;
        }
        // Every category is seeded with its built-in multiplier, so the result has an entry for
        // every MarketCategory even when the config lists none or only some.
        final Map<MarketCategory, Double> categoryMultipliers = new EnumMap<>(MarketCategory.class);
        for (MarketCategory category : MarketCategory.values()) {
            categoryMultipliers.put(category, category.getDefaultMultiplier());
        }
        final var categories = plugin.getConfig().getConfigurationSection("categories");
        // Without the section the seeded defaults are returned and cached, after a warning.
        if (categories == null) {
            logger.warning(LOG_PRICING + "missing 'categories' section in config.yml; using default multipliers.");
            cachedCategoryMultipliers = Map.copyOf(categoryMultipliers);
            return cachedCategoryMultipliers;
        }
        // getKeys(false) returns only the direct children of 'categories', one per configured
        // category.
        for (String key : categories.getKeys(false)) {
            // Names that MarketCategory.fromString does not recognise are skipped. All other
            // categories keep their seeded values.
            Optional<MarketCategory> categoryOpt = MarketCategory.fromString(key);
            if (categoryOpt.isEmpty()) {
                logger.warning(LOG_PRICING + "unknown category '" + key + "' in config.yml; skipping.");
                continue;
            }
            final MarketCategory category = categoryOpt.get();
            // The value is read from '<key>.multiplier'. When that key is absent the category's
            // own default is used, so the put below writes the same value back.
            final double multiplier = categories.getDouble(key + ".multiplier", category.getDefaultMultiplier());
            // A negative multiplier skips the put and leaves the seeded default in place. Zero is
            // accepted.
            if (multiplier < 0.0) {
                logger.warning(LOG_PRICING + "invalid multiplier for category '" + key + "'; using default.");
                continue;
            }
            categoryMultipliers.put(category, multiplier);
        }
        // The logged count is the map size, which always equals the number of MarketCategory
        // constants because every category was seeded.
        logger.info(LOG_PRICING + "category multipliers loaded=" + categoryMultipliers.size());
        // Map.copyOf returns an unmodifiable map, so callers cannot change the cached multipliers.
        cachedCategoryMultipliers = Map.copyOf(categoryMultipliers);
        return cachedCategoryMultipliers;
    }

    @Override
    @NotNull
    public Map<MarketCategory, PricingCategoryBehavior> loadCategoryBehaviorOverrides() {
        if (cachedCategoryBehaviorOverrides != null) {
            return cachedCategoryBehaviorOverrides;
        }
        // Global defaults are loaded first, from cache if available. Every category starts from
        // the validated global sigma, vref, inactive gamma and idle-cycle threshold.
        final PricingGlobalDefaults globalDefaults = loadGlobalDefaults();
        final Map<MarketCategory, PricingCategoryBehavior> categoryBehaviorOverrides = new EnumMap<>(MarketCategory.class);
        for (MarketCategory category : MarketCategory.values()) {
            categoryBehaviorOverrides.put(category, PricingCategoryBehavior.defaults(
                    globalDefaults.sigmaDefault(),
                    globalDefaults.vrefDefault(),
                    globalDefaults.inactiveGamma(),
                    globalDefaults.idleCycleThreshold()
            ));
        }

        final var behaviorRoot = plugin.getConfig().getConfigurationSection(CATEGORY_BEHAVIOR_ROOT);
        // With no overrides section, every category keeps the global-based behavior and zero
        // overrides are logged.
        if (behaviorRoot == null) {
            logger.info(LOG_PRICING + "category behavior overrides loaded=0");
            cachedCategoryBehaviorOverrides = Map.copyOf(categoryBehaviorOverrides);
            return cachedCategoryBehaviorOverrides;
        }

        // This counts only categories where at least one field was accepted. A category whose
        // entries were all rejected is still replaced in the map but is not counted.
        int categoriesWithOverrides = 0;
        for (final String key : behaviorRoot.getKeys(false)) {
            final Optional<MarketCategory> categoryOpt = MarketCategory.fromString(key);
            if (categoryOpt.isEmpty()) {
                logger.warning(LOG_PRICING + "unknown category behavior override '" + key + "'; skipping.");
                continue;
            }
            // getConfigurationSection returns null when the key holds a plain value instead of a
            // nested section. Such keys are skipped silently and keep the seeded behavior.
            final var entry = behaviorRoot.getConfigurationSection(key);
            if (entry == null) {
                continue;
            }
            final MarketCategory category = categoryOpt.get();
            // If a category name appears more than once under different spellings that fromString
            // maps to the same category, the last one read wins.
            final PricingCategoryBehavior resolved = resolveCategoryBehaviorSettings(category, entry, globalDefaults);
            categoryBehaviorOverrides.put(category, resolved);
            if (resolved.sigmaOverridden()
                    || resolved.vrefOverridden()
                    || resolved.inactiveGammaOverridden()
                    || resolved.idleCycleThresholdOverridden()) {
                categoriesWithOverrides++;
            }
        }

        logger.info(LOG_PRICING + "category behavior overrides loaded=" + categoriesWithOverrides);
        cachedCategoryBehaviorOverrides = Map.copyOf(categoryBehaviorOverrides);
        return cachedCategoryBehaviorOverrides;
    }

    @NotNull
    private PricingCategoryBehavior resolveCategoryBehaviorSettings(
            @NotNull final MarketCategory category,
            @NotNull final ConfigurationSection entry,
            @NotNull final PricingGlobalDefaults globalDefaults
    ) {
        // Each of the four fields follows the same pattern: start from the global value, and
        // replace it only when the key is set and passes validation. The matching flag is set only
        // on that replacement.
        double resolvedSigma = globalDefaults.sigmaDefault();
        boolean sigmaOverridden = false;
        // isSet separates an absent key, which keeps the global value silently, from a present but
        // invalid one, which logs a warning. For example, sigma -0.1 keeps the global sigma with
        // sigmaOverridden false.
        if (entry.isSet("sigma")) {
            final double configuredSigma = entry.getDouble("sigma", globalDefaults.sigmaDefault());
            if (Double.isFinite(configuredSigma) && configuredSigma > 0.0) {
                resolvedSigma = configuredSigma;
                sigmaOverridden = true;
            } else {
                logger.warning(LOG_PRICING + category.name() + ".sigma is " + configuredSigma
                        + ", ignoring and using template/global default=" + globalDefaults.sigmaDefault());
            }
        }

        double resolvedVref = globalDefaults.vrefDefault();
        boolean vrefOverridden = false;
        if (entry.isSet("vref")) {
            final double configuredVref = entry.getDouble("vref", globalDefaults.vrefDefault());
            // vref, like sigma, must be finite and strictly positive to override the global value.
            if (Double.isFinite(configuredVref) && configuredVref > 0.0) {
                resolvedVref = configuredVref;
                vrefOverridden = true;
            } else {
                logger.warning(LOG_PRICING + category.name() + ".vref is " + configuredVref
                        + ", ignoring and using template/global default=" + globalDefaults.vrefDefault());
            }
        }

        double resolvedInactiveGamma = globalDefaults.inactiveGamma();
        boolean inactiveGammaOverridden = false;
        if (entry.isSet("inactive-gamma")) {
            final double configuredInactiveGamma = entry.getDouble("inactive-gamma", globalDefaults.inactiveGamma());
            // The per-category inactive gamma uses the same closed range [0, 1] as the global
            // inactive gamma.
            if (Double.isFinite(configuredInactiveGamma) && configuredInactiveGamma >= 0.0 && configuredInactiveGamma <= 1.0) {
                resolvedInactiveGamma = configuredInactiveGamma;
                inactiveGammaOverridden = true;
            } else {
                logger.warning(LOG_PRICING + category.name() + ".inactive-gamma is " + configuredInactiveGamma
                        + ", ignoring and using template/global default=" + globalDefaults.inactiveGamma());
            }
        }

        int resolvedIdleCycleThreshold = globalDefaults.idleCycleThreshold();
        boolean idleCycleThresholdOverridden = false;
        if (entry.isSet("idle-cycle-threshold")) {
            final int configuredIdleCycleThreshold = entry.getInt("idle-cycle-threshold", globalDefaults.idleCycleThreshold());
            // The override must be at least 1, matching the global rule. For example, 0 is
            // rejected and the global threshold is kept.
            if (configuredIdleCycleThreshold >= 1) {
                resolvedIdleCycleThreshold = configuredIdleCycleThreshold;
                idleCycleThresholdOverridden = true;
            } else {
                logger.warning(LOG_PRICING + category.name() + ".idle-cycle-threshold is " + configuredIdleCycleThreshold
                        + ", ignoring and using template/global default=" + globalDefaults.idleCycleThreshold());
            }
        }

        // The flags travel with the values, so callers can tell an accepted override from an
        // inherited global value, and loadCategoryBehaviorOverrides uses them to count overrides.
        return new PricingCategoryBehavior(
                resolvedSigma,
                sigmaOverridden,
                resolvedVref,
                vrefOverridden,
                resolvedInactiveGamma,
                inactiveGammaOverridden,
                resolvedIdleCycleThreshold,
                idleCycleThresholdOverridden
        );
    }
}
