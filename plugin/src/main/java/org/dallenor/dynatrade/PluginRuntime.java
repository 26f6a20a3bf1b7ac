/*
 * Bundles one generation of running services, namely pricing, analytics, and the trade, GUI and
 * cycle managers built from a RuntimeBootstrapInput, and exposes them to commands and the
 * lifecycle manager mostly by plain delegation. start brings up trade, then GUI, then cycle; both
 * stop paths take the GUI down first, then trade, and stop the cycle manager in a finally block so
 * it halts even when trade shutdown throws. The two stop methods differ only in whether the cycle
 * manager's state is persisted afterwards. Reload uses the admission, drain, persist and snapshot
 * methods to quiesce this runtime and carry its pending work into the runtime that replaces it.
 */
package org.dallenor.dynatrade;

import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.analytics.MarketAnalyticsHistoryService;
import org.dallenor.dynatrade.analytics.MarketAnalyticsService;
import org.dallenor.dynatrade.analytics.MarketTrendEngineService;
import org.dallenor.dynatrade.gui.MarketHubGui;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.market.MarketSignal;
import org.dallenor.dynatrade.pricing.LastCycleSummary;
import org.dallenor.dynatrade.pricing.MarketStateStore;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingItemDefinition;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.trade.MarketTradeService;
import org.dallenor.dynatrade.trade.PlayerTradeHistoryService;
import org.dallenor.dynatrade.trade.TradeAdmissionStatusView;
import org.dallenor.dynatrade.trade.TradeLifecycleMetrics;
import org.dallenor.dynatrade.trade.TradeMetrics;

public final class PluginRuntime {

    /**
     * Holds the message service and the checkpoint and market state stores that several accessors
     * below read from.
     */
    private final RuntimeBootstrapInput input;
    private final RuntimeStartupSummary startupSummary;
    private final PricingService pricingService;
    private final MarketAnalyticsService marketAnalyticsService;
    private final MarketAnalyticsHistoryService marketAnalyticsHistoryService;
    private final MarketTrendEngineService marketTrendEngineService;
    private final TradeRuntimeManager tradeRuntime;
    private final GuiRuntimeManager guiRuntime;
    private final CycleRuntimeManager cycleRuntime;

    public PluginRuntime(@NotNull RuntimeBootstrapInput input,
                         @NotNull RuntimeStartupSummary startupSummary,
                         @NotNull PricingService pricingService,
                         @NotNull MarketAnalyticsService marketAnalyticsService,
                         @NotNull MarketAnalyticsHistoryService marketAnalyticsHistoryService,
                         @NotNull MarketTrendEngineService marketTrendEngineService,
                         @NotNull TradeRuntimeManager tradeRuntime,
                         @NotNull GuiRuntimeManager guiRuntime,
                         @NotNull CycleRuntimeManager cycleRuntime) {
        this.input = input;
        this.startupSummary = startupSummary;
        this.pricingService = pricingService;
        this.marketAnalyticsService = marketAnalyticsService;
        this.marketAnalyticsHistoryService = marketAnalyticsHistoryService;
        this.marketTrendEngineService = marketTrendEngineService;
        this.tradeRuntime = tradeRuntime;
        this.guiRuntime = guiRuntime;
        this.cycleRuntime = cycleRuntime;
    }

    /**
     * If one manager throws, those already started are not stopped here; the lifecycle manager
     * calls stopWithoutPersisting on the failed runtime instead.
     */
    public void start() {
        tradeRuntime.start();
        guiRuntime.start();
        cycleRuntime.start();
    }

    /**
     * persistState runs after the cycle manager has stopped and inside the finally block, so state
     * is written even if trade shutdown throws; its result is ignored here, unlike in
     * persistForReload.
     */
    public void stopAndPersist() {
        guiRuntime.stop();
        try {
            tradeRuntime.stop();
        } finally {
            cycleRuntime.stopWithoutPersisting();
            cycleRuntime.persistState();
        }
    }

    /**
     * Used where state was already written (reload) or is meant to be discarded (reset, failed
     * start).
     */
    public void stopWithoutPersisting() {
        guiRuntime.stop();
        try {
            tradeRuntime.stop();
        } finally {
            cycleRuntime.stopWithoutPersisting();
        }
    }

    public @NotNull RuntimeStartupSummary startupSummary() {
        return startupSummary;
    }

    public @NotNull MessageService messageService() {
        return input.messageService();
    }

    public @NotNull PricingService pricingService() {
        return pricingService;
    }

    public @NotNull MarketAnalyticsService marketAnalyticsService() {
        return marketAnalyticsService;
    }

