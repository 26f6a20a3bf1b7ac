/*
 * Builds the plugin's whole runtime from one bootstrap input in a fixed order. First it builds the
 * pricing service and optionally runs a market reset. It then recovers persisted prices, the cycle
 * generation, pending signals and trade runtime state. Analytics, trend, trade, GUI and cycle
 * managers are built from those results and bundled into a PluginRuntime. Each build creates one
 * AtomicReference cycle state and one AtomicLong cycle generation, shared live: the pricing
 * service reads the state, the trade manager reads generation plus one, and the cycle manager gets
 * both. Any failure that must stop startup is raised as a RuntimeStartupException.
 */
package org.dallenor.dynatrade;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.analytics.ItemHistoryInspector;
import org.dallenor.dynatrade.analytics.MarketAnalyticsHistoryService;
import org.dallenor.dynatrade.analytics.MarketAnalyticsService;
import org.dallenor.dynatrade.analytics.MarketTrendEngineService;
import org.dallenor.dynatrade.i18n.ItemNameService;
import org.dallenor.dynatrade.market.CycleState;
import org.dallenor.dynatrade.market.MarketResetService;
import org.dallenor.dynatrade.market.TransactionBuffer;
import org.dallenor.dynatrade.platform.BukkitPlatformScheduler;
import org.dallenor.dynatrade.platform.PlatformScheduler;
import org.dallenor.dynatrade.pricing.BukkitActiveEconomyParticipantProvider;
import org.dallenor.dynatrade.pricing.BukkitYamlPricingConfigSource;
import org.dallenor.dynatrade.pricing.MarketCategory;
import org.dallenor.dynatrade.pricing.MarketStateStore;
import org.dallenor.dynatrade.pricing.PricingCatalogSource;
import org.dallenor.dynatrade.pricing.PricingCategoryBehavior;
import org.dallenor.dynatrade.pricing.PricingConfigSource;
import org.dallenor.dynatrade.pricing.PricingGlobalDefaults;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.pricing.ReloadRecoveryPricingCatalogSource;
import org.dallenor.dynatrade.pricing.YamlPricingCatalogSource;
import org.dallenor.dynatrade.trade.MarketTradeService;

public final class RuntimeAssembler {
    /**
     * Passed as the capacity of the market analytics history service that every build creates.
     */
    private static final int DEFAULT_MARKET_HISTORY_CAPACITY = 288;

    /**
     * Normal start path: keeps persisted market state and refuses to start when the market state
     * file is reported invalid.
     */
    @NotNull
    public PluginRuntime create(@NotNull RuntimeBootstrapInput input) throws RuntimeStartupException {
        return create(input, false);
    }

    /**
     * Reset path: skips the invalid-state check and clears market, pending signal, checkpoint and
     * trade runtime state through the reset service before recovery runs. Recovery then only sees
     * what the reset left behind.
     */
    @NotNull
    public PluginRuntime createAfterReset(@NotNull RuntimeBootstrapInput input) throws RuntimeStartupException {
        return create(input, true);
    }

    /**
     * Chooses the catalog the pricing service reads from. An empty legacy pending snapshot means
     * the YAML catalog is used directly. Otherwise the YAML catalog is wrapped in a
     * ReloadRecoveryPricingCatalogSource together with that snapshot.
     */
    @NotNull
    static PricingCatalogSource selectPricingCatalogSource(
            @NotNull PricingCatalogSource yamlPricingCatalogSource,
            @NotNull LegacyPendingCatalogSnapshot legacyPendingCatalogSnapshot) {
        return legacyPendingCatalogSnapshot.isEmpty()
                ? yamlPricingCatalogSource
                : new ReloadRecoveryPricingCatalogSource(yamlPricingCatalogSource, legacyPendingCatalogSnapshot);
    }

