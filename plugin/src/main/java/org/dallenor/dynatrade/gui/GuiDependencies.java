package org.dallenor.dynatrade.gui;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.analytics.ItemHistoryInspector;
import org.dallenor.dynatrade.analytics.MarketAnalyticsService;
import org.dallenor.dynatrade.analytics.MarketTrendEngineService;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;
import org.dallenor.dynatrade.trade.MarketTradeService;
import org.dallenor.dynatrade.trade.PlayerTradeHistoryService;

/**
 * All shared infrastructure and service dependencies for GUI components.
 */
public record GuiDependencies(
        @NotNull Plugin plugin,
        @NotNull MessageService messages,
        @NotNull PricingService pricingService,
        @NotNull MarketAnalyticsService marketAnalyticsService,
        @Nullable MarketTradeService tradeService,
        @NotNull OpenMarketGuiRegistry openGuiRegistry,
        @Nullable SoundFeedbackService soundFeedbackService,
        @Nullable PlayerTradeHistoryService historyService,
        @Nullable MarketTrendEngineService trendEngine,
        @Nullable ItemHistoryInspector itemHistoryInspector
) {
}
