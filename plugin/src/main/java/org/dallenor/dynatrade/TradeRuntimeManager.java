/*
 * Wraps the trade side of the runtime so callers do not need to check whether an economy is
 * present. Construction asks EconomyService.create for an economy, and when that returns null no
 * trade service is built. Every method then falls back to a neutral answer: zero counts, empty
 * snapshots, a zero replay summary or a skipped call. The player trade history service is always
 * created and runs with or without an economy. start registers the pending delivery listener and
 * begins history refreshes; stop undoes both and then shuts the trade service down.
 */
package org.dallenor.dynatrade;

import java.util.function.LongSupplier;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.economy.EconomyService;
import org.dallenor.dynatrade.feature.FeatureFailureSink;
import org.dallenor.dynatrade.feature.FeatureRegistry;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeRuntimeStateStore;
import org.dallenor.dynatrade.market.TransactionBuffer;
import org.dallenor.dynatrade.platform.PlatformScheduler;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;
import org.dallenor.dynatrade.trade.MarketTradeService;
import org.dallenor.dynatrade.trade.MarketTradeServiceFactory;
import org.dallenor.dynatrade.trade.PlayerTradeHistoryService;
import org.dallenor.dynatrade.trade.TradeAdmissionStatusView;
import org.dallenor.dynatrade.trade.TradeEventPublisher;
import org.dallenor.dynatrade.trade.TradeLifecycleMetrics;
import org.dallenor.dynatrade.trade.TradeMetrics;

public final class TradeRuntimeManager {
    private final JavaPlugin plugin;
    private final PlatformScheduler platformScheduler;
    @Nullable
    private final EconomyService economyService;
    /**
     * Null exactly when economyService is null, since it is only built when an economy was found.
     */
    @Nullable
    private final MarketTradeService tradeService;
    private final PlayerTradeHistoryService historyService;

    public TradeRuntimeManager(
            @NotNull JavaPlugin plugin,
            @NotNull PlatformScheduler platformScheduler,
            @NotNull PricingService pricingService,
            @NotNull TransactionBuffer transactionBuffer,
            @NotNull PendingSignalStore pendingSignalStore,
            @NotNull TradeRuntimeStateStore tradeRuntimeStateStore,
            @NotNull LongSupplier nextGenerationSupplier,
            @NotNull MessageService messageService,
            @NotNull SoundFeedbackService soundFeedbackService,
            @NotNull FeatureRegistry featureRegistry,
            @NotNull FeatureFailureSink featureFailureSink) {
        this.plugin = plugin;
        this.platformScheduler = platformScheduler;
        this.economyService = EconomyService.create(plugin);
        // Trade events go to a no-op publisher, so this manager publishes none of them anywhere.
        this.tradeService = economyService == null
                ? null
                : MarketTradeServiceFactory.create(
                        plugin,
                        platformScheduler,
                        pricingService,
                        transactionBuffer,
                        pendingSignalStore,
                        tradeRuntimeStateStore,
                        TradeEventPublisher.noOp(),
                        nextGenerationSupplier,
                        economyService,
                        messageService,
                        soundFeedbackService,
                        featureRegistry,
                        featureFailureSink);
        this.historyService = new PlayerTradeHistoryService(plugin);
    }

    public void start() {
        // The interval comes from config with a default of 20 ticks and is clamped to at least 1,
        // so 0 or -5 both become 1.
        long intervalTicks = Math.max(1L, plugin.getConfig().getLong("gui.history-refresh-interval-ticks", 20L));
        historyService.start(platformScheduler, intervalTicks);
        if (tradeService != null) {
            // The pending delivery listener is registered only when a trade service exists.
            plugin.getServer().getPluginManager().registerEvents(tradeService.pendingDeliveryService(), plugin);
        }
    }

    public void stop() {
        historyService.stop();
        if (tradeService != null) {
            // The listener is unregistered before shutdown so no further Bukkit events reach it
            // while the trade service shuts down.
            org.bukkit.event.HandlerList.unregisterAll(tradeService.pendingDeliveryService());
            tradeService.shutdown();
        }
    }

    /**
     * Returns 0 without an economy, which reads as nothing drained.
     */
    public int drainPendingAppliesBeforeCycle() {
        if (tradeService == null) {
            return 0;
        }
        return tradeService.drainPendingAppliesBeforeCycle();
    }

    public boolean isEconomyAvailable() {
        return economyService != null;
    }

    @NotNull
    public TradeMetrics.Snapshot metricsSnapshot() {
        return tradeService == null
                ? TradeMetrics.Snapshot.empty()
                : tradeService.snapshotTradeMetrics();
    }

    @NotNull
    public TradeAdmissionStatusView admissionStatusSnapshot() {
        return tradeService == null
                ? TradeAdmissionStatusView.empty()
                : tradeService.snapshotTradeAdmissionStatus();
    }

    /**
     * Closing and reopening admission are silent no-ops without an economy.
     */
    public void closeAdmission() {
        if (tradeService != null) {
            tradeService.closeAdmission();
        }
    }

    public void reopenAdmission() {
        if (tradeService != null) {
            tradeService.reopenAdmission();
        }
    }

    public int pendingApplyCount() {
        return tradeService == null ? 0 : tradeService.pendingApplyCount();
    }

    public int pendingDurabilityCount() {
        return tradeService == null ? 0 : tradeService.pendingDurabilityCount();
    }

    /**
     * Without an economy all four counts are zero, which keeps the assembler's startup replay
     * warning from being logged.
     */
    @NotNull
    public MarketTradeService.PendingRetryReplaySummary replayPendingRetries() {
        return tradeService == null
                ? new MarketTradeService.PendingRetryReplaySummary(0, 0, 0, 0)
                : tradeService.replayPendingRetries();
    }

    @NotNull
    public TradeLifecycleMetrics.Snapshot lifecycleMetricsSnapshot() {
        return tradeService == null
                ? TradeLifecycleMetrics.Snapshot.empty()
                : tradeService.snapshotTradeLifecycleMetrics();
    }

    /**
     * Null when no economy was found at construction; callers must check before use.
     */
    @Nullable
    public EconomyService economyService() {
        return economyService;
    }

    @Nullable
    public MarketTradeService tradeService() {
        return tradeService;
    }

    @NotNull
    public PlayerTradeHistoryService historyService() {
        return historyService;
    }
}
