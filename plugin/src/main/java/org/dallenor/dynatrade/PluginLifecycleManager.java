/*
 * Drives the plugin's lifecycle: enable, disable, reload and market reset each build or tear down
 * a PluginRuntime and publish it in the volatile runtime field that runtime() exposes. Enable and
 * reload first migrate and re-read the configuration, then build a RuntimeBootstrapInput of fresh
 * stores and services that RuntimeAssembler turns into a runtime, which startRuntime registers
 * commands for and starts before publishing it. Reload and reset each hold their own atomic flag
 * so only one attempt of that kind runs at a time, and both refuse while the current runtime's
 * cycle is busy. A failed enable blocks startup so that disable leaves persisted state alone,
 * while a reload that fails after the old runtime stopped leaves the manager degraded with no
 * runtime.
 */
package org.dallenor.dynatrade;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.config.ConfigMigrationService;
import org.dallenor.dynatrade.config.ConfigValidator;
import org.dallenor.dynatrade.feature.FeatureFailure;
import org.dallenor.dynatrade.feature.FeatureFailureSink;
import org.dallenor.dynatrade.feature.FeatureRegistry;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.market.MarketResetService;
import org.dallenor.dynatrade.market.MarketSignal;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeRuntimeStateStore;
import org.dallenor.dynatrade.pricing.CycleCheckpointStore;
import org.dallenor.dynatrade.pricing.EconomyTemplateResolution;
import org.dallenor.dynatrade.pricing.EconomyTemplateResolver;
import org.dallenor.dynatrade.pricing.MarketStateStore;
import org.dallenor.dynatrade.pricing.PricingItemDefinition;
import org.dallenor.dynatrade.sound.SoundFeedbackService;

public final class PluginLifecycleManager {

    private final DynaTrade plugin;
    private final RuntimeAssembler runtimeAssembler = new RuntimeAssembler();
    private final LegacyPendingCatalogBuilder legacyPendingCatalogBuilder = new LegacyPendingCatalogBuilder();
    /**
     * Handed to every bootstrap input, so failures that features report are routed to
     * logFeatureFailure and logged as warnings with their cause attached.
     */
    private final FeatureFailureSink featureFailureSink = this::logFeatureFailure;

    /**
     * Created on the first config migration and reused by every later enable or reload.
     */
    private ConfigMigrationService configMigrationService;
    /**
     * Volatile so that threads calling runtime() see each swap; it is null before enable
     * completes, after disable, after a failed start and while degraded.
     */
    private volatile PluginRuntime runtime;
    /**
     * Overwritten by each createBootstrapInput call; logStartupReady reads the template name and
     * overrides from it.
     */
    private EconomyTemplateResolution economyTemplateResolution;
    /**
     * Set only by blockStartup and never cleared, so once enable fails, disable stays in fail-safe
     * mode for the rest of the process.
     */
    private boolean startupBlockedByInvalidState;
    private final AtomicBoolean resetInProgress = new AtomicBoolean(false);
    private final AtomicBoolean reloading = new AtomicBoolean();
    /**
     * Set when a reload fails after the old runtime stopped; because reload rejects when runtime
     * is null, a degraded manager cannot reload its way out and stays degraded until restart.
     */
    private volatile boolean degraded;

    public PluginLifecycleManager(@NotNull DynaTrade plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        // Bukkit writes the bundled default config only when no config file exists yet, so an
        // existing file is left as is.
        plugin.saveDefaultConfig();
        migrateAndReloadConfig();

        try {
            // The snapshot is empty because no earlier runtime exists whose pending signals would
            // need carrying over.
            PluginRuntime newRuntime = runtimeAssembler.create(createBootstrapInput(LegacyPendingCatalogSnapshot.empty()));
            startRuntime(newRuntime, "enabled");
        } catch (RuntimeStartupException | RuntimeException exception) {
            // The blocked flag is set before the plugin disables itself, so the disable path sees
            // fail-safe mode and skips persisting.
            blockStartup("blocking startup because runtime could not be initialized", exception);
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }
    }

    public void disable() {
        // After a blocked startup nothing is stopped or written, so persisted state on disk is not
        // overwritten.
        if (startupBlockedByInvalidState) {
            plugin.getLogger().severe("[startup] plugin disabled in fail-safe mode; persisted state was left untouched.");
            this.runtime = null;
            return;
        }
        // Skipped when no runtime is active, for example while degraded, in which case nothing is
        // persisted.
        if (runtime != null) {
            runtime.stopAndPersist();
            this.runtime = null;
        }
        plugin.getLogger().info("[startup] plugin disabled.");
    }

