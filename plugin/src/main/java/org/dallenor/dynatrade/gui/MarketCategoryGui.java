/*
 * Builds a four-row chest menu listing the market categories, each as a button that opens that
 * category's item list, plus a header, a back button to the hub and a close button. open assembles
 * the menu in a fixed order, shows it, then registers a callback with the shared open-menu
 * registry that redraws only the header. Child menus get a new GuiDependencies bundle rebuilt from
 * the service references held in this class's fields.
 */
package org.dallenor.dynatrade.gui;

import dev.triumphteam.gui.guis.Gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.analytics.ItemHistoryInspector;
import org.dallenor.dynatrade.analytics.MarketAnalyticsService;
import org.dallenor.dynatrade.analytics.MarketTrendEngineService;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.pricing.MarketCategory;
import org.dallenor.dynatrade.pricing.MarketSnapshot;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;
import org.dallenor.dynatrade.trade.MarketTradeService;
import org.dallenor.dynatrade.trade.PlayerTradeHistoryService;

/**
 * Category overview menu: one entry per market category, each opening the item list of that category.
 */
public final class MarketCategoryGui {

    /**
     * Slots 10-12 and 14-16 of the second row, leaving its centre slot 13 as filler. The
     * presenter's exhaustive category switch means the enum has exactly six constants, so each
     * slot gets one category; any extra category would be dropped by the loop in renderCategories.
     */
    private static final int[] CATEGORY_SLOTS = {10, 11, 12, 14, 15, 16};

    private final Plugin plugin;
    private final MessageService messages;
    private final PricingService pricingService;
    private final MarketAnalyticsService marketAnalyticsService;
    private final MarketTradeService tradeService;
    private final OpenMarketGuiRegistry openGuiRegistry;
    private final MarketGuiPresenter presenter;
    private final SoundFeedbackService soundFeedbackService;
    private final PlayerTradeHistoryService historyService;
    private final MarketTrendEngineService trendEngine;
    private final ItemHistoryInspector itemHistoryInspector;

    /**
     * Every dependency is kept in a field so guiDependencies can hand an equivalent bundle to the
     * hub and list menus; the presenter is built once and reused for names and the countdown.
     */
    public MarketCategoryGui(@NotNull final GuiDependencies dependencies) {
        this.plugin = dependencies.plugin();
        this.messages = dependencies.messages();
        this.pricingService = dependencies.pricingService();
        this.marketAnalyticsService = dependencies.marketAnalyticsService();
        this.tradeService = dependencies.tradeService();
        this.openGuiRegistry = dependencies.openGuiRegistry();
        this.soundFeedbackService = dependencies.soundFeedbackService();
        this.historyService = dependencies.historyService();
        this.trendEngine = dependencies.trendEngine();
        this.itemHistoryInspector = dependencies.itemHistoryInspector();
        this.presenter = new MarketGuiPresenter(plugin, messages, pricingService);
    }

    public void open(@NotNull final Player player) {
        // The sound service may be absent, so every sound call is null-checked.
        if (soundFeedbackService != null) soundFeedbackService.playNavigate(player);

        final Gui gui = Gui.gui()
                .title(GuiTheme.toComponent(messages.getRaw(MessageKey.GUI_CATEGORY_TITLE)))
                .rows(4)
                .create();
        // Blocks item movement, then fills the menu with the filler item; the header and buttons
        // set afterwards replace the filler in their slots.
        gui.disableAllInteractions();
        gui.getFiller().fill(GuiTheme.filler());

        updateHeader(gui);
        renderCategories(gui, player);

        // Slot 30 sits in the bottom row; going back builds a fresh hub menu rather than reopening
        // an earlier one.
        gui.setItem(30, GuiTheme.actionItem(Material.ARROW,
                messages.getRaw(MessageKey.GUI_CATEGORY_BACK_NAME),
                List.of(messages.getRaw(MessageKey.GUI_CATEGORY_BACK_LORE_1)),
                () -> new MarketHubGui(guiDependencies()).open(player)));

        gui.setItem(32, GuiTheme.actionItem(Material.BARRIER,
                messages.getRaw(MessageKey.GUI_CATEGORY_CLOSE_NAME),
                List.of(messages.getRaw(MessageKey.GUI_CATEGORY_CLOSE_LORE_1)),
                () -> {
                    if (soundFeedbackService != null) soundFeedbackService.playClose(player);
                    player.closeInventory();
                }));

        gui.open(player);

        // The callback returns early if the player has left or now has a different top inventory;
        // otherwise it rewrites the header so the countdown stays current and pushes it with
        // update. Category item counts are not recomputed and keep their values from when the menu
        // opened.
        openGuiRegistry.track(player, gui.getInventory(), ignored -> {
            if (!player.isOnline()) return;
            if (!player.getOpenInventory().getTopInventory().equals(gui.getInventory())) return;
            updateHeader(gui);
            gui.update();
        }, null);
    }

    private void renderCategories(@NotNull final Gui gui, @NotNull final Player player) {
        final MarketCategory[] categories = MarketCategory.values();
        // Pairs categories with slots by index in enum order and stops at the shorter array.
        for (int i = 0; i < categories.length && i < CATEGORY_SLOTS.length; i++) {
            final MarketCategory category = categories[i];
            gui.setItem(CATEGORY_SLOTS[i], GuiTheme.actionItem(
                    category.getIcon(),
                    presenter.presentCategoryName(category),
                    List.of(
                            messages.getRaw(MessageKey.GUI_CATEGORY_ITEM_LORE_1, "items",
                                    Integer.toString(countItems(category))),
                            messages.getRaw(MessageKey.GUI_CATEGORY_ITEM_LORE_2)),
                    () -> new MarketListGui(guiDependencies(),
                            MarketNavigationContext.categoryItems(category)).open(player)));
        }
    }

    /**
     * Slot 4 is the top-row centre; calling this again refreshes both the category count and the
     * countdown text.
     */
    private void updateHeader(@NotNull final Gui gui) {
        gui.setItem(4, GuiTheme.infoItem(Material.BOOKSHELF,
                messages.getRaw(MessageKey.GUI_CATEGORY_HEADER_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_CATEGORY_HEADER_LORE_1),
                        messages.getRaw(MessageKey.GUI_CATEGORY_HEADER_LORE_2,
                                "categories", Integer.toString(MarketCategory.values().length),
                                "time", presenter.countdownLabel()),
                        messages.getRaw(MessageKey.GUI_CATEGORY_HEADER_LORE_3))));
    }

    private int countItems(@NotNull final MarketCategory category) {
        // Counts quotes in the cached snapshot whose category matches, scanning the whole snapshot
        // once per category.
        return (int) pricingService.getCachedSnapshot().entries().stream()
                .map(MarketSnapshot.Entry::quote)
                .filter(q -> q.getCategory() == category)
                .count();
    }

    @NotNull
    private GuiDependencies guiDependencies() {
        // Arguments are positional and must follow the GuiDependencies constructor order.
        return new GuiDependencies(plugin, messages, pricingService, marketAnalyticsService,
                tradeService, openGuiRegistry, soundFeedbackService, historyService, trendEngine,
                itemHistoryInspector);
    }
}
