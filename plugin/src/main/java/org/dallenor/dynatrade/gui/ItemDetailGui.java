/*
 * Builds and runs a four-row chest menu for one market item: a header icon at slot 4 whose lore
 * shows prices, spreads, trend, volume and short history strips, three buy and three sell buttons,
 * and back and close buttons. Opening fetches a quote, draws every slot from it, and registers two
 * callbacks with the open-GUI registry. The first callback redraws only the header from fresh
 * analytics, and the second re-reads the quote and redraws the header and buttons. The current
 * quote and view mode live in one-element arrays that every callback of that menu shares, so a
 * redraw from any path sees the latest values. Trade clicks re-check the price before submitting.
 */
package org.dallenor.dynatrade.gui;

import dev.triumphteam.gui.guis.Gui;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.analytics.ItemHistoryInspector;
import org.dallenor.dynatrade.analytics.ItemTrendSummary;
import org.dallenor.dynatrade.analytics.MarketAnalyticsService;
import org.dallenor.dynatrade.analytics.MarketTrendEngineService;
import org.dallenor.dynatrade.analytics.MarketTrendSnapshot;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.pricing.LastCycleSummary;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;
import org.dallenor.dynatrade.trade.MarketTradeService;
import org.dallenor.dynatrade.trade.PlayerTradeHistoryService;

/**
 * Apart from the trade cooldown, per-menu state lives in local holders captured by each menu's
 * callbacks rather than in fields, so one instance can serve several open menus.
 */
public final class ItemDetailGui {

    /**
     * Controls how much the header lore shows: SIMPLE gives only trend direction and confidence,
     * while ADVANCED adds spreads, premium, delta, full trend, volume, visual strips and the
     * wrapped description. A shift-click on the header flips between the two.
     */
    enum DetailViewMode {
        SIMPLE,
        ADVANCED
    }

    /**
     * Quantities for the three buttons on each side, in slot order: index 0 goes to slots 19 and
     * 23, index 1 to slots 20 and 24, and index 2 to slots 21 and 25.
     */
    private static final int[] TRADE_QUANTITIES = {1, 16, 64};
    /**
     * Upper bound on how many recent history cycles feed the visual strips, even when the trend
     * window is larger.
     */
    private static final int MAX_VISUALIZATION_WINDOW = 12;
    /**
     * Fewest entries with a non-null delta percent that a window must hold before any visual strip
     * is drawn.
     */
    private static final int MIN_VISUALIZATION_SAMPLES = 3;
    /**
     * Tolerance for treating two prices, or two momentum values, as equal when deciding whether a
     * quote went stale; differences of at most one millionth are ignored.
     */
    private static final double PRICE_EPSILON = 1.0E-6;
    /**
     * Momentum scores this close to zero count as no momentum in compactMomentumStrength.
     */
    private static final double MOMENTUM_EPSILON = 1.0E-12;

    private final Plugin plugin;
    private final MessageService messages;
    private final PricingService pricingService;
    private final MarketAnalyticsService marketAnalyticsService;
    /**
     * May be null, in which case the six trade slots show disabled placeholders and no trade can
     * be submitted.
     */
    private final MarketTradeService tradeService;
    /**
     * Created in the constructor, so each instance of this class has its own cooldown.
     */
    private final GuiTradeCooldown cooldown;
    private final OpenMarketGuiRegistry openGuiRegistry;
    private final MarketNavigationContext navigationContext;
    /**
     * Formats money, names, icons, trend text and visualisation strips; it is also built locally
     * in the constructor.
     */
    private final MarketGuiPresenter presenter;
    /**
     * Checked for null before every use, so the menu works without sound.
     */
    private final SoundFeedbackService soundFeedbackService;
    private final PlayerTradeHistoryService historyService;
    /**
     * May be null; resolveInsightData then uses an empty snapshot, and no trend lines appear.
     */
    private final MarketTrendEngineService trendEngine;
    /**
     * May be null; history then resolves to an empty list, and no visual strips are drawn.
     */
    private final ItemHistoryInspector itemHistoryInspector;

