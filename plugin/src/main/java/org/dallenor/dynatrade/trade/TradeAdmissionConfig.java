/*
 * Reads the trade.admission section of the plugin configuration into an immutable record of
 * admission limits and backlog guard thresholds. Each value falls back to its default when its
 * section or key is absent. The pending caps are then validated, and the two backlog thresholds
 * are clamped in sequence so reject lies within [1, global cap] and accept stays strictly below
 * reject. Every correction is logged as a warning that shows the original and the replacement
 * value.
 */
package org.dallenor.dynatrade.trade;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Configuration for DynaTrade trade admission control (config section {@code trade.admission}).
 *
 * <p>Invalid values are logged and replaced by defaults or clamped into a consistent range; the
 * backlog guard's accept threshold is always kept below its reject threshold.
 */
public record TradeAdmissionConfig(
        boolean enabled,
        int maxPendingGlobal,
        int maxPendingPerPlayer,
        boolean rejectWhenFull,
        boolean backlogGuardEnabled,
        int rejectWhenBacklogAbove,
        int acceptWhenBacklogBelow
) {

    /**
     * Used both by defaults() and as per-key fallbacks in fromPlugin. When no keys are set,
     * fromPlugin clamps the thresholds against the global cap of 512, so reject 4500 becomes 512
     * and accept 2500 becomes 511.
     */
    static final boolean DEFAULT_ENABLED = true;
    static final int DEFAULT_MAX_PENDING_GLOBAL = 512;
    static final int DEFAULT_MAX_PENDING_PER_PLAYER = 8;
    static final boolean DEFAULT_REJECT_WHEN_FULL = true;
    static final boolean DEFAULT_BACKLOG_GUARD_ENABLED = true;
    static final int DEFAULT_REJECT_WHEN_BACKLOG_ABOVE = 4500;
    static final int DEFAULT_ACCEPT_WHEN_BACKLOG_BELOW = 2500;

    private static final String LOG_ADMISSION = "[trade-admission] ";

    /**
     * Returns the raw defaults without the clamping that fromPlugin applies, so here the backlog
     * thresholds 4500 and 2500 stand above the global cap of 512.
     */
    @NotNull
    public static TradeAdmissionConfig defaults() {
        return new TradeAdmissionConfig(
                DEFAULT_ENABLED,
                DEFAULT_MAX_PENDING_GLOBAL,
                DEFAULT_MAX_PENDING_PER_PLAYER,
                DEFAULT_REJECT_WHEN_FULL,
                DEFAULT_BACKLOG_GUARD_ENABLED,
                DEFAULT_REJECT_WHEN_BACKLOG_ABOVE,
                DEFAULT_ACCEPT_WHEN_BACKLOG_BELOW
        );
    }

    /**
     * Builds the config from the plugin's current configuration; a null plugin yields defaults()
     * unchanged and logs nothing.
     */
    @NotNull
    static TradeAdmissionConfig fromPlugin(
            @Nullable Plugin plugin,
            @NotNull Logger logger
    ) {
        TradeAdmissionConfig defaults = defaults();
        if (plugin == null) {
            return defaults;
        }
        // Bukkit returns null for a missing section, so each lookup chains on the previous one,
        // and a missing trade, admission or backlog-guard section sends every key below it to its
        // default.
        ConfigurationSection trade = plugin.getConfig().getConfigurationSection("trade");
        ConfigurationSection admission = trade == null ? null : trade.getConfigurationSection("admission");
        ConfigurationSection backlogGuard = admission == null
                ? null
                : admission.getConfigurationSection("backlog-guard");

        boolean enabled = admission == null
                ? defaults.enabled()
                : admission.getBoolean("enabled", defaults.enabled());
        int maxGlobal = admission == null
                ? defaults.maxPendingGlobal()
                : admission.getInt("max-pending-applies-global", defaults.maxPendingGlobal());
        int maxPerPlayer = admission == null
                ? defaults.maxPendingPerPlayer()
                : admission.getInt("max-pending-applies-per-player", defaults.maxPendingPerPlayer());
        boolean rejectWhenFull = admission == null
                ? defaults.rejectWhenFull()
                : admission.getBoolean("reject-when-full", defaults.rejectWhenFull());
        boolean backlogGuardEnabled = backlogGuard == null
                ? defaults.backlogGuardEnabled()
                : backlogGuard.getBoolean("enabled", defaults.backlogGuardEnabled());
        int rejectAbove = backlogGuard == null
                ? defaults.rejectWhenBacklogAbove()
                : backlogGuard.getInt("reject-when-backlog-above", defaults.rejectWhenBacklogAbove());
        int acceptBelow = backlogGuard == null
                ? defaults.acceptWhenBacklogBelow()
                : backlogGuard.getInt("accept-when-backlog-below", defaults.acceptWhenBacklogBelow());

        // A zero or negative cap is replaced by its default rather than clamped, e.g. -5 becomes
        // 512.
        if (maxGlobal <= 0) {
            logger.warning("[trade-admission] invalid max-pending-applies-global="
                    + maxGlobal + "; using default=" + defaults.maxPendingGlobal() + ".");
            maxGlobal = defaults.maxPendingGlobal();
        }
        if (maxPerPlayer <= 0) {
            logger.warning("[trade-admission] invalid max-pending-applies-per-player="
                    + maxPerPlayer + "; using default=" + defaults.maxPendingPerPlayer() + ".");
            maxPerPlayer = defaults.maxPendingPerPlayer();
        }
        // Runs after both caps are positive, so per-player is compared against a valid global cap;
        // e.g. per-player 20 with global 10 becomes 10.
        if (maxPerPlayer > maxGlobal) {
            logger.warning("[trade-admission] max-pending-applies-per-player="
                    + maxPerPlayer + " is above max-pending-applies-global=" + maxGlobal
                    + "; clamping per-player to global.");
            maxPerPlayer = maxGlobal;
        }

        // The reject threshold must lie in [1, maxGlobal]; e.g. 0 becomes 1, and 4500 with a
        // global cap of 512 becomes 512.
        int clampedRejectAbove = clamp(rejectAbove, 1, maxGlobal);
        if (clampedRejectAbove != rejectAbove) {
            logger.warning("[trade-admission] invalid reject-when-backlog-above="
                    + rejectAbove + "; clamped to "
                    + clampedRejectAbove + ".");
        }
        // Bounding accept by reject minus one keeps accept strictly below reject; e.g. reject 512
        // with accept 2500 gives 511, and a negative accept gives 0.
        int clampedAcceptBelow = clamp(acceptBelow, 0, clampedRejectAbove - 1);
        if (clampedAcceptBelow != acceptBelow) {
            logger.warning("[trade-admission] invalid accept-when-backlog-below="
                    + acceptBelow + "; clamped to "
                    + clampedAcceptBelow + ".");
        }
        if (clampedAcceptBelow >= clampedRejectAbove) {
            int fallbackReject = clamp(defaults.rejectWhenBacklogAbove(), 1, maxGlobal);
            int fallbackAccept = clamp(defaults.acceptWhenBacklogBelow(), 0, fallbackReject - 1);
            logger.warning("[trade-admission] invalid backlog guard hysteresis: accept-when-backlog-below="
                    + clampedAcceptBelow + " must be lower than reject-when-backlog-above="
                    + clampedRejectAbove + "; using fallback reject=" + fallbackReject
                    + ", accept=" + fallbackAccept + ".");
            clampedRejectAbove = fallbackReject;
            clampedAcceptBelow = fallbackAccept;
        }

        return new TradeAdmissionConfig(
                enabled,
                maxGlobal,
                maxPerPlayer,
                rejectWhenFull,
                backlogGuardEnabled,
                clampedRejectAbove,
                clampedAcceptBelow
        );
    }

    /**
     * Bounds value to [min, max], e.g. clamp(4500, 1, 512) is 512 and clamp(-3, 0, 511) is 0; an
     * empty range yields min.
     */
    private static int clamp(int value, int min, int max) {
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
