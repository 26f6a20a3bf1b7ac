/*
 * Builds and runs the market GUI layer. The constructor creates one OpenMarketGuiRegistry that
 * tracks open market views, a lifecycle listener bound to it, and a MarketHubGui wired through
 * GuiDependencies to pricing, analytics, trade, history and sound services. start registers the
 * listener and begins a repeating sync task that refreshes timed data in the tracked views. stop
 * closes those views, cancels the task and unregisters the listener. After a pricing cycle,
 * refreshOpenMarketData pushes new market data to tracked views and plays a cycle sound for their
 * viewers.
 */
package org.dallenor.dynatrade;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.analytics.ItemHistoryInspector;
import org.dallenor.dynatrade.analytics.MarketAnalyticsService;
import org.dallenor.dynatrade.analytics.MarketTrendEngineService;
import org.dallenor.dynatrade.gui.GuiDependencies;
import org.dallenor.dynatrade.gui.MarketGuiLifecycleListener;
import org.dallenor.dynatrade.gui.MarketHubGui;
import org.dallenor.dynatrade.gui.OpenMarketGuiRegistry;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.platform.PlatformScheduler;
import org.dallenor.dynatrade.pricing.CyclePricingResult;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;

/**
 * Owns GUI runtime wiring for market views.
 */
public final class GuiRuntimeManager {

    private final JavaPlugin plugin;
    private final PlatformScheduler platformScheduler;
    private final OpenMarketGuiRegistry openMarketGuiRegistry;
    private final MarketGuiLifecycleListener lifecycleListener;
    private final MarketHubGui marketHubGui;
    private final SoundFeedbackService soundFeedbackService;

    /**
     * Handle of the repeating timed-data refresh task. It is null while no task is running.
     */
    private PlatformScheduler.TaskHandle refreshTask;
    /**
     * Lets start and stop be called repeatedly without registering the listener twice or
     * unregistering it when it is absent.
     */
    private boolean listenerRegistered;

    public GuiRuntimeManager(@NotNull JavaPlugin plugin,
                             @NotNull PlatformScheduler platformScheduler,
                             @NotNull MessageService messageService,
                             @NotNull PricingService pricingService,
                             @NotNull MarketAnalyticsService marketAnalyticsService,
                             @NotNull MarketTrendEngineService marketTrendEngineService,
                             @NotNull ItemHistoryInspector itemHistoryInspector,
                             @NotNull TradeRuntimeManager tradeRuntime,
                             @NotNull SoundFeedbackService soundFeedbackService) {
        this.plugin = plugin;
        this.platformScheduler = platformScheduler;
        // A single registry is shared by the listener and, through GuiDependencies, by the hub
        // GUI, so all of them act on the same set of open views.
        this.openMarketGuiRegistry = new OpenMarketGuiRegistry(plugin.getLogger());
        this.lifecycleListener = new MarketGuiLifecycleListener(openMarketGuiRegistry);
        this.soundFeedbackService = soundFeedbackService;
        GuiDependencies guiDependencies = new GuiDependencies(plugin,
                messageService,
                pricingService,
                marketAnalyticsService,
                tradeRuntime.tradeService(),
                openMarketGuiRegistry,
                soundFeedbackService,
                tradeRuntime.historyService(),
                marketTrendEngineService,
                itemHistoryInspector);
        this.marketHubGui = new MarketHubGui(guiDependencies);
    }

    public void start() {
        if (!listenerRegistered) {
            // Registered once per start/stop pair. stop resets the flag, so a later start
            // registers the listener again.
            plugin.getServer().getPluginManager().registerEvents(lifecycleListener, plugin);
            listenerRegistered = true;
        }
        startRefreshTask();
    }

    public void stop() {
        // Open views are closed first, then the refresh task is cancelled, then the listener is
        // unregistered.
        closeOpenMarketGuis();
        stopRefreshTask();
        if (listenerRegistered) {
            org.bukkit.event.HandlerList.unregisterAll(lifecycleListener);
            listenerRegistered = false;
        }
    }

    public void refreshOpenMarketData(@NotNull CyclePricingResult pricingResult) {
        // Market data is refreshed in all tracked views before each active viewer hears the
        // cycle-update sound.
        openMarketGuiRegistry.refreshTrackedMarketData();
        openMarketGuiRegistry.forEachActiveViewer(soundFeedbackService::playCycleUpdate);
    }

    public void closeOpenMarketGuis() {
        openMarketGuiRegistry.closeAllTracked();
    }

    @NotNull
    public MarketHubGui marketHubGui() {
        return marketHubGui;
    }

    private void startRefreshTask() {
        // Cancels any earlier task first, so calling start twice leaves one repeating task instead
        // of two.
        stopRefreshTask();
        // Runs refreshTrackedTimedData on the sync scheduler with both timing arguments set to 20
        // ticks.
        refreshTask = platformScheduler.runSyncRepeating(openMarketGuiRegistry::refreshTrackedTimedData, 20L, 20L);
    }

    private void stopRefreshTask() {
        // Returns early when no task is running, which lets stop and startRefreshTask call this
        // unconditionally.
        if (refreshTask == null) {
            return;
        }
        refreshTask.cancel();
        // Cleared so a later call does not cancel the same handle again.
        refreshTask = null;
    }
}