    /**
     * Copies the shared services out of the dependency bundle. The code tolerates null for
     * soundFeedbackService, tradeService, trendEngine and itemHistoryInspector, but it uses
     * pricingService, messages and openGuiRegistry without checks.
     */
    public ItemDetailGui(
        @NotNull GuiDependencies deps,
        @NotNull MarketNavigationContext navigationContext
    ) {
        this.plugin = deps.plugin();
        this.messages = deps.messages();
        this.pricingService = deps.pricingService();
        this.marketAnalyticsService = deps.marketAnalyticsService();
        this.tradeService = deps.tradeService();
        this.openGuiRegistry = deps.openGuiRegistry();
        this.navigationContext = navigationContext;
        this.soundFeedbackService = deps.soundFeedbackService();
        this.historyService = deps.historyService();
        this.trendEngine = deps.trendEngine();
        this.itemHistoryInspector = deps.itemHistoryInspector();
        this.cooldown = new GuiTradeCooldown(messages, soundFeedbackService);
        this.presenter = new MarketGuiPresenter(plugin, messages, pricingService);
    }

    /**
     * Opens in SIMPLE mode.
     */
    public void open(@NotNull Player player, @NotNull String itemKey) {
        open(player, itemKey, DetailViewMode.SIMPLE);
    }

    /**
     * Resolves the quote first; for an unknown item this sends a chat message, plays the error
     * sound and creates no menu. Otherwise the filler goes down before the dynamic slots so they
     * overwrite it. The back and close buttons are placed once because no redraw touches slots 30
     * and 32.
     */
    public void open(@NotNull Player player, @NotNull String itemKey, @NotNull DetailViewMode viewMode) {
        if (soundFeedbackService != null) {
            soundFeedbackService.playItemSelect(player);
        }
        var initialQuote = pricingService.getQuote(itemKey).orElse(null);
        if (initialQuote == null) {
            player.sendMessage(messages.get(MessageKey.PRICE_UNKNOWN_ITEM, "item", itemKey));
            if (soundFeedbackService != null) {
                soundFeedbackService.playError(player);
            }
            return;
        }
        // Single-element holders so the click and refresh callbacks can swap the current quote and view mode
        var quoteRef = new PriceQuote[] {initialQuote};
        var viewModeRef = new DetailViewMode[] {viewMode};

        var gui = Gui.gui()
            .title(GuiTheme.toComponent(messages.getRaw(MessageKey.GUI_DETAIL_TITLE)))
            .rows(4)
            .create();
        // Blocks taking or placing items, so the only effects come from the click actions attached
        // below.
        gui.disableAllInteractions();
        gui.getFiller().fill(GuiTheme.filler());

        // Draws the header and the six trade slots from the initial quote and view mode.
        renderDynamicState(gui, player, itemKey, quoteRef, viewModeRef);

        // Back builds a fresh market list menu with the same navigation context and opens it for
        // the player.
        gui.setItem(30, GuiTheme.actionItem(Material.ARROW, messages.getRaw(MessageKey.GUI_DETAIL_BACK_NAME), List.of(
            messages.getRaw(MessageKey.GUI_DETAIL_BACK_LORE_1)
        ), () -> openSourceListing(player)));
        gui.setItem(32, GuiTheme.actionItem(Material.BARRIER, messages.getRaw(MessageKey.GUI_DETAIL_CLOSE_NAME), List.of(
            messages.getRaw(MessageKey.GUI_DETAIL_CLOSE_LORE_1)
        ), () -> {
            if (soundFeedbackService != null) {
                soundFeedbackService.playClose(player);
            }
            player.closeInventory();
        }));

        gui.open(player);
        // Registers two callbacks for this inventory. The first redraws only the header with fresh
        // trend, volume and history while keeping the held quote; the second goes through
        // refreshLiveQuote. The first returns at once if the player is offline or the top
        // inventory is no longer this menu, so a closed or replaced menu is not redrawn.
        openGuiRegistry.track(player, gui.getInventory(), ignored -> {
            if (!player.isOnline() || !player.getOpenInventory().getTopInventory().equals(gui.getInventory())) {
                return;
            }
            var data = resolveInsightData(itemKey);
            updateHeader(gui, player, itemKey, quoteRef, data.trend(), data.cycleVolume(), data.history(), viewModeRef);
            gui.update();
        }, ignored -> refreshLiveQuote(player, gui, itemKey, quoteRef, viewModeRef));
    }

