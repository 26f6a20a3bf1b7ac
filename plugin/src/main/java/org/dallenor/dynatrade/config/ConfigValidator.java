package org.dallenor.dynatrade.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.EconomyTemplate;

/**
 * Reports config values that the readers reject. It changes nothing: every reader already falls
 * back on its own, so absent keys, which take their defaults, are never reported.
 */
public final class ConfigValidator {

    /**
     * Paths read as numbers straight from the config. Bukkit's getInt, getLong and getDouble return
     * the caller's default for a value that is not a number, and the readers do not log that.
     */
    private static final List<String> NUMBER_PATHS = List.of(
            "market.min-base-price",
            "pricing.batch-interval-ticks",
            "pricing.sigma-default",
            "pricing.vref-default",
            "pricing.gamma",
            "pricing.inactive-gamma",
            "pricing.max-var-percent",
            "pricing.min-price-factor",
            "pricing.max-price-factor",
            "pricing.buy-spread",
            "pricing.sell-spread",
            "pricing.premium.max-buy-spread",
            "pricing.premium.max-sell-spread",
            "pricing.idle-cycle-threshold",
            "pricing.idle-deviation-percent-threshold",
            "pricing.idle-deviation-absolute-threshold",
            "pricing.player-aware-pressure.target-participation-players",
            "pricing.player-aware-pressure.min-participation-factor",
            "pricing.player-aware-pressure.active-participation-reach.min-active-reach-factor",
            "pricing.player-aware-pressure.active-participation-reach.active-participant-floor",
            "pricing.player-aware-pressure.active-participation-reach.active-participant-cap",
            "pricing.player-aware-pressure.active-participation-reach.reach-weight",
            "pricing.calibration.smoothing-alpha",
            "pricing.calibration.max-effective-vref-multiplier",
            "gui.history-refresh-interval-ticks",
            "apply.max-per-tick",
            "apply.drain-deadline-ms",
            "history.inactive-player-ttl-days"
    );

    /**
     * Static helper only; no instances.
     */
    private ConfigValidator() {
    }

    /**
     * Warnings only: nothing found here stops startup, so the errors list stays empty.
     */
    public static @NotNull ConfigValidationReport validate(@NotNull FileConfiguration config) {
        List<String> warnings = new ArrayList<>();

        // Same rule as MessageService.normalizeLanguage: en or pt after trimming and lower-casing.
        String language = config.getString("language");
        // A null language means the key is absent. That takes the default and is not reported.
        if (language != null && !List.of("en", "pt").contains(language.trim().toLowerCase(Locale.ROOT))) {
            warnings.add("language=" + language + " is not en or pt; en is used.");
        }

        String template = config.getString("economy.template");
        // Reported only when fromString finds no template for the value.
        if (template != null && EconomyTemplate.fromString(template).isEmpty()) {
            warnings.add("economy.template=" + template + " is not one of "
                    + Arrays.toString(EconomyTemplate.values()) + "; BALANCED is used.");
        }

        // This check fires only for non-numbers and requirePositive only for numbers, so one path
        // gets at most one warning. A quoted "5" loads as a String and is reported.
        for (String path : NUMBER_PATHS) {
            if (config.isSet(path) && !(config.get(path) instanceof Number)) {
                warnings.add(path + "=" + config.get(path) + " is not a number; the default is used.");
            }
        }

        // BatchScheduler replaces a value of 0 or less with 6000 ticks; TradeRuntimeManager raises
        // one to 1 tick.
        requirePositive(config, "pricing.batch-interval-ticks", "6000", warnings);
        requirePositive(config, "gui.history-refresh-interval-ticks", "1", warnings);

        // errors is always empty for reports built here.
        return new ConfigValidationReport(List.copyOf(warnings), List.of());
    }

    /**
     * Reads the value as the readers' getLong does, so 0.5 counts as 0.
     */
    private static void requirePositive(
            @NotNull FileConfiguration config,
            @NotNull String path,
            @NotNull String usedInstead,
            @NotNull List<String> warnings
    ) {
        // longValue truncates toward zero: 0.9 and -0.5 both become 0 and are reported. A
        // non-number is skipped here because the loop above already reported it.
        if (config.get(path) instanceof Number number && number.longValue() <= 0L) {
            warnings.add(path + "=" + number + " must be > 0; " + usedInstead + " is used.");
        }
    }

    /**
     * Immutable result of validate. For reports produced by validate, hasErrors is always false.
     */
    public record ConfigValidationReport(@NotNull List<String> warnings, @NotNull List<String> errors) {

        public boolean hasWarnings() {
            return !warnings.isEmpty();
        }

        public boolean hasErrors() {
            return !errors.isEmpty();
        }
    }
}