    @NotNull
    private PluginRuntime create(
            @NotNull RuntimeBootstrapInput input,
            boolean resetMarketState) throws RuntimeStartupException {
        // The invalid-file check applies only without a reset, so a reset is the path that can
        // start past an invalid state file.
        if (!resetMarketState
                && input.marketStateStore().stateFileStatus() == MarketStateStore.StateFileStatus.INVALID) {
            throw new RuntimeStartupException("market-state.yml is invalid");
        }

        // Both start at IDLE and generation 0; recoverPersistedState overwrites the generation
        // before any manager that reads it is built.
        AtomicReference<CycleState> cycleState = new AtomicReference<>(CycleState.IDLE);
        AtomicLong cycleGeneration = new AtomicLong(0L);
        // Built before the reset because resetAll takes the pricing service as its first argument.
        PricingService pricingService = createPricingService(input, cycleState);
        if (resetMarketState) {
            resetMarketState(input, pricingService);
        }

        // Recovery runs after any reset and before the trade and cycle managers exist, so they
        // receive a transaction buffer that already holds the restored pending signals.
        RecoveryRuntime recoveryRuntime = recoverPersistedState(input, pricingService, cycleGeneration);
        // Built after recovery so its immediate refresh sees the restored prices rather than an
        // empty market.
        MarketAnalyticsService marketAnalyticsService = createAnalyticsService(pricingService);
        MarketAnalyticsHistoryService marketAnalyticsHistoryService =
                new MarketAnalyticsHistoryService(DEFAULT_MARKET_HISTORY_CAPACITY);
        ItemHistoryInspector itemHistoryInspector = new ItemHistoryInspector(marketAnalyticsHistoryService);
        MarketTrendEngineService marketTrendEngineService =
                createTrendEngineService(pricingService, marketAnalyticsHistoryService);
        // One scheduler instance is shared by the trade, GUI and cycle managers.
        PlatformScheduler scheduler = new BukkitPlatformScheduler(input.plugin());
        // The trade manager is built before the GUI and cycle managers because both take it as a
        // dependency, and the GUI manager is in turn passed to the cycle manager.
        TradeRuntimeManager tradeRuntime = createTradeRuntime(
                input,
                scheduler,
                pricingService,
                recoveryRuntime.transactionBuffer(),
                cycleGeneration);
        GuiRuntimeManager guiRuntime = createGuiRuntime(
                input,
                scheduler,
                pricingService,
                marketAnalyticsService,
                marketTrendEngineService,
                itemHistoryInspector,
                tradeRuntime);
        CycleRuntimeManager cycleRuntime = createCycleRuntime(
                input,
                scheduler,
                cycleGeneration,
                cycleState,
                pricingService,
                recoveryRuntime.transactionBuffer(),
                tradeRuntime,
                guiRuntime,
                marketAnalyticsService,
                marketAnalyticsHistoryService,
                marketTrendEngineService);

        return new PluginRuntime(
                input,
                recoveryRuntime.startupSummary(),
                pricingService,
                marketAnalyticsService,
                marketAnalyticsHistoryService,
                marketTrendEngineService,
                tradeRuntime,
                guiRuntime,
                cycleRuntime);
    }

    @NotNull
    private PricingService createPricingService(
            @NotNull RuntimeBootstrapInput input,
            @NotNull AtomicReference<CycleState> cycleState) {
        // Global defaults, category multipliers and category behaviour overrides are read once
        // here from the plugin's YAML config. They are fixed into the catalog source for the life
        // of this runtime.
        PricingConfigSource pricingConfigSource =
                new BukkitYamlPricingConfigSource(input.plugin(), input.plugin().getLogger());
        PricingGlobalDefaults globalDefaults = pricingConfigSource.loadGlobalDefaults();
        Map<MarketCategory, Double> categoryMultipliers = pricingConfigSource.loadCategoryMultipliers();
        Map<MarketCategory, PricingCategoryBehavior> categoryBehaviorOverrides =
                pricingConfigSource.loadCategoryBehaviorOverrides();
        PricingCatalogSource yamlPricingCatalogSource =
                new YamlPricingCatalogSource(
                        input.plugin(),
                        ItemNameService.load(input.plugin()),
                        globalDefaults,
                        categoryBehaviorOverrides,
                        categoryMultipliers,
                        input.plugin().getLogger());
        PricingCatalogSource pricingCatalogSource =
                selectPricingCatalogSource(yamlPricingCatalogSource, input.legacyPendingCatalogSnapshot());
        // State and player counts are given as suppliers, so the pricing service reads the current
        // cycle state and online player count each time it calls them, not the values at build
        // time.
        return new PricingService(
                input.plugin().getLogger(),
                pricingConfigSource,
                pricingCatalogSource,
                input.featureRegistry(),
                input.featureFailureSink(),
                cycleState::get,
                () -> input.plugin().getServer().getOnlinePlayers().size(),
                new BukkitActiveEconomyParticipantProvider(input.plugin().getServer()));
    }