    /**
     * Redraws every slot that depends on the quote: the header, then either six placeholders or
     * the six buy and sell buttons. Each setItem replaces both the slot's item and its click
     * action, so button totals and handlers reflect quoteRef[0] as it stands at this call. Callers
     * running after the menu is open follow this with gui.update() to push the change.
     */
    private void renderDynamicState(
        @NotNull Gui gui,
        @NotNull Player player,
        @NotNull String itemKey,
        @NotNull PriceQuote[] quoteRef,
        @NotNull DetailViewMode[] viewModeRef
    ) {
        var data = resolveInsightData(itemKey);
        updateHeader(gui, player, itemKey, quoteRef, data.trend(), data.cycleVolume(), data.history(), viewModeRef);

        if (tradeService == null) {
            // The same placeholder fills buy slots 19 to 21 and sell slots 23 to 25. Returning
            // early means setTradeButton, which dereferences tradeService, is never reached when
            // it is null.
            for (int slot : new int[] {19, 20, 21, 23, 24, 25}) {
                gui.setItem(slot, GuiTheme.infoItem(Material.GRAY_DYE, messages.getRaw(MessageKey.GUI_DETAIL_UNAVAILABLE_NAME), List.of(
                    messages.getRaw(MessageKey.GUI_DETAIL_UNAVAILABLE_LORE_1)
                )));
            }
            return;
        }

        setTradeButton(gui, player, itemKey, quoteRef, viewModeRef, 19, true, TRADE_QUANTITIES[0]);
        setTradeButton(gui, player, itemKey, quoteRef, viewModeRef, 20, true, TRADE_QUANTITIES[1]);
        setTradeButton(gui, player, itemKey, quoteRef, viewModeRef, 21, true, TRADE_QUANTITIES[2]);
        setTradeButton(gui, player, itemKey, quoteRef, viewModeRef, 23, false, TRADE_QUANTITIES[0]);
        setTradeButton(gui, player, itemKey, quoteRef, viewModeRef, 24, false, TRADE_QUANTITIES[1]);
        setTradeButton(gui, player, itemKey, quoteRef, viewModeRef, 25, false, TRADE_QUANTITIES[2]);
    }

    /**
     * Replaces the held quote with the current one and redraws the header and buttons. If the item
     * no longer has a quote, the menu is closed first, then the unknown-item message and error
     * sound follow.
     */
    private void refreshLiveQuote(
        @NotNull Player player,
        @NotNull Gui gui,
        @NotNull String itemKey,
        @NotNull PriceQuote[] quoteRef,
        @NotNull DetailViewMode[] viewModeRef
    ) {
        // Same guard as the header callback: nothing happens for an offline player or one viewing
        // another top inventory.
        if (!player.isOnline() || !player.getOpenInventory().getTopInventory().equals(gui.getInventory())) {
            return;
        }
        var quote = pricingService.getQuote(itemKey).orElse(null);
        if (quote == null) {
            player.closeInventory();
            player.sendMessage(messages.get(MessageKey.PRICE_UNKNOWN_ITEM, "item", itemKey));
            if (soundFeedbackService != null) {
                soundFeedbackService.playError(player);
            }
            return;
        }
        // Written before the redraw because renderDynamicState and every button read the quote
        // from the holder, not from a parameter.
        quoteRef[0] = quote;
        renderDynamicState(gui, player, itemKey, quoteRef, viewModeRef);
        gui.update();
    }

