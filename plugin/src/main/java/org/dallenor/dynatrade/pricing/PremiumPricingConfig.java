/*
 * Builds an immutable set of momentum-spread pricing settings from the plugin config's
 * premium.momentum-spread section, and falls back to the built-in defaults when there is no plugin
 * or no such section. Each tau value must be finite and above zero, and each k value finite and
 * not negative. A value that fails is logged and replaced by its default. Then the tau range is
 * repaired first and tau-base is clamped into it second, so the returned record always keeps
 * tau-min <= tau-base <= tau-max.
 */
package org.dallenor.dynatrade.pricing;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal immutable premium momentum pricing configuration.
 *
 * <p>The master switch is {@code premium.momentum-spread.enabled}.</p>
 */
public record PremiumPricingConfig(
        boolean enabled,
        double tauBase,
        double tauMin,
        double tauMax,
        double kSell,
        double kBuy
) {

    private static final String ROOT = "premium.momentum-spread";
    private static final String LOG_PREMIUM = "[premium-pricing] ";

    /**
     * The defaults already satisfy the range rule (0.01 <= 0.05 <= 0.20), so defaults() never
     * needs the repair steps that fromPlugin applies.
     */
    static final boolean DEFAULT_ENABLED = false;
    static final double DEFAULT_TAU_BASE = 0.05;
    static final double DEFAULT_TAU_MIN = 0.01;
    static final double DEFAULT_TAU_MAX = 0.20;
    static final double DEFAULT_K_SELL = 0.10;
    static final double DEFAULT_K_BUY = 0.10;

    public static @NotNull PremiumPricingConfig defaults() {
        return new PremiumPricingConfig(
                DEFAULT_ENABLED,
                DEFAULT_TAU_BASE,
                DEFAULT_TAU_MIN,
                DEFAULT_TAU_MAX,
                DEFAULT_K_SELL,
                DEFAULT_K_BUY
        );
    }

    /**
     * Reads premium pricing configuration from the current runtime config.
     *
     * @param plugin runtime plugin, or {@code null} to use defaults
     * @param logger warning sink
     * @return sanitized pricing configuration
     */
    public static @NotNull PremiumPricingConfig fromPlugin(@Nullable Plugin plugin, @NotNull Logger logger) {
        // A null plugin and a missing section both return the defaults without logging any
        // warning.
        PremiumPricingConfig defaults = defaults();
        if (plugin == null) {
            return defaults;
        }
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(ROOT);
        if (section == null) {
            return defaults;
        }

        // A missing key yields its default, which passes sanitizing silently; only values that are
        // present but invalid produce warnings.
        boolean enabled = section.getBoolean("enabled", defaults.enabled());
        double tauBase = sanitizeFinitePositive(section.getDouble("tau-base", defaults.tauBase()), defaults.tauBase(), logger, "tau-base");
        double tauMin = sanitizeFinitePositive(section.getDouble("tau-min", defaults.tauMin()), defaults.tauMin(), logger, "tau-min");
        double tauMax = sanitizeFinitePositive(section.getDouble("tau-max", defaults.tauMax()), defaults.tauMax(), logger, "tau-max");
        double kSell = sanitizeFiniteNonNegative(section.getDouble("k-sell", defaults.kSell()), defaults.kSell(), logger, "k-sell");
        double kBuy = sanitizeFiniteNonNegative(section.getDouble("k-buy", defaults.kBuy()), defaults.kBuy(), logger, "k-buy");

        // This only warns and changes neither coefficient, e.g. k-buy=0 with k-sell=0.1 is logged
        // but kept as it is.
        if (kBuy * kSell < 0 || (kBuy == 0 && kSell > 0) || (kSell == 0 && kBuy > 0)) {
            logger.warning(LOG_PREMIUM + "Semantically unusual configuration: k-buy and k-sell have "
                    + "opposite signs or one is zero and the other is positive "
                    + "(k-buy=" + kBuy + ", k-sell=" + kSell + ").");
        }

        // The range must be fixed before tau-base is clamped, because clamping against an inverted
        // range always returns tau-min. For example, tau-min=0.3 and tau-max=0.2 are both replaced
        // by 0.01 and 0.20.
        if (tauMin > tauMax) {
            logger.warning(LOG_PREMIUM + "invalid tau range: tau-min=" + tauMin
                    + " is above tau-max=" + tauMax + "; using defaults tau-min=" + defaults.tauMin()
                    + ", tau-max=" + defaults.tauMax() + ".");
            tauMin = defaults.tauMin();
            tauMax = defaults.tauMax();
        }
        // Clamps into the repaired range. For example, tau-base=0.5 with [0.01, 0.20] becomes
        // 0.20, and 0.001 becomes 0.01.
        if (tauBase < tauMin || tauBase > tauMax) {
            double clamped = Math.max(tauMin, Math.min(tauMax, tauBase));
            logger.warning(LOG_PREMIUM + "tau-base=" + tauBase + " is outside [" + tauMin + ", " + tauMax
                    + "]; clamped to " + clamped + ".");
            tauBase = clamped;
        }

        return new PremiumPricingConfig(enabled, tauBase, tauMin, tauMax, kSell, kBuy);
    }

    /**
     * Rejects zero as well as NaN, infinities and negatives, so every tau value ends up strictly
     * positive.
     */
    private static double sanitizeFinitePositive(double value, double fallback, Logger logger, String key) {
        if (!Double.isFinite(value) || value <= 0) {
            logger.warning(LOG_PREMIUM + "invalid " + key + "=" + value + "; using default=" + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Unlike the tau check, zero is accepted here, so a k coefficient of 0 is kept.
     */
    private static double sanitizeFiniteNonNegative(double value, double fallback, Logger logger, String key) {
        if (!Double.isFinite(value) || value < 0) {
            logger.warning(LOG_PREMIUM + "invalid " + key + "=" + value + "; using default=" + fallback + ".");
            return fallback;
        }
        return value;
    }
}
