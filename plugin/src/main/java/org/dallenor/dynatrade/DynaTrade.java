/*
 * Serves as the server plugin's entry class and static access point: onEnable stores the instance,
 * prints a console banner and hands startup to a PluginLifecycleManager, and onDisable hands
 * shutdown back to it. Every runtime-backed read method goes through runtime(). Each one therefore
 * returns a fixed fallback (false, zero, an empty snapshot or Optional, a config value, or null)
 * whenever the manager or its runtime does not exist. The package-private static recovery methods
 * forward unchanged to CycleRecoveryService. The nested recovery types appear in their signatures.
 */
package org.dallenor.dynatrade;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeRuntimeStateStore;
import org.dallenor.dynatrade.market.TransactionBuffer;
import org.dallenor.dynatrade.pricing.CycleCheckpoint;
import org.dallenor.dynatrade.pricing.CycleCheckpointStore;
import org.dallenor.dynatrade.pricing.LastCycleSummary;
import org.dallenor.dynatrade.pricing.MarketStateStore;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingGlobalDefaults;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.trade.PlayerTradeHistoryService;
import org.dallenor.dynatrade.trade.TradeAdmissionStatusView;
import org.dallenor.dynatrade.trade.TradeLifecycleMetrics;
import org.dallenor.dynatrade.trade.TradeMetrics;

/**
 * Plugin-Entry und öffentliche Runtime-Facade für Lifecycle, Reload und öffentliche Read-Zugriffe.
 * Zyklusdetails und Recovery sind in dedizierte Runtime-Services ausgelagert.
 */
public final class DynaTrade extends JavaPlugin {

    /**
     * Prefix strings for log messages, one per area. They are package-private, so other classes in
     * this package can share them.
     */
    static final String LOG_STARTUP = "[startup] ";
    static final String LOG_CYCLE = "[cycle] ";
    static final String LOG_RUNTIME = "[runtime] ";

    /**
     * Set in onEnable and cleared in onDisable, so getInstance returns null outside the enabled
     * period.
     */
    private static DynaTrade instance;
    /**
     * Stays null until onEnable creates it. Every delegating method below checks for that first.
     */
    private PluginLifecycleManager lifecycleManager;

    /**
     * Possible results of recovering a prepared cycle checkpoint. The result is carried in
     * PreparedCycleRecoveryOutcome and passed to the pending-signal restore methods.
     */
    enum PreparedCycleRecoveryResult {
        NO_CHECKPOINT,
        RECOVERED_AND_PERSISTED,
        RECOVERED_BUT_NOT_PERSISTED,
        STALE_CHECKPOINT_CLEARED
    }

    /**
     * Pairs a recovery result with a cycle generation number, as returned from
     * recoverPreparedCycleIfNeeded.
     */
    record PreparedCycleRecoveryOutcome(@NotNull PreparedCycleRecoveryResult result,
                                       long cycleGeneration) {
    }

    /**
     * Callback handed to recoverPreparedCycleIfNeeded to write a recovered checkpoint. The boolean
     * reports whether that write succeeded.
     */
    @FunctionalInterface
    interface PreparedCheckpointPersistence {
        boolean persist(@NotNull CycleCheckpoint checkpoint);
    }

    @Override
    public void onEnable() {
        // Assigned before anything else, so getInstance already returns this plugin while the
        // banner prints and the lifecycle manager enables.
        instance = this;
        printStartupBanner();
        // The manager receives this plugin and supplies the runtime that all accessors read
        // through runtime().
        lifecycleManager = new PluginLifecycleManager(this);
        lifecycleManager.enable();
    }

    @Override
    public void onDisable() {
        // Skips the shutdown call when onEnable never got as far as creating the manager.
        if (lifecycleManager != null) {
            lifecycleManager.disable();
        }
        // Cleared only after the manager has shut down, so code running during disable can still
        // reach the instance.
        instance = null;
    }

    /**
     * Returns false without a manager. Otherwise it returns the manager's own result. resetMarket,
     * isResetInProgress, isReloading and isDegraded follow the same rule.
     */
    public boolean reload() {
        return lifecycleManager != null && lifecycleManager.reload();
    }

    public boolean resetMarket() {
        return lifecycleManager != null && lifecycleManager.resetMarket();
    }

    public boolean isResetInProgress() {
        return lifecycleManager != null && lifecycleManager.isResetInProgress();
    }

    @NotNull
    public MessageService getMessageService() {
        PluginRuntime runtime = runtime();
        // Without a runtime, this falls back to MessageService.load(this) on every call instead of
        // returning the runtime's service.
        return runtime == null ? MessageService.load(this) : runtime.messageService();
    }