    /**
     * Rebuilds the header icon at slot 4 from quoteRef[0] and the given insight data. Its click
     * action ignores plain clicks. A shift-click flips the shared view mode, fetches fresh insight
     * data and calls this method again. That installs a new header whose action closes over the
     * same holders, so repeated shift-clicks keep toggling. Only the header changes; trade buttons
     * keep their totals.
     */
    private void updateHeader(
        @NotNull Gui gui,
        @NotNull Player player,
        @NotNull String itemKey,
        @NotNull PriceQuote[] quoteRef,
        @Nullable ItemTrendSummary trend,
        long cycleVolume,
        @NotNull List<ItemHistoryInspector.CycleSnapshot> history,
        @NotNull DetailViewMode[] viewModeRef
    ) {
        var quote = quoteRef[0];
        var lore = buildHeaderLore(itemKey, quote, trend, cycleVolume, history, viewModeRef[0]);
        gui.setItem(4, GuiTheme.actionItem(
            presenter.resolveIcon(itemKey, quote),
            presenter.presentItemName(quote),
            lore,
            event -> {
                if (!event.isShiftClick()) {
                    return;
                }
                viewModeRef[0] = viewModeRef[0] == DetailViewMode.SIMPLE
                    ? DetailViewMode.ADVANCED
                    : DetailViewMode.SIMPLE;
                var refreshed = resolveInsightData(itemKey);
                updateHeader(gui, player, itemKey, quoteRef, refreshed.trend(), refreshed.cycleVolume(), refreshed.history(), viewModeRef);
                gui.update();
            }
        ));
    }

    /**
     * Test hook that builds ADVANCED lore from trend, volume and history supplied by the caller,
     * without consulting the engines.
     */
    @NotNull
    List<String> buildHeaderLoreForTests(
        @NotNull String itemKey,
        @NotNull PriceQuote quote,
        @Nullable ItemTrendSummary trend,
        long cycleVolume,
        @NotNull List<ItemHistoryInspector.CycleSnapshot> history
    ) {
        return buildHeaderLore(itemKey, quote, trend, cycleVolume, history, DetailViewMode.ADVANCED);
    }

    /**
     * Test hook that builds ADVANCED lore using the live trend engine, last-cycle summary and
     * history inspector for the item.
     */
    @NotNull
    List<String> buildRuntimeHeaderLoreForTests(
        @NotNull String itemKey,
        @NotNull PriceQuote quote
    ) {
        var data = resolveInsightData(itemKey);
        return buildHeaderLore(itemKey, quote, data.trend(), data.cycleVolume(), data.history(), DetailViewMode.ADVANCED);
    }

    /**
     * Test hook that works like the runtime one above, but in SIMPLE mode.
     */
    @NotNull
    List<String> buildSimpleRuntimeHeaderLoreForTests(
        @NotNull String itemKey,
        @NotNull PriceQuote quote
    ) {
        var data = resolveInsightData(itemKey);
        return buildHeaderLore(itemKey, quote, data.trend(), data.cycleVolume(), data.history(), DetailViewMode.SIMPLE);
    }

    /**
     * Assembles lore in a fixed order: category, a fixed second line, market price, and buy and
     * sell price. Next comes either the advanced block or the simple trend lines, then the
     * countdown and a hint. In ADVANCED mode the quoted description comes last. Example: SIMPLE
     * lore for an item whose trend is INSUFFICIENT_DATA holds four price lines, one trend line,
     * the countdown and the hint, seven lines in all.
     */
    @NotNull
    private List<String> buildHeaderLore(
        @NotNull String itemKey,
        @NotNull PriceQuote quote,
        @Nullable ItemTrendSummary trend,
        long cycleVolume,
        @NotNull List<ItemHistoryInspector.CycleSnapshot> history,
        @NotNull DetailViewMode viewMode
    ) {
        var lore = new ArrayList<String>();
        lore.add(messages.getRaw(MessageKey.GUI_DETAIL_ITEM_LORE_1, "category", presenter.presentSecondaryCategoryName(quote.getCategory())));
        lore.add(messages.getRaw(MessageKey.GUI_DETAIL_ITEM_LORE_2));
        lore.add(messages.getRaw(
            MessageKey.GUI_DETAIL_ITEM_LORE_3,
            "market_price", presenter.formatMoney(quote.getMarketPrice())
        ));
        lore.add(messages.getRaw(
            MessageKey.GUI_DETAIL_ITEM_LORE_4,
            "buy_price", presenter.formatMoney(quote.getBuyPrice()),
            "sell_price", presenter.formatMoney(quote.getSellPrice())
        ));
        if (viewMode == DetailViewMode.ADVANCED) {
            lore.add(messages.getRaw(
                MessageKey.GUI_DETAIL_ITEM_LORE_5,
                "buy_spread", presenter.presentSpreadTransition(quote.getBaseBuySpread(), quote.getEffectiveBuySpread()),
                "sell_spread", presenter.presentSpreadTransition(quote.getBaseSellSpread(), quote.getEffectiveSellSpread())
            ));
            // The premium line appears only for premium-adjusted quotes.
            if (quote.isPremiumAdjusted()) {
                lore.add(messages.getRaw(
                    MessageKey.GUI_DETAIL_ITEM_LORE_6,
                    "reason", presenter.presentPremiumReason(quote),
                    "signal", presenter.presentMomentumSignal(quote)
                ));
            }
            // A momentum result marked as fallback adds a warm-up notice; a null momentum result
            // adds nothing.
            if (quote.getMomentumResult() != null && quote.getMomentumResult().fallback()) {
                lore.add(messages.getRaw(MessageKey.GUI_DETAIL_ITEM_WARMUP));
            }
            lore.add(messages.getRaw(MessageKey.GUI_DETAIL_DELTA_LINE, "delta", presenter.presentMovement(itemKey)));
            addTrendLore(lore, trend, cycleVolume);
            addVisualizationLore(lore, trend, history);
        } else {
            addSimpleTrendLore(lore, trend);
        }
        lore.add(messages.getRaw(MessageKey.GUI_DETAIL_ITEM_LORE_8, "time", presenter.countdownLabel()));
        // The hint names the mode a shift-click switches to, so ADVANCED shows the simple hint and
        // SIMPLE shows the advanced one.
        lore.add(messages.getRaw(viewMode == DetailViewMode.ADVANCED
            ? MessageKey.GUI_DETAIL_SIMPLE_HINT
            : MessageKey.GUI_DETAIL_ADVANCED_HINT));
        if (viewMode == DetailViewMode.ADVANCED) {
            lore.addAll(descriptionLoreLines(quote.getDescription()));
        }
        return lore;
    }