    private void resetMarketState(
            @NotNull RuntimeBootstrapInput input,
            @NotNull PricingService pricingService) throws RuntimeStartupException {
        MarketResetService.ResetResult resetResult = input.marketResetService().resetAll(
                pricingService,
                input.marketStateStore(),
                input.pendingSignalStore(),
                input.checkpointStore(),
                input.tradeRuntimeStateStore());
        // A failed reset aborts startup with the reset service's message appended, and no managers
        // are built.
        if (!resetResult.success()) {
            throw new RuntimeStartupException("market reset failed: " + resetResult.message());
        }
    }

    @NotNull
    private RecoveryRuntime recoverPersistedState(
            @NotNull RuntimeBootstrapInput input,
            @NotNull PricingService pricingService,
            @NotNull AtomicLong cycleGeneration) {
        // Loads persisted prices into the pricing service; the returned count becomes
        // restoredItems in the startup summary.
        int restoredItems = pricingService.loadPersistedState(input.marketStateStore());
        // The stored generation must be set before checkpoint recovery, which receives it as the
        // current generation.
        cycleGeneration.set(input.marketStateStore().loadGeneration());

        // May complete a cycle that was prepared but not finished, saving the recovered checkpoint
        // through the pricing service into the market state store.
        var recoveryOutcome = CycleRecoveryService.recoverPreparedCycleIfNeeded(
                input.checkpointStore(),
                input.marketStateStore(),
                pricingService,
                input.pendingSignalStore(),
                input.plugin().getLogger(),
                cycleGeneration.get(),
                checkpoint -> pricingService.saveRecoveredCheckpointState(input.marketStateStore(), checkpoint));
        // The generation returned by checkpoint recovery replaces the stored one, so the pending
        // signals restored below are matched against the post-recovery generation.
        cycleGeneration.set(recoveryOutcome.cycleGeneration());

        TransactionBuffer transactionBuffer = new TransactionBuffer();
        // Built from both the pricing service's item lookup and the legacy pending snapshot, so a
        // signal's item is checked against both sources.
        Predicate<String> knownItemForPendingRestore =
                CycleRecoveryService.knownItemForPendingRestore(
                        pricingService::hasItem,
                        input.legacyPendingCatalogSnapshot());
        int restoredSignals = CycleRecoveryService.restorePendingSignalsIfNeeded(
                recoveryOutcome.result(),
                input.pendingSignalStore(),
                transactionBuffer,
                knownItemForPendingRestore,
                cycleGeneration.get());

        // Trade runtime entries still pending apply are promoted to unknown, stamped with the
        // current wall clock time. The number promoted is reported as promotedRuntimeUnknown.
        int promotedUnknown = CycleRecoveryService.promotePendingRuntimeApplyToUnknown(
                input.tradeRuntimeStateStore(),
                input.plugin().getLogger(),
                System::currentTimeMillis);
        // Runs after promotion, on the same store and on the buffer that already holds the
        // restored signals.
        CycleRecoveryService.compensateUnknownAppliesIfNeeded(
                input.tradeRuntimeStateStore(),
                transactionBuffer,
                input.plugin().getLogger());

        return new RecoveryRuntime(
                transactionBuffer,
                new RuntimeStartupSummary(restoredItems, restoredSignals, promotedUnknown));
    }

    @NotNull
    private MarketAnalyticsService createAnalyticsService(@NotNull PricingService pricingService) {
        MarketAnalyticsService marketAnalyticsService = new MarketAnalyticsService(pricingService);
        // Refreshed once at build time so the first reads have data before any cycle runs.
        marketAnalyticsService.refresh();
        return marketAnalyticsService;
    }