    public long getCycleGeneration() {
        PluginRuntime runtime = runtime();
        // Zero stands for the generation while no runtime exists.
        return runtime == null ? 0L : runtime.cycleGeneration();
    }

    public int getTrackedItemCount() {
        PluginRuntime runtime = runtime();
        return runtime == null ? 0 : runtime.trackedItemCount();
    }

    @NotNull
    public java.util.Optional<PriceQuote> getItemQuote(@NotNull String itemKey) {
        PluginRuntime runtime = runtime();
        return runtime == null ? java.util.Optional.empty() : runtime.itemQuote(itemKey);
    }

    @Nullable
    public PlayerTradeHistoryService getPlayerTradeHistoryService() {
        PluginRuntime runtime = runtime();
        return runtime == null ? null : runtime.playerTradeHistoryService();
    }

    @NotNull
    public java.util.Optional<LastCycleSummary.ItemCycleView> getLastCycleView(@NotNull String itemKey) {
        PluginRuntime runtime = runtime();
        return runtime == null ? java.util.Optional.empty() : runtime.lastCycleView(itemKey);
    }

    public boolean isReloading() {
        return lifecycleManager != null && lifecycleManager.isReloading();
    }

    public boolean isDegraded() {
        return lifecycleManager != null && lifecycleManager.isDegraded();
    }

    @NotNull
    public PricingService.PlayerAwarePressureStatus getPlayerAwarePressureStatus() {
        PluginRuntime runtime = runtime();
        if (runtime == null) {
            // Fixed fallback status used before the runtime exists; these defaults are not read
            // from config.
            return new PricingService.PlayerAwarePressureStatus(
                    PricingGlobalDefaults.DEFAULT_TARGET_PARTICIPATION_PLAYERS,
                    PricingGlobalDefaults.DEFAULT_MIN_PARTICIPATION_FACTOR,
                    PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPATION_REACH_ENABLED,
                    PricingGlobalDefaults.DEFAULT_MIN_ACTIVE_REACH_FACTOR,
                    PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPANT_FLOOR,
                    PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPANT_CAP,
                    PricingGlobalDefaults.DEFAULT_ACTIVE_PARTICIPATION_REACH_WEIGHT,
                    false);
        }
        // With a runtime, the live status comes from it instead of the fixed defaults above.
        return runtime.playerAwarePressureStatus();
    }

    public int getPendingSignalCount() {
        PluginRuntime runtime = runtime();
        return runtime == null ? 0 : runtime.pendingSignalCount();
    }

    public boolean isEconomyAvailable() {
        PluginRuntime runtime = runtime();
        return runtime != null && runtime.isEconomyAvailable();
    }

    public boolean isSchedulerRunning() {
        PluginRuntime runtime = runtime();
        return runtime != null && runtime.isSchedulerRunning();
    }

    @NotNull
    public TradeMetrics.Snapshot getTradeMetricsSnapshot() {
        PluginRuntime runtime = runtime();
        // An empty snapshot without a runtime spares callers a null check. The same pattern covers
        // the compute, admission and lifecycle snapshots below.
        return runtime == null ? TradeMetrics.Snapshot.empty() : runtime.tradeMetricsSnapshot();
    }

    @NotNull
    public TradeMetrics.DistributionSnapshot getCycleComputeMetricsSnapshot() {
        PluginRuntime runtime = runtime();
        return runtime == null ? TradeMetrics.DistributionSnapshot.empty() : runtime.cycleComputeMetricsSnapshot();
    }

    @NotNull
    public TradeAdmissionStatusView getTradeAdmissionStatusView() {
        PluginRuntime runtime = runtime();
        return runtime == null ? TradeAdmissionStatusView.empty() : runtime.tradeAdmissionStatusSnapshot();
    }

    @NotNull
    public TradeLifecycleMetrics.Snapshot getTradeLifecycleSnapshot() {
        PluginRuntime runtime = runtime();
        return runtime == null ? TradeLifecycleMetrics.Snapshot.empty() : runtime.tradeLifecycleSnapshot();
    }

    public boolean hasPreparedCheckpoint() {
        PluginRuntime runtime = runtime();
        return runtime != null && runtime.hasPreparedCheckpoint();
    }

    public boolean isStorageHealthy() {
        PluginRuntime runtime = runtime();
        // Unlike the other checks, this reports true when no runtime exists, so an absent runtime
        // does not read as a storage fault.
        return runtime == null || runtime.isStorageHealthy();
    }

    public long getSecondsUntilNextCycle() {
        PluginRuntime runtime = runtime();
        if (runtime == null) {
            // Before a runtime exists, the interval comes straight from config, defaulting to 6000
            // ticks. Dividing by 20 ticks per second gives 300 seconds. Math.max keeps the result
            // at least 1, so a configured 10 ticks yields 1 instead of 0.
            long intervalTicks = getConfig().getLong("pricing.batch-interval-ticks", 6000L);
            return Math.max(1L, intervalTicks / 20L);
        }
        return runtime.secondsUntilNextCycle();
    }