    /**
     * Places one buy or sell button whose name shows the quantity and whose lore shows the total
     * for that quantity at the held quote's price. For example, a buy price of 2.5 with quantity
     * 16 gives 40.0, formatted with two decimals in the JVM default locale. The click re-reads the
     * quote instead of relying on the drawn total.
     */
    private void setTradeButton(
        @NotNull Gui gui,
        @NotNull Player player,
        @NotNull String itemKey,
        @NotNull PriceQuote[] quoteRef,
        @NotNull DetailViewMode[] viewModeRef,
        int slot,
        boolean buy,
        int quantity
    ) {
        var quote = quoteRef[0];
        var total = buy ? quote.getBuyPrice() * quantity : quote.getSellPrice() * quantity;
        var nameKey = buy ? MessageKey.GUI_DETAIL_BUY_NAME : MessageKey.GUI_DETAIL_SELL_NAME;
        var lore1 = buy ? MessageKey.GUI_DETAIL_BUY_LORE_1 : MessageKey.GUI_DETAIL_SELL_LORE_1;
        var lore2 = buy ? MessageKey.GUI_DETAIL_BUY_LORE_2 : MessageKey.GUI_DETAIL_SELL_LORE_2;
        var material = buy ? Material.LIME_DYE : Material.RED_DYE;
        gui.setItem(slot, GuiTheme.actionItem(material, messages.getRaw(nameKey, "quantity", String.valueOf(quantity)), List.of(
            messages.getRaw(lore1, "total", String.format("%.2f", total)),
            messages.getRaw(lore2)
        ), () -> {
            // The cooldown gate runs first, so a blocked click neither fetches a quote nor
            // redraws.
            if (!cooldown.tryAcquire(player)) {
                return;
            }
            var latestQuote = pricingService.getQuote(itemKey).orElse(null);
            // An item that lost its quote closes the menu and is reported as unknown, just as in
            // refreshLiveQuote.
            if (latestQuote == null) {
                player.closeInventory();
                player.sendMessage(messages.get(MessageKey.PRICE_UNKNOWN_ITEM, "item", itemKey));
                if (soundFeedbackService != null) {
                    soundFeedbackService.playError(player);
                }
                return;
            }
            // Prices moved since the buttons were drawn: redraw instead of trading at an outdated total
            if (isPriceStale(quoteRef[0], latestQuote)) {
                // The click that detects the change only redraws; the player must click again to
                // trade at the newly shown total.
                quoteRef[0] = latestQuote;
                renderDynamicState(gui, player, itemKey, quoteRef, viewModeRef);
                gui.update();
                return;
            }
            // Only the item key and quantity are passed on; no price leaves this menu.
            if (buy) {
                tradeService.submitBuy(player, itemKey, quantity);
            } else {
                tradeService.submitSell(player, itemKey, quantity);
            }
        }));
    }