    public boolean reload() {
        // A second reload arriving while one runs returns false immediately; the finally block
        // clears the flag on every exit path after this point.
        if (!reloading.compareAndSet(false, true)) {
            plugin.getLogger().warning("[runtime] reload rejected because another reload is already in progress.");
            return false;
        }
        PluginRuntime previousRuntime = null;
        boolean oldRuntimeStopped = false;
        try {
            previousRuntime = this.runtime;
            if (previousRuntime == null) {
                plugin.getLogger().warning("[runtime] reload rejected because runtime is not available.");
                return false;
            }
            // Reload only proceeds while no pricing cycle is running.
            if (!previousRuntime.isCycleIdle()) {
                plugin.getLogger().warning("[runtime] reload rejected because cycle is not idle.");
                return false;
            }
            // Admission is closed before draining so no new trades start while pending applies and
            // durability commits are worked off.
            previousRuntime.closeTradeAdmission();
            // A 3-second deadline on the monotonic nanoTime clock; each pass drains pending
            // applies and sleeps 1 ms, so work that clears after about 40 passes ends the wait
            // after roughly 40 ms instead of the full 3 s.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3L);
            while ((previousRuntime.pendingApplyCount() > 0 || previousRuntime.pendingDurabilityCount() > 0) && System.nanoTime() < deadline) {
                previousRuntime.drainPendingApplies();
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException exception) {
                    // The interrupt flag is restored and admission reopened, leaving the old
                    // runtime active and untouched.
                    Thread.currentThread().interrupt();
                    previousRuntime.reopenTradeAdmission();
                    return false;
                }
            }
            // Checked again because the loop can end at the deadline with work still pending.
            if (previousRuntime.pendingApplyCount() > 0 || previousRuntime.pendingDurabilityCount() > 0) {
                plugin.getLogger().warning("[runtime] reload aborted: pending applies or durability commits did not drain within 3s.");
                previousRuntime.reopenTradeAdmission();
                return false;
            }

            // Persist the final state before the old runtime is stopped
            if (!previousRuntime.persistForReload()) {
                // Nothing has been stopped yet, so reopening admission returns the old runtime to
                // normal service.
                plugin.getLogger().severe(
                        "[runtime] reload aborted because final runtime persistence failed; previous runtime remains active.");
                previousRuntime.reopenTradeAdmission();
                return false;
            }

            // Pending signals and pricing definitions are read from the still-live runtime before
            // it stops, so the new runtime can pick them up through its bootstrap input.
            LegacyPendingCatalogSnapshot legacySnapshot = buildLegacyPendingCatalogSnapshot(previousRuntime);
            previousRuntime.closeOpenMarketGuis();
            // Its state was already written by persistForReload, so it is stopped without a second
            // write.
            previousRuntime.stopWithoutPersisting();
            this.runtime = null;
            // From here on a failure cannot fall back to the old runtime, which decides the branch
            // taken in the catch block.
            oldRuntimeStopped = true;
            // The config is re-read and migrated again so the new runtime is built from the
            // current file contents.
            migrateAndReloadConfig();
            PluginRuntime newRuntime = runtimeAssembler.create(createBootstrapInput(legacySnapshot));
            plugin.getLogger().info("Premium pricing config loaded successfully");
            startRuntime(newRuntime, "reloaded");
            this.degraded = false;
            plugin.getLogger().warning("[runtime] reload applied successfully; previous runtime was replaced.");
            return true;
        } catch (RuntimeStartupException | RuntimeException exception) {
            // The old runtime is already stopped and is not restarted, so the manager is left
            // degraded and every accessor of runtime() sees null.
            if (oldRuntimeStopped) {
                this.degraded = true;
                // The stopped runtime is not restored; no runtime stays active
                this.runtime = null;
                plugin.getLogger().log(
                        Level.SEVERE,
                        "[runtime] CRITICAL: reload failed after old runtime was stopped. "
                                + "Plugin is now in degraded state (no active runtime). "
                                + "Trades are unavailable. Restart the server to recover. "
                                + "Cause: " + exception.getMessage(),
                        exception);
                return false;
            }
            // Old runtime is still running, so trade admission can be reopened
            if (previousRuntime != null) {
                previousRuntime.reopenTradeAdmission();
            }
            plugin.getLogger().log(
                    Level.SEVERE,
                    "[runtime] reload failed before runtime swap completed; previous runtime remains active: "
                            + exception.getMessage(),
                    exception);
            return false;
        } finally {
            reloading.set(false);
        }
    }

    public boolean resetMarket() {
        // Checked before taking the reset flag, so a missing runtime is reported without touching
        // the flag.
        if (runtime == null) {
            plugin.getLogger().warning("[runtime] reset rejected because runtime is not available.");
            return false;
        }
        if (!resetInProgress.compareAndSet(false, true)) {
            plugin.getLogger().warning("[runtime] reset rejected because another reset is already in progress.");
            return false;
        }
        try {
            // Unlike reload, reset does not close admission or drain pending work; it only
            // requires the cycle to be idle.
            if (!runtime.isCycleIdle()) {
                plugin.getLogger().warning("[runtime] reset rejected because cycle is not idle.");
                return false;
            }
            // Captured so that swapRuntime can roll back to it if the new runtime fails to start.
            PluginRuntime previousRuntime = runtime;
            // createAfterReset builds a runtime whose dynamic state starts from base prices, with
            // an empty legacy snapshot so no pending signals carry over.
            PluginRuntime newRuntime = runtimeAssembler.createAfterReset(createBootstrapInput(LegacyPendingCatalogSnapshot.empty()));
            swapRuntime(newRuntime, previousRuntime);
            // The old runtime is stopped only after the new one is live, and without persisting,
            // so its state is discarded rather than written over the reset state.
            previousRuntime.stopWithoutPersisting();
            plugin.getLogger().warning("[runtime] full market reset completed; dynamic state restored to base prices.");
            logStartupReady("reset", newRuntime);
            return true;
        } catch (RuntimeStartupException | RuntimeException exception) {
            plugin.getLogger().log(
                    Level.SEVERE,
                    "[runtime] market reset failed before runtime swap completed; previous runtime remains active: "
                            + exception.getMessage(),
                    exception);
            return false;
        } finally {
            resetInProgress.set(false);
        }
    }

    public boolean isStartupBlockedByInvalidState() {
        return startupBlockedByInvalidState;
    }

    public boolean isResetInProgress() {
        return resetInProgress.get();
    }

    public boolean isReloading() {
        return reloading.get();
    }

    public boolean isDegraded() {
        return degraded;
    }

    public PluginRuntime runtime() {
        return runtime;
    }

    /**
     * Commands are registered to the new runtime and it is started before being published; on any
     * failure the field is cleared, the half-started runtime is stopped, and a stop failure is
     * attached as suppressed to the original cause.
     */
    private void startRuntime(@NotNull PluginRuntime newRuntime, @NotNull String action) throws RuntimeStartupException {
        try {
            CommandRegistrar.register(plugin, newRuntime);
            newRuntime.start();
            this.runtime = newRuntime;
            if (!newRuntime.isEconomyAvailable()) {
                plugin.getLogger().warning("[runtime] Vault not found; /buy and /sell will be unavailable.");
            }
            logStartupReady(action, newRuntime);
        } catch (RuntimeException exception) {
            this.runtime = null;
            try {
                newRuntime.stopWithoutPersisting();
            } catch (RuntimeException stopException) {
                exception.addSuppressed(stopException);
            }
            // Wrapped in the checked exception that enable and reload catch alongside unchecked
            // failures.
            throw new RuntimeStartupException("runtime start failed", exception);
        }
    }

    /**
     * Same steps as startRuntime, but on failure the previous runtime, which was never stopped, is
     * put back in the field and commands are re-registered to it; rollback errors are attached as
     * suppressed.
     */
    private void swapRuntime(@NotNull PluginRuntime newRuntime, @NotNull PluginRuntime previousRuntime) throws RuntimeStartupException {
        try {
            CommandRegistrar.register(plugin, newRuntime);
            newRuntime.start();
            this.runtime = newRuntime;
            if (!newRuntime.isEconomyAvailable()) {
                plugin.getLogger().warning("[runtime] Vault not found; /buy and /sell will be unavailable.");
            }
        } catch (RuntimeException exception) {
            try {
                newRuntime.stopWithoutPersisting();
            } catch (RuntimeException stopException) {
                exception.addSuppressed(stopException);
            }
            this.runtime = previousRuntime;
            try {
                CommandRegistrar.register(plugin, previousRuntime);
            } catch (RuntimeException rollbackException) {
                exception.addSuppressed(rollbackException);
            }
            throw new RuntimeStartupException("runtime swap failed", exception);
        }
    }

    private void migrateAndReloadConfig() {
        // Read once so migration sees the current file, then read again after migrating so the
        // in-memory config reflects any changes the migration steps made on disk.
        plugin.reloadConfig();
        if (configMigrationService == null) {
            configMigrationService = new ConfigMigrationService(plugin);
        }
        configMigrationService.migrateConfig();
        configMigrationService.migrateItems();
        configMigrationService.migrateMessages();
        plugin.reloadConfig();
        // Validation findings are only logged; errors here do not stop enable or reload.
        logConfigValidation(ConfigValidator.validate(plugin.getConfig()));
    }

    /**
     * Warnings and errors are reported separately, each as a count line followed by one line per
     * entry; for example 2 warnings and no errors produce three warning lines and no severe lines.
     */
    private void logConfigValidation(@NotNull ConfigValidator.ConfigValidationReport report) {
        if (!report.hasWarnings() && !report.hasErrors()) {
            plugin.getLogger().info("[startup] config validation passed.");
            return;
        }
        if (report.hasWarnings()) {
            plugin.getLogger().warning("[startup] config validation warnings=" + report.warnings().size() + ".");
            for (String warning : report.warnings()) {
                plugin.getLogger().warning("[startup]   -> " + warning);
            }
        }
        if (report.hasErrors()) {
            plugin.getLogger().severe("[startup] config validation errors=" + report.errors().size() + ".");
            for (String error : report.errors()) {
                plugin.getLogger().severe("[startup]   -> " + error);
            }
        }
    }

    private @NotNull RuntimeBootstrapInput createBootstrapInput(@NotNull LegacyPendingCatalogSnapshot legacyPendingCatalogSnapshot) {
        // The economy template is resolved anew from the config on every call, and the result is
        // kept in the field for startup logging.
        this.economyTemplateResolution = EconomyTemplateResolver.apply(plugin.getConfig(), plugin.getLogger());
        FeatureRegistry featureRegistry = PluginFeatureRegistryFactory.create(plugin);
        // Every call builds new store and service instances, so a reloaded or reset runtime shares
        // no store objects with its predecessor; the sound service receives null when the config
        // has no sounds section.
        return new RuntimeBootstrapInput(
                plugin,
                economyTemplateResolution,
                MessageService.load(plugin),
                new SoundFeedbackService(plugin.getConfig().getConfigurationSection("sounds")),
                featureRegistry,
                featureFailureSink,
                new MarketStateStore(plugin),
                new PendingSignalStore(plugin),
                new TradeRuntimeStateStore(plugin),
                new CycleCheckpointStore(plugin),
                new MarketResetService(plugin.getLogger()),
                legacyPendingCatalogSnapshot);
    }

    private @NotNull LegacyPendingCatalogSnapshot buildLegacyPendingCatalogSnapshot(@NotNull PluginRuntime previousRuntime) {
        // Both maps come from the live runtime and are combined by the builder into the snapshot
        // the next runtime restores from.
        Map<String, MarketSignal> pendingSignals = previousRuntime.snapshotPendingSignalsForReload();
        Map<String, PricingItemDefinition> pricingDefinitions = previousRuntime.snapshotPricingDefinitionsForReload();
        return legacyPendingCatalogBuilder.build(pendingSignals, pricingDefinitions);
    }

    private void blockStartup(@NotNull String message, @NotNull Throwable exception) {
        this.startupBlockedByInvalidState = true;
        plugin.getLogger().log(Level.SEVERE, "[startup] " + message + ": " + exception.getMessage(), exception);
    }

    private void logFeatureFailure(@NotNull FeatureFailure failure) {
        plugin.getLogger().log(Level.WARNING,
                "[runtime] feature failure isolated feature=" + failure.featureId()
                        + " featureClass=" + failure.featureClassName()
                        + " phase=" + failure.phase()
                        + " contextClass=" + failure.contextClassName()
                        + " reason=" + failure.reason(),
                failure.cause());
    }

    /**
     * Relies on economyTemplateResolution having been set by createBootstrapInput, which each
     * enable, reload and reset does before any runtime is started; language falls back to en when
     * unset.
     */
    private void logStartupReady(@NotNull String action, @NotNull PluginRuntime runtime) {
        RuntimeStartupSummary summary = runtime.startupSummary();
        String economyStatus = runtime.isEconomyAvailable() ? "ready" : "unavailable";
        plugin.getLogger().info("[startup] plugin " + action
                + " version=" + plugin.getDescription().getVersion()
                + " language=" + plugin.getConfig().getString("language", "en")
                + " template=" + economyTemplateResolution.template().name()
                + " templateOverrides=" + economyTemplateResolution.manualOverrides()
                + " economy=" + economyStatus
                + " restoredItems=" + summary.restoredItems()
                + " restoredSignals=" + summary.restoredSignals()
                + " promotedRuntimeUnknown=" + summary.promotedRuntimeUnknown());
    }
}