    @NotNull
    private MarketTrendEngineService createTrendEngineService(
            @NotNull PricingService pricingService,
            @NotNull MarketAnalyticsHistoryService marketAnalyticsHistoryService) {
        MarketTrendEngineService trendEngineService = new MarketTrendEngineService(
                marketAnalyticsHistoryService,
                () -> {
                    Map<String, String> activeItems = new LinkedHashMap<>();
                    pricingService.getCachedSnapshot().entries()
                            .forEach(entry -> activeItems.put(entry.itemKey(), entry.quote().getDisplayName()));
                    return activeItems;
                });
        // Refreshed once at build time, after the history service exists, so trends are available
        // from the start.
        trendEngineService.refresh();
        return trendEngineService;
    }

    @NotNull
    private TradeRuntimeManager createTradeRuntime(
            @NotNull RuntimeBootstrapInput input,
            @NotNull PlatformScheduler scheduler,
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer transactionBuffer,
            @NotNull AtomicLong cycleGeneration) {
        TradeRuntimeManager tradeRuntime = new TradeRuntimeManager(
                input.plugin(),
                scheduler,
                pricingService,
                transactionBuffer,
                input.pendingSignalStore(),
                input.tradeRuntimeStateStore(),
                () -> cycleGeneration.get() + 1,
                input.messageService(),
                input.soundFeedbackService(),
                input.featureRegistry(),
                input.featureFailureSink());

        // Replays stored retries immediately after construction. The warning is logged only when
        // at least one retry was attempted. Without an economy the summary is all zeros, so
        // nothing is logged.
        MarketTradeService.PendingRetryReplaySummary pendingRetrySummary = tradeRuntime.replayPendingRetries();
        if (pendingRetrySummary.attempted() > 0) {
            input.plugin().getLogger().warning(
                    "[startup] pending retry recovery attempted=" + pendingRetrySummary.attempted()
                            + " succeeded=" + pendingRetrySummary.succeeded()
                            + " deferred=" + pendingRetrySummary.deferred()
                            + " failed=" + pendingRetrySummary.failed()
                            + ".");
        }
        return tradeRuntime;
    }

    @NotNull
    private GuiRuntimeManager createGuiRuntime(
            @NotNull RuntimeBootstrapInput input,
            @NotNull PlatformScheduler scheduler,
            @NotNull PricingService pricingService,
            @NotNull MarketAnalyticsService marketAnalyticsService,
            @NotNull MarketTrendEngineService marketTrendEngineService,
            @NotNull ItemHistoryInspector itemHistoryInspector,
            @NotNull TradeRuntimeManager tradeRuntime) {
        return new GuiRuntimeManager(
                input.plugin(),
                scheduler,
                input.messageService(),
                pricingService,
                marketAnalyticsService,
                marketTrendEngineService,
                itemHistoryInspector,
                tradeRuntime,
                input.soundFeedbackService());
    }

    @NotNull
    private CycleRuntimeManager createCycleRuntime(
            @NotNull RuntimeBootstrapInput input,
            @NotNull PlatformScheduler scheduler,
            @NotNull AtomicLong cycleGeneration,
            @NotNull AtomicReference<CycleState> cycleState,
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer transactionBuffer,
            @NotNull TradeRuntimeManager tradeRuntime,
            @NotNull GuiRuntimeManager guiRuntime,
            @NotNull MarketAnalyticsService marketAnalyticsService,
            @NotNull MarketAnalyticsHistoryService marketAnalyticsHistoryService,
            @NotNull MarketTrendEngineService marketTrendEngineService) {
        return new CycleRuntimeManager(
                input.plugin(),
                scheduler,
                cycleGeneration,
                cycleState,
                pricingService,
                transactionBuffer,
                input.marketStateStore(),
                input.pendingSignalStore(),
                input.checkpointStore(),
                tradeRuntime,
                guiRuntime,
                marketAnalyticsService,
                marketAnalyticsHistoryService,
                marketTrendEngineService,
                input.featureRegistry(),
                input.featureFailureSink());
    }

    /**
     * Lets recoverPersistedState return the filled buffer and the recovery counts together.
     */
    private record RecoveryRuntime(
            @NotNull TransactionBuffer transactionBuffer,
            @NotNull RuntimeStartupSummary startupSummary) {
    }
}