    /**
     * Returns true when the market, buy or sell price differs by more than PRICE_EPSILON, when the
     * premium flag differs, or when both quotes carry momentum whose values differ by more than
     * PRICE_EPSILON. Example: a buy price of 10.0 against 10.000002 differs by 2.0E-6 and counts
     * as stale, while 10.0000005 does not. Momentum changing between present and null does not
     * count.
     */
    private boolean isPriceStale(@NotNull PriceQuote currentQuote, @NotNull PriceQuote latestQuote) {
        return Math.abs(currentQuote.getMarketPrice() - latestQuote.getMarketPrice()) > PRICE_EPSILON
            || Math.abs(currentQuote.getBuyPrice() - latestQuote.getBuyPrice()) > PRICE_EPSILON
            || Math.abs(currentQuote.getSellPrice() - latestQuote.getSellPrice()) > PRICE_EPSILON
            || currentQuote.isPremiumAdjusted() != latestQuote.isPremiumAdjusted()
            || (
            currentQuote.getMomentumResult() != null
                && latestQuote.getMomentumResult() != null
                && Math.abs(currentQuote.getMomentumResult().value() - latestQuote.getMomentumResult().value()) > PRICE_EPSILON
        );
    }

    /**
     * Builds a new list menu from the same services and navigation context and opens it for the
     * player.
     */
    private void openSourceListing(@NotNull Player player) {
        new MarketListGui(guiDependencies(), navigationContext)
            .open(player);
    }

    /**
     * Adds no trend lines without a trend summary. INSUFFICIENT_DATA shows only the direction
     * placeholder and coverage; any other direction shows direction, confidence, an optional
     * momentum line, consistency and coverage. Volume is added separately and only when positive,
     * so an item missing from the last cycle and one with zero volume both show no volume line.
     */
    private void addTrendLore(
        @NotNull List<String> lore,
        @Nullable ItemTrendSummary trend,
        long cycleVolume
    ) {
        if (trend != null) {
            if (trend.trendDirection() == org.dallenor.dynatrade.analytics.TrendDirection.INSUFFICIENT_DATA) {
                lore.add(messages.getRaw(
                    MessageKey.GUI_DETAIL_TREND_LINE,
                    "direction", messages.getRaw(MessageKey.GUI_DETAIL_TREND_INSUFFICIENT)
                ));
                lore.add(messages.getRaw(
                    MessageKey.GUI_DETAIL_COVERAGE_LINE,
                    "coverage", presenter.presentCoverage(trend.samplesObserved(), trend.windowSize(), trend.coverageRatio())
                ));
            } else {
                lore.add(messages.getRaw(
                    MessageKey.GUI_DETAIL_TREND_LINE,
                    "direction", presenter.presentTrendDirection(trend.trendDirection())
                ));
                lore.add(messages.getRaw(
                    MessageKey.GUI_DETAIL_CONFIDENCE_LINE,
                    "confidence", presenter.formatPercentWhole(trend.confidence())
                ));
                var momentumStrength = compactMomentumStrength(trend);
                if (momentumStrength != null) {
                    lore.add(messages.getRaw(
                        MessageKey.GUI_DETAIL_MOMENTUM_STRENGTH_LINE,
                        "value", momentumStrength
                    ));
                }
                lore.add(messages.getRaw(
                    MessageKey.GUI_DETAIL_CONSISTENCY_LINE,
                    "consistency", presenter.presentConsistency(trend.cycleConsistency())
                ));
                lore.add(messages.getRaw(
                    MessageKey.GUI_DETAIL_COVERAGE_LINE,
                    "coverage", presenter.presentCoverage(trend.samplesObserved(), trend.windowSize(), trend.coverageRatio())
                ));
            }
        }
        if (cycleVolume > 0L) {
            lore.add(messages.getRaw(
                MessageKey.GUI_DETAIL_VOLUME_LINE,
                "volume", presenter.presentVolume(cycleVolume)
            ));
        }
    }