    /**
     * Returns null before onEnable or after onDisable.
     */
    public static DynaTrade getInstance() {
        return instance;
    }

    /** @return aktuelle Runtime oder {@code null}, wenn nicht initialisiert. */
    @Nullable
    public PluginRuntime getPluginRuntime() {
        return runtime();
    }

    public boolean forceCycle() {
        PluginRuntime runtime = runtime();
        // Returns false when no runtime exists. Otherwise the runtime decides and reports whether
        // a cycle was forced.
        return runtime != null && runtime.forceCycle();
    }

    static int promotePendingRuntimeApplyToUnknown(TradeRuntimeStateStore runtimeStateStore,
                                                   @NotNull java.util.logging.Logger logger,
                                                   @NotNull java.util.function.LongSupplier nowSupplier) {
        // Static pass-through to CycleRecoveryService with identical arguments and result. The
        // other static methods below work the same way.
        return CycleRecoveryService.promotePendingRuntimeApplyToUnknown(runtimeStateStore, logger, nowSupplier);
    }

    @NotNull
    static PreparedCycleRecoveryOutcome recoverPreparedCycleIfNeeded(CycleCheckpointStore checkpointStore,
                                                                     MarketStateStore marketStateStore,
                                                                     PricingService pricingService,
                                                                     PendingSignalStore pendingSignalStore,
                                                                     @NotNull java.util.logging.Logger logger,
                                                                     long currentCycleGeneration,
                                                                     @NotNull PreparedCheckpointPersistence persistRecoveredState) {
        return CycleRecoveryService.recoverPreparedCycleIfNeeded(
                checkpointStore,
                marketStateStore,
                pricingService,
                pendingSignalStore,
                logger,
                currentCycleGeneration,
                persistRecoveredState
        );
    }

    static boolean finalizeRecoveryPersistence(PendingSignalStore pendingSignalStore,
                                               CycleCheckpointStore checkpointStore,
                                               long persistedGeneration,
                                               @NotNull java.util.logging.Logger logger) {
        return CycleRecoveryService.finalizeRecoveryPersistence(
                pendingSignalStore,
                checkpointStore,
                persistedGeneration,
                logger
        );
    }

    static boolean finalizePersistenceArtifacts(PendingSignalStore pendingSignalStore,
                                                CycleCheckpointStore checkpointStore,
                                                long persistedGeneration,
                                                @NotNull java.util.logging.Logger logger,
                                                @NotNull String logPrefix) {
        return CycleRecoveryService.finalizePersistenceArtifacts(
                pendingSignalStore,
                checkpointStore,
                persistedGeneration,
                logger,
                logPrefix
        );
    }

    static boolean shouldRestorePendingSignals(@NotNull PreparedCycleRecoveryResult recoveryResult) {
        return CycleRecoveryService.shouldRestorePendingSignals(recoveryResult);
    }

    static int restorePendingSignalsIfNeeded(@NotNull PreparedCycleRecoveryResult recoveryResult,
                                             PendingSignalStore pendingSignalStore,
                                             TransactionBuffer transactionBuffer,
                                             java.util.function.Predicate<String> knownItem,
                                             long cycleGeneration) {
        return CycleRecoveryService.restorePendingSignalsIfNeeded(
                recoveryResult,
                pendingSignalStore,
                transactionBuffer,
                knownItem,
                cycleGeneration
        );
    }

    private PluginRuntime runtime() {
        // The one null-tolerant path to the runtime. It yields null if the manager is missing or
        // has no runtime of its own.
        return lifecycleManager == null ? null : lifecycleManager.runtime();
    }

    private void printStartupBanner() {
        // Writes the banner straight to the server console. Each colour string is prefixed to the
        // text it colours, and the version shown comes from the plugin description.
        ConsoleCommandSender console = getServer().getConsoleSender();
        String darkRed = "\u00A74";
        String darkGray = "\u00A78";
        String white = "\u00A7f";
        String aqua = "\u00A7b";
        String version = "v" + getDescription().getVersion();
        console.sendMessage("");
        console.sendMessage(darkRed + "   (\\_/)   " + darkGray + " .---.");
        console.sendMessage(darkRed + "   (-.-)   " + darkGray + " | " + aqua + "+" + darkGray + " |  "
                + aqua + "DYNA" + darkGray + "::" + aqua + "TRADE " + white + version);
        console.sendMessage(darkRed + "    / \\    " + darkGray + " '---'  " + darkGray + "[ " + white + "by kestrel" + darkGray + " ]");
        console.sendMessage("");
    }
}