    public @NotNull MarketAnalyticsHistoryService marketAnalyticsHistoryService() {
        return marketAnalyticsHistoryService;
    }

    public @NotNull MarketTrendEngineService marketTrendEngineService() {
        return marketTrendEngineService;
    }

    public @NotNull MarketHubGui marketHubGui() {
        return guiRuntime.marketHubGui();
    }

    /**
     * May be null, so callers must check before trading.
     */
    public @Nullable MarketTradeService tradeService() {
        return tradeRuntime.tradeService();
    }

    public @NotNull PlayerTradeHistoryService playerTradeHistoryService() {
        return tradeRuntime.historyService();
    }

    public long cycleGeneration() {
        return cycleRuntime.generation();
    }

    public int trackedItemCount() {
        return pricingService.trackedItemCount();
    }

    public @NotNull Optional<PriceQuote> itemQuote(@NotNull String itemKey) {
        return pricingService.getQuote(itemKey);
    }

    public @NotNull Optional<LastCycleSummary.ItemCycleView> lastCycleView(@NotNull String itemKey) {
        return pricingService.findLastCycleView(itemKey);
    }

    public PricingService.@NotNull PlayerAwarePressureStatus playerAwarePressureStatus() {
        return pricingService.playerAwarePressureStatus();
    }

    public int pendingSignalCount() {
        return cycleRuntime.pendingSignalCount();
    }

    public boolean isEconomyAvailable() {
        return tradeRuntime.isEconomyAvailable();
    }

    public boolean isSchedulerRunning() {
        return cycleRuntime.isSchedulerRunning();
    }

    public TradeMetrics.@NotNull Snapshot tradeMetricsSnapshot() {
        return tradeRuntime.metricsSnapshot();
    }

    public TradeMetrics.@NotNull DistributionSnapshot cycleComputeMetricsSnapshot() {
        return cycleRuntime.cycleComputeMetricsSnapshot();
    }

    public @NotNull TradeAdmissionStatusView tradeAdmissionStatusSnapshot() {
        return tradeRuntime.admissionStatusSnapshot();
    }

    public TradeLifecycleMetrics.@NotNull Snapshot tradeLifecycleSnapshot() {
        return tradeRuntime.lifecycleMetricsSnapshot();
    }

    /**
     * Reports whether the checkpoint store from the bootstrap input holds a prepared checkpoint.
     */
    public boolean hasPreparedCheckpoint() {
        return input.checkpointStore().hasPreparedCheckpoint();
    }

    /**
     * Any state file status other than INVALID counts as healthy.
     */
    public boolean isStorageHealthy() {
        return input.marketStateStore().stateFileStatus() != MarketStateStore.StateFileStatus.INVALID;
    }

    public long secondsUntilNextCycle() {
        return cycleRuntime.secondsUntilNextCycle();
    }

    public boolean isCycleIdle() {
        return cycleRuntime.isIdle();
    }

    /**
     * A false result makes reload abort while this runtime stays active.
     */
    public boolean persistForReload() {
        return cycleRuntime.persistState();
    }

    /**
     * Paired with reopenTradeAdmission, which reload calls on every abort that happens before this
     * runtime is stopped.
     */
    public void closeTradeAdmission() {
        tradeRuntime.closeAdmission();
    }

    public void reopenTradeAdmission() {
        tradeRuntime.reopenAdmission();
    }

    /**
     * Reload calls this repeatedly, pausing between passes, until both pending counts reach zero
     * or its deadline passes.
     */
    public int drainPendingApplies() {
        return tradeRuntime.drainPendingAppliesBeforeCycle();
    }

    /**
     * Reload requires this and pendingDurabilityCount to both be zero before persisting and
     * stopping.
     */
    public int pendingApplyCount() {
        return tradeRuntime.pendingApplyCount();
    }

    public int pendingDurabilityCount() {
        return tradeRuntime.pendingDurabilityCount();
    }

    /**
     * Reload calls this before stopping the runtime.
     */
    public void closeOpenMarketGuis() {
        guiRuntime.closeOpenMarketGuis();
    }

    public boolean forceCycle() {
        return cycleRuntime.forceCycle();
    }

    /**
     * Read by reload while the runtime is still live, before it is stopped.
     */
    public @NotNull Map<String, MarketSignal> snapshotPendingSignalsForReload() {
        return cycleRuntime.snapshotPendingSignalsForReload();
    }

    /**
     * Supplies the item definitions that reload combines with the pending signals into the
     * snapshot for the next runtime.
     */
    public @NotNull Map<String, PricingItemDefinition> snapshotPricingDefinitionsForReload() {
        return pricingService.snapshotPricingDefinitions();
    }
}