    /**
     * SIMPLE counterpart of addTrendLore: the direction is always shown, confidence only when the
     * direction is known, and nothing when trend is null.
     */
    private void addSimpleTrendLore(
        @NotNull List<String> lore,
        @Nullable ItemTrendSummary trend
    ) {
        if (trend == null) {
            return;
        }
        lore.add(messages.getRaw(
            MessageKey.GUI_DETAIL_TREND_LINE,
            "direction", trend.trendDirection() == org.dallenor.dynatrade.analytics.TrendDirection.INSUFFICIENT_DATA
                ? messages.getRaw(MessageKey.GUI_DETAIL_TREND_INSUFFICIENT)
                : presenter.presentTrendDirection(trend.trendDirection())
        ));
        if (trend.trendDirection() != org.dallenor.dynatrade.analytics.TrendDirection.INSUFFICIENT_DATA) {
            lore.add(messages.getRaw(
                MessageKey.GUI_DETAIL_CONFIDENCE_LINE,
                "confidence", presenter.formatPercentWhole(trend.confidence())
            ));
        }
    }

    /**
     * Draws the directional sequence and the cycle strip from the same trimmed window, plus a
     * volume bar when the presenter returns one. An empty history returns before the window is
     * built. Example: a twelve-entry window with only two non-null delta percents is below
     * MIN_VISUALIZATION_SAMPLES and adds nothing.
     */
    private void addVisualizationLore(
        @NotNull List<String> lore,
        @Nullable ItemTrendSummary trend,
        @NotNull List<ItemHistoryInspector.CycleSnapshot> history
    ) {
        if (history.isEmpty()) {
            return;
        }
        var window = visualizationWindow(history, trend);
        var deltaSamples = window.stream().filter(entry -> entry.deltaPercent() != null).count();
        if (deltaSamples < MIN_VISUALIZATION_SAMPLES) {
            return;
        }
        lore.add(messages.getRaw(
            MessageKey.GUI_DETAIL_VIS_DIRECTIONAL,
            "sequence", presenter.presentDirectionalSequence(window)
        ));
        lore.add(messages.getRaw(
            MessageKey.GUI_DETAIL_VIS_CYCLE_STRIP,
            "strip", presenter.presentCycleStrip(window)
        ));
        var volumeBar = presenter.presentVolumeBar(window);
        if (volumeBar != null) {
            lore.add(messages.getRaw(
                MessageKey.GUI_DETAIL_VIS_VOLUME,
                "strip", volumeBar
            ));
        }
    }

    /**
     * Returns null when momentum is within MOMENTUM_EPSILON of zero and neither strength is
     * positive; the caller then omits the line. Otherwise it returns the momentum, the strength
     * pair, or both joined by a bar. Example: momentum 0.0 with bullish 0.4 and bearish 0.0 yields
     * only the strength pair.
     */
    @Nullable
    private String compactMomentumStrength(@NotNull ItemTrendSummary trend) {
        var hasMomentum = Math.abs(trend.momentumScore()) > MOMENTUM_EPSILON;
        var hasStrength = trend.bullishStrength() > 0.0d || trend.bearishStrength() > 0.0d;
        if (!hasMomentum && !hasStrength) {
            return null;
        }
        if (hasMomentum && hasStrength) {
            return presenter.presentMomentum(trend.momentumScore())
                + " | "
                + presenter.presentStrengthPair(trend.bullishStrength(), trend.bearishStrength());
        }
        if (hasMomentum) {
            return presenter.presentMomentum(trend.momentumScore());
        }
        return presenter.presentStrengthPair(trend.bullishStrength(), trend.bearishStrength());
    }

    /**
     * Gathers, afresh on every call, the three pieces of analytics the header needs. These are the
     * item's trend from the current snapshot, or an empty snapshot when there is no trend engine,
     * its last-cycle volume and its cycle history.
     */
    @NotNull
    private InsightData resolveInsightData(@NotNull String itemKey) {
        var trendSnapshot = trendEngine == null ? MarketTrendSnapshot.empty() : trendEngine.snapshot();
        var trend = resolveTrend(itemKey, trendSnapshot);
        var cycleVolume = resolveCycleVolume(itemKey, pricingService.lastCycleSummary());
        var history = resolveHistory(itemKey);
        return new InsightData(trend, cycleVolume, history);
    }

