/*
 * Builds the five-row market insights screen from a MarketAnalyticsService snapshot: an overall
 * direction summary plus top gainers, top losers and most traded items, each shown as an info icon
 * whose lore lists the entries. Rendering is split into a data step, buildRenderModel, which turns
 * one snapshot into SectionView records of icon, name and lore lines, and a drawing step, render,
 * which places those records and the navigation buttons into fixed slots. After opening, the
 * screen registers two refresh actions with OpenMarketGuiRegistry: timed refreshes redraw only the
 * countdown header, while market refreshes take a new snapshot and redraw everything.
 */
package org.dallenor.dynatrade.gui;

import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.analytics.ItemHistoryInspector;
import org.dallenor.dynatrade.analytics.MarketAnalyticsService;
import org.dallenor.dynatrade.analytics.MarketAnalyticsSnapshot;
import org.dallenor.dynatrade.analytics.MarketDirection;
import org.dallenor.dynatrade.analytics.MarketTrendEngineService;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;
import org.dallenor.dynatrade.trade.MarketTradeService;
import org.dallenor.dynatrade.trade.PlayerTradeHistoryService;

public final class MarketInsightsGui {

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
     * Same unpacking as the hub; the presenter here supplies both the countdown and the
     * cycle-generation labels for the header.
     */
    public MarketInsightsGui(@NotNull GuiDependencies dependencies) {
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
     * The navigate sound plays on every open, and a missing sound service is tolerated.
     */
    public void open(@NotNull Player player) {
        if (soundFeedbackService != null) {
            soundFeedbackService.playNavigate(player);
        }

        Gui gui = Gui.gui()
                .title(GuiTheme.toComponent(messages.getRaw(MessageKey.GUI_INSIGHTS_TITLE)))
                .rows(5)
                .create();

        // Order matters: the filler claims all empty slots, render then overwrites its slots, and
        // the content is complete before gui.open shows it.
        gui.disableAllInteractions();
        gui.getFiller().fill(GuiTheme.filler());
        render(gui, player);
        gui.open(player);

        // Registering replaces any screen tracked earlier for this player; the first lambda is the
        // timed action, the second the market action, and both repeat the online and top-inventory
        // check so a screen the player has left is not redrawn.
        openGuiRegistry.track(
                player,
                gui.getInventory(),
                ignored -> {
                    if (!player.isOnline() || !player.getOpenInventory().getTopInventory().equals(gui.getInventory())) {
                        return;
                    }
                    // Timed ticks rebuild only slot 4, and no analytics snapshot is taken on this
                    // path.
                    updateHeader(gui);
                    gui.update();
                },
                ignored -> {
                    if (!player.isOnline() || !player.getOpenInventory().getTopInventory().equals(gui.getInventory())) {
                        return;
                    }
                    // A market refresh goes through render, which reads a new snapshot and also
                    // recreates the Back and Close buttons.
                    render(gui, player);
                    gui.update();
                }
        );
    }

    /**
     * Draws a full frame from a single buildRenderModel call, so all four sections reflect the
     * same snapshot. Slots 20, 21, 23 and 24 sit in the third row around its centre slot 22, which
     * keeps the filler; 39 and 41 flank the centre of the bottom row.
     */
    void render(@NotNull Gui gui, @NotNull Player player) {
        RenderModel model = buildRenderModel();
        updateHeader(gui);
        gui.setItem(20, toGuiItem(model.summary()));
        gui.setItem(21, toGuiItem(model.gainers()));
        gui.setItem(23, toGuiItem(model.losers()));
        gui.setItem(24, toGuiItem(model.traded()));

        // Back builds a new hub from a fresh bundle and uses its silent open(Player), so no
        // open-market sound plays, and the hub's tracking replaces this screen's refresh actions.
        gui.setItem(39, GuiTheme.actionItem(
                Material.ARROW,
                messages.getRaw(MessageKey.GUI_INSIGHTS_BACK_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_INSIGHTS_BACK_LORE_1)
                ),
                () -> new MarketHubGui(guiDependencies()).open(player)
        ));
        // The close sound is played before the inventory is shut, matching the hub's Close button.
        gui.setItem(41, GuiTheme.actionItem(
                Material.BARRIER,
                messages.getRaw(MessageKey.GUI_INSIGHTS_CLOSE_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_INSIGHTS_CLOSE_LORE_1)
                ),
                () -> {
                    if (soundFeedbackService != null) {
                        soundFeedbackService.playClose(player);
                    }
                    player.closeInventory();
                }
        ));
    }

    /**
     * The header carries two live values from the presenter: the countdown under 'time' and the
     * cycle generation under 'generation'.
     */
    private void updateHeader(@NotNull Gui gui) {
        gui.setItem(4, GuiTheme.infoItem(
                Material.CLOCK,
                messages.getRaw(MessageKey.GUI_INSIGHTS_HEADER_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_INSIGHTS_HEADER_LORE_1),
                        messages.getRaw(
                                MessageKey.GUI_INSIGHTS_HEADER_LORE_2,
                                "time", presenter.countdownLabel()
                        ),
                        messages.getRaw(
                                MessageKey.GUI_INSIGHTS_HEADER_LORE_3,
                                "generation", presenter.cycleGenerationLabel()
                        )
                )
        ));
    }

    /**
     * Takes exactly one snapshot; its direction summary feeds the summary section, and the same
     * snapshot object is passed to the three ranked builders.
     */
    RenderModel buildRenderModel() {
        MarketAnalyticsSnapshot snapshot = marketAnalyticsService.snapshot();
        MarketAnalyticsSnapshot.MarketDirectionSummary directionSummary = snapshot.directionSummary();
        // Volumes are printed with Long.toString and the average delta with a forced sign and one
        // decimal in US locale, so 12.46 becomes "+12.5%" and -3.0 becomes "-3.0%", with a dot
        // separator whatever the server locale; the last line shows the snapshot's own generation,
        // read separately from the presenter's header label.
        SectionView summary = new SectionView(
                Material.CLOCK,
                messages.getRaw(MessageKey.GUI_INSIGHTS_SUMMARY_NAME),
                List.of(
                        messages.getRaw(
                                MessageKey.GUI_INSIGHTS_SUMMARY_LORE_1,
                                "direction", directionLabel(directionSummary.direction())
                        ),
                        messages.getRaw(
                                MessageKey.GUI_INSIGHTS_SUMMARY_LORE_2,
                                "buy", Long.toString(directionSummary.totalBuyVolume()),
                                "sell", Long.toString(directionSummary.totalSellVolume())
                        ),
                        messages.getRaw(
                                MessageKey.GUI_INSIGHTS_SUMMARY_LORE_3,
                                "traded", Integer.toString(directionSummary.tradedItemsCount()),
                                "avg", String.format(Locale.US, "%+.1f%%", directionSummary.averageDeltaPercent())
                        ),
                        messages.getRaw(
                                MessageKey.GUI_INSIGHTS_SUMMARY_LORE_4,
                                "generation", Long.toString(snapshot.generation())
                        )
                )
        );
        return new RenderModel(
                summary,
                buildGainersSection(snapshot),
                buildLosersSection(snapshot),
                buildTradedSection(snapshot)
        );
    }

    /**
     * One lore line per gainer, in the order topGainers returns them, using the same signed
     * one-decimal format as the summary.
     */
    private @NotNull SectionView buildGainersSection(@NotNull MarketAnalyticsSnapshot snapshot) {
        List<String> lore = new ArrayList<>();
        for (MarketAnalyticsSnapshot.RankedItem item : snapshot.topGainers()) {
            lore.add(messages.getRaw(
                    MessageKey.GUI_INSIGHTS_ENTRY_GAINER,
                    "item", item.displayName(),
                    "delta", String.format(Locale.US, "%+.1f%%", item.deltaPercent())
            ));
        }
        // An empty ranking still gets one placeholder line, so the icon never has empty lore.
        if (lore.isEmpty()) {
            lore.add(messages.getRaw(MessageKey.GUI_INSIGHTS_EMPTY_SECTION));
        }
        return new SectionView(Material.EMERALD, messages.getRaw(MessageKey.GUI_INSIGHTS_GAINERS_NAME), lore);
    }

    /**
     * Mirrors the gainers section over topLosers with the loser entry message and a redstone icon;
     * a delta of -4.27 shows as "-4.3%".
     */
    private @NotNull SectionView buildLosersSection(@NotNull MarketAnalyticsSnapshot snapshot) {
        List<String> lore = new ArrayList<>();
        for (MarketAnalyticsSnapshot.RankedItem item : snapshot.topLosers()) {
            lore.add(messages.getRaw(
                    MessageKey.GUI_INSIGHTS_ENTRY_LOSER,
                    "item", item.displayName(),
                    "delta", String.format(Locale.US, "%+.1f%%", item.deltaPercent())
            ));
        }
        if (lore.isEmpty()) {
            lore.add(messages.getRaw(MessageKey.GUI_INSIGHTS_EMPTY_SECTION));
        }
        return new SectionView(Material.REDSTONE, messages.getRaw(MessageKey.GUI_INSIGHTS_LOSERS_NAME), lore);
    }

    /**
     * Traded entries show total volume as a whole number instead of a percentage, with the same
     * placeholder when the list is empty.
     */
    private @NotNull SectionView buildTradedSection(@NotNull MarketAnalyticsSnapshot snapshot) {
        List<String> lore = new ArrayList<>();
        for (MarketAnalyticsSnapshot.TradedItem item : snapshot.topTradedItems()) {
            lore.add(messages.getRaw(
                    MessageKey.GUI_INSIGHTS_ENTRY_TRADED,
                    "item", item.displayName(),
                    "volume", Long.toString(item.totalVolume())
            ));
        }
        if (lore.isEmpty()) {
            lore.add(messages.getRaw(MessageKey.GUI_INSIGHTS_EMPTY_SECTION));
        }
        return new SectionView(Material.CHEST, messages.getRaw(MessageKey.GUI_INSIGHTS_TRADED_NAME), lore);
    }

    /**
     * Turns a section record into an item through GuiTheme.infoItem, the same helper the header
     * uses.
     */
    private @NotNull GuiItem toGuiItem(@NotNull SectionView sectionView) {
        return GuiTheme.infoItem(sectionView.icon(), sectionView.name(), sectionView.lore());
    }

    /**
     * A switch expression over the enum with no default, so adding a MarketDirection constant
     * fails compilation until it gets a label here; EMPTY has its own label separate from NEUTRAL.
     */
    private @NotNull String directionLabel(@NotNull MarketDirection direction) {
        return switch (direction) {
            case BULLISH -> messages.getRaw(MessageKey.GUI_INSIGHTS_DIRECTION_BULLISH);
            case BEARISH -> messages.getRaw(MessageKey.GUI_INSIGHTS_DIRECTION_BEARISH);
            case NEUTRAL -> messages.getRaw(MessageKey.GUI_INSIGHTS_DIRECTION_NEUTRAL);
            case EMPTY -> messages.getRaw(MessageKey.GUI_INSIGHTS_DIRECTION_EMPTY);
        };
    }

    /**
     * Copies the fields back into a new bundle so the hub opened by Back gets the same services.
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

    /**
     * One full frame of content, one view per content slot; building it reads the snapshot but
     * never touches a Gui.
     */
    record RenderModel(
            @NotNull SectionView summary,
            @NotNull SectionView gainers,
            @NotNull SectionView losers,
            @NotNull SectionView traded
    ) {
    }

    /**
     * One info icon with material, name and lore already resolved to message text; the three
     * ranked builders always give it at least one lore line.
     */
    record SectionView(
            @NotNull Material icon,
            @NotNull String name,
            @NotNull List<String> lore
    ) {
    }
}
