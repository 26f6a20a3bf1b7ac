/*
 * Builds the four-row market hub menu: a live countdown header and buttons that open the item
 * list, the category selector, the trade statement or the insights screen, or close the menu. Both
 * public entry points lead into one private open method and differ only in whether the open-market
 * sound plays first. Once shown, the menu is registered with the shared OpenMarketGuiRegistry
 * along with a timed refresh action that redraws only the header, so the countdown keeps moving
 * while the menu stays open. Each button builds its next screen from a fresh dependency bundle
 * copied from this instance's fields.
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
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;
import org.dallenor.dynatrade.trade.MarketTradeService;
import org.dallenor.dynatrade.trade.PlayerTradeHistoryService;

public final class MarketHubGui {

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
     * Unpacks the shared bundle into fields so the click handlers can rebuild it later; the
     * presenter is created here rather than taken from the bundle, so each hub instance owns its
     * own.
     */
    public MarketHubGui(@NotNull GuiDependencies dependencies) {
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

    /**
     * The only entry point that passes true and so plays the open-market sound; open(Player) stays
     * silent.
     */
    public void openFromCommand(@NotNull Player player) {
        open(player, true);
    }

    public void open(@NotNull Player player) {
        open(player, false);
    }

    private void open(@NotNull Player player, boolean playEntrySound) {
        // The sound service may be absent, so both sound calls in this class are guarded by a null
        // check.
        if (playEntrySound && soundFeedbackService != null) {
            soundFeedbackService.playOpenMarket(player);
        }

        Gui gui = Gui.gui()
                .title(GuiTheme.toComponent(messages.getRaw(MessageKey.GUI_HUB_TITLE)))
                .rows(4)
                .create();

        // Blocks item pickup and movement so the menu works purely as buttons; the filler takes
        // every empty slot first and the items set afterwards overwrite their positions.
        gui.disableAllInteractions();
        gui.getFiller().fill(GuiTheme.filler());
        updateHeader(gui);

        // Slot layout on the 9-wide grid: 13 is the centre of the second row, 21 to 23 are the
        // middle three of the third row, 31 is the centre of the bottom row and the header sits at
        // 4, the centre of the top row; allItems() means no category filter, with Back returning
        // to the hub.
        gui.setItem(13, GuiTheme.actionItem(
                Material.COMPASS,
                messages.getRaw(MessageKey.GUI_HUB_EXPLORE_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_HUB_EXPLORE_LORE_1),
                        messages.getRaw(MessageKey.GUI_HUB_EXPLORE_LORE_2),
                        messages.getRaw(MessageKey.GUI_HUB_EXPLORE_LORE_3)
                ),
                () -> new MarketListGui(guiDependencies(), MarketNavigationContext.allItems()).open(player)
        ));

        gui.setItem(21, GuiTheme.actionItem(
                Material.BOOKSHELF,
                messages.getRaw(MessageKey.GUI_HUB_CATEGORIES_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_HUB_CATEGORIES_LORE_1),
                        messages.getRaw(MessageKey.GUI_HUB_CATEGORIES_LORE_2),
                        messages.getRaw(MessageKey.GUI_HUB_CATEGORIES_LORE_3)
                ),
                () -> new MarketCategoryGui(guiDependencies()).open(player)
        ));

        gui.setItem(23, GuiTheme.actionItem(
                Material.WRITABLE_BOOK,
                messages.getRaw(MessageKey.GUI_HUB_STATEMENT_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_HUB_STATEMENT_LORE_1),
                        messages.getRaw(MessageKey.GUI_HUB_STATEMENT_LORE_2),
                        messages.getRaw(MessageKey.GUI_HUB_STATEMENT_LORE_3)
                ),
                () -> new PlayerTradeHistoryGui(guiDependencies()).open(player)
        ));

        gui.setItem(22, GuiTheme.actionItem(
                Material.CLOCK,
                messages.getRaw(MessageKey.GUI_HUB_INSIGHTS_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_HUB_INSIGHTS_LORE_1),
                        messages.getRaw(MessageKey.GUI_HUB_INSIGHTS_LORE_2),
                        messages.getRaw(MessageKey.GUI_HUB_INSIGHTS_LORE_3)
                ),
                () -> new MarketInsightsGui(guiDependencies()).open(player)
        ));

        // The close sound is played before the inventory is shut.
        gui.setItem(31, GuiTheme.actionItem(
                Material.BARRIER,
                messages.getRaw(MessageKey.GUI_HUB_CLOSE_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_HUB_CLOSE_LORE_1)
                ),
                () -> {
                    if (soundFeedbackService != null) {
                        soundFeedbackService.playClose(player);
                    }
                    player.closeInventory();
                }
        ));

        // The menu is opened before it is tracked; tracking replaces whatever was registered for
        // this player, so the refresh actions of the previous screen stop firing.
        gui.open(player);
        // Only a timed action is given and the market action is null, so refreshTrackedMarketData
        // skips this menu; the Player argument is ignored because the lambda already captures the
        // player.
        openGuiRegistry.track(player, gui.getInventory(), ignored -> {
            // Returns early if the player has left or now has another top inventory, so a hub the
            // player has left is never redrawn.
            if (!player.isOnline() || !player.getOpenInventory().getTopInventory().equals(gui.getInventory())) {
                return;
            }
            updateHeader(gui);
            // setItem changes only the Gui's item map; update() pushes the new header to the open
            // inventory.
            gui.update();
        }, null);
    }

    /**
     * Rebuilds the header item on each call, placing the presenter's current countdown text in the
     * 'time' value of the second lore line.
     */
    private void updateHeader(@NotNull Gui gui) {
        gui.setItem(4, GuiTheme.infoItem(
                Material.CLOCK,
                messages.getRaw(MessageKey.GUI_HUB_HEADER_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_HUB_HEADER_LORE_1),
                        messages.getRaw(MessageKey.GUI_HUB_HEADER_LORE_2, "time", presenter.countdownLabel()),
                        messages.getRaw(MessageKey.GUI_HUB_HEADER_LORE_3)
                )
        ));
    }

    /**
     * Copies the fields back into a new bundle in constructor order, so the next screen gets the
     * same services this hub was built with.
     */
    private @NotNull GuiDependencies guiDependencies() {
        return new GuiDependencies(
                plugin,
                messages,
                pricingService,
                marketAnalyticsService,
                tradeService,
                openGuiRegistry,
                soundFeedbackService,
                historyService,
                trendEngine,
                itemHistoryInspector
        );
    }
}