    /**
     * Scans linearly and ignores case; the first match wins, and null means the item is not in the
     * snapshot.
     */
    @Nullable
    private ItemTrendSummary resolveTrend(
        @NotNull String itemKey,
        @NotNull MarketTrendSnapshot trendSnapshot
    ) {
        for (var item : trendSnapshot.items()) {
            if (item.itemKey().equalsIgnoreCase(itemKey)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Missing items yield 0, which addTrendLore treats the same as zero volume.
     */
    private long resolveCycleVolume(@NotNull String itemKey, @NotNull LastCycleSummary cycleSummary) {
        return cycleSummary.findItem(itemKey)
            .map(LastCycleSummary.ItemCycleView::totalVolume)
            .orElse(0L);
    }

    /**
     * Returns an empty list when no inspector is available.
     */
    @NotNull
    private List<ItemHistoryInspector.CycleSnapshot> resolveHistory(@NotNull String itemKey) {
        if (itemHistoryInspector == null) {
            return List.of();
        }
        return itemHistoryInspector.historyForItem(itemKey);
    }

    /**
     * Keeps only the last targetWindow entries of history. With no trend the window is 12;
     * otherwise the trend's window size is clamped to the range 1 to 12. Example: a window size of
     * 20 with 30 history entries keeps indices 18 to 29, and a window size of 0 becomes 1. The
     * result is the input list itself or a subList view of it, not a copy.
     */
    @NotNull
    private List<ItemHistoryInspector.CycleSnapshot> visualizationWindow(
        @NotNull List<ItemHistoryInspector.CycleSnapshot> history,
        @Nullable ItemTrendSummary trend
    ) {
        var targetWindow = trend == null
            ? MAX_VISUALIZATION_WINDOW
            : Math.min(MAX_VISUALIZATION_WINDOW, Math.max(1, trend.windowSize()));
        if (history.size() <= targetWindow) {
            return history;
        }
        return history.subList(history.size() - targetWindow, history.size());
    }

    /**
     * Collapses runs of whitespace to single spaces, wraps at 34 characters and encloses the text
     * in quotation marks. The opening quote goes on the first line and the closing one on the
     * last, so a one-line description carries both. A null, empty or all-whitespace description
     * instead gives a single line with a quoted dash.
     */
    @NotNull
    private List<String> descriptionLoreLines(@NotNull String description) {
        var normalized = description == null ? "" : description.trim().replaceAll("\\s+", " ");
        if (normalized.isEmpty()) {
            return List.of("&8&o\"-\"");
        }
        var lines = new ArrayList<String>();
        var wrapped = wrapText(normalized, 34);
        for (int i = 0; i < wrapped.size(); i++) {
            var first = i == 0;
            var last = i == wrapped.size() - 1;
            lines.add("&8&o" + (first ? "\"" : "") + wrapped.get(i) + (last ? "\"" : ""));
        }
        return lines;
    }

    /**
     * Greedy word wrap: a word joins the current line if the line plus one space plus the word
     * fits within maxWidth; otherwise the line is flushed. A word longer than maxWidth is never
     * split and sits alone on its line. Example with width 34: a 30-character line plus a 4-letter
     * word needs 35, so the word starts a new line.
     */
    @NotNull
    private List<String> wrapText(@NotNull String text, int maxWidth) {
        var lines = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        for (String word : text.split(" ")) {
            if (current.isEmpty()) {
                current.append(word);
                continue;
            }
            if (current.length() + 1 + word.length() <= maxWidth) {
                current.append(' ').append(word);
            } else {
                lines.add(current.toString());
                current.setLength(0);
                current.append(word);
            }
        }
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * Rebuilds the dependency bundle from the fields for the list menu; the navigation context is
     * passed separately.
     */
    @NotNull
    private GuiDependencies guiDependencies() {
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
     * Trend, last-cycle volume and history for one item, fetched together in a single
     * resolveInsightData call for each header redraw.
     */
    private record InsightData(
        @Nullable ItemTrendSummary trend,
        long cycleVolume,
        @NotNull List<ItemHistoryInspector.CycleSnapshot> history
    ) {
    }
}
