/*
 * Immutable bundle of everything the assembler needs to build a runtime. It holds the plugin,
 * message, sound and feature services, and the persistence stores for market state, pending
 * signals, trade runtime state and cycle checkpoints. It also carries the reset service and the
 * legacy pending catalog snapshot.
 */
package org.dallenor.dynatrade;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.feature.FeatureFailureSink;
import org.dallenor.dynatrade.feature.FeatureRegistry;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.market.MarketResetService;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeRuntimeStateStore;
import org.dallenor.dynatrade.pricing.CycleCheckpointStore;
import org.dallenor.dynatrade.pricing.EconomyTemplateResolution;
import org.dallenor.dynatrade.pricing.MarketStateStore;
import org.dallenor.dynatrade.sound.SoundFeedbackService;

/**
 * The same store instances are read during recovery and then handed to the trade and cycle
 * managers, so all of them share one instance of each store.
 */
public record RuntimeBootstrapInput(
        @NotNull JavaPlugin plugin,
        @NotNull EconomyTemplateResolution economyTemplateResolution,
        @NotNull MessageService messageService,
        @NotNull SoundFeedbackService soundFeedbackService,
        @NotNull FeatureRegistry featureRegistry,
        @NotNull FeatureFailureSink featureFailureSink,
        @NotNull MarketStateStore marketStateStore,
        @NotNull PendingSignalStore pendingSignalStore,
        @NotNull TradeRuntimeStateStore tradeRuntimeStateStore,
        @NotNull CycleCheckpointStore checkpointStore,
        @NotNull MarketResetService marketResetService,
        @NotNull LegacyPendingCatalogSnapshot legacyPendingCatalogSnapshot) {
}
