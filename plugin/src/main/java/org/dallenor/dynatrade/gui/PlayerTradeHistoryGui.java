/*
 * Builds and refreshes a read-only five-row chest menu that lists a player's most recent trades,
 * each showing its item, direction, quantity, prices, UTC time and pricing generation. open
 * creates the menu, renders it, shows it and registers two refresh callbacks with the open-menu
 * registry. render asks buildRenderModel for a model, then writes the header, content and
 * navigation slots. buildRenderModel reuses the cached model while the player, the history version
 * and the pricing generation all stay the same. The cache fields are instance state shared by
 * every render of this object, including renders started by the callbacks.
 */
package org.dallenor.dynatrade.gui;

import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.analytics.ItemHistoryInspector;
import org.dallenor.dynatrade.analytics.MarketAnalyticsService;
import org.dallenor.dynatrade.analytics.MarketTrendEngineService;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.market.TransactionType;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.sound.SoundFeedbackService;
import org.dallenor.dynatrade.trade.MarketTradeService;
import org.dallenor.dynatrade.trade.PlayerTradeHistoryService;

/**
 * Read-only inventory GUI showing the player-facing trade history.
 *
 * <p>The render model is cached per player and rebuilt only when the
 * player's history version or the pricing generation changes.</p>
 *
 * <p>Layout:</p>
 * <ul>
 *   <li>Row 0: header with entry count (slot 4)</li>
 *   <li>Rows 1-3: content slots 9-35 (up to 20 visible entries, empty-state at slot 22)</li>
 *   <li>Row 4: navigation – back (slot 39), close (slot 41)</li>
 * </ul>
 *
 * <p>Translation keys: {@code GUI_STATEMENT_TITLE}, {@code GUI_STATEMENT_*}.</p>
 */
public final class PlayerTradeHistoryGui {

    /**
     * Content spans slots 9 through 35 inclusive, which is 27 slots across rows 1-3 of the
     * nine-wide grid; render never writes an entry past CONTENT_END_SLOT, so entries cannot spill
     * into the navigation row.
     */
    private static final int CONTENT_START_SLOT = 9;
    private static final int CONTENT_END_SLOT = 35;
    /**
     * Limit passed to latestForPlayer; twenty is below the 27 content slots, so the slot bound in
     * render never drops an entry at this value, and entries fill slots 9 through 28.
     */
    private static final int MAX_HISTORY_ITEMS = 20;

    /**
     * Display data for one content slot, held as plain values; toGuiItem turns it into a
     * clickable-free GuiTheme info item.
     */
    record HistoryEntryView(
            @NotNull Material icon,
            @NotNull String itemName,
            @NotNull List<String> lore
    ) {
    }

    /**
     * Result of buildRenderModel: either emptyStateItem is set, count is 0 and entryItems is
     * empty, or emptyStateItem is null and entryItems holds one view per history entry with count
     * equal to its size; render checks emptyStateItem first.
     */
    record HistoryRenderModel(
            int count,
            @Nullable HistoryEntryView emptyStateItem,
            @NotNull List<HistoryEntryView> entryItems
    ) {
    }

    /**
     * Name and lore for the header slot; the icon is given separately when it is converted.
     */
    record HeaderView(
            @NotNull String name,
            @NotNull List<String> lore
    ) {
    }

    /**
     * Minute-precision pattern; formatTimestamp always passes it a UTC time, and Locale.ROOT keeps
     * the output independent of the server's default locale.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMATTER = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withLocale(Locale.ROOT);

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
     * Single cache slot for buildRenderModel: rendering for a different player replaces it. A null
     * cachedModel forces the first call to build, whatever the -1 starting values.
     */
    private UUID lastPlayerId;
    private long lastVersion = -1L;
    private long lastPricingGeneration = -1L;
    private HistoryRenderModel cachedModel;

    /**
     * Accepts a single dependency bundle.
     *
     * @param dependencies all required runtime services
     */
    public PlayerTradeHistoryGui(@NotNull GuiDependencies dependencies) {
        this.plugin                 = dependencies.plugin();
        this.messages               = dependencies.messages();
        this.pricingService         = dependencies.pricingService();
        this.marketAnalyticsService = dependencies.marketAnalyticsService();
        this.tradeService           = dependencies.tradeService();
        this.openGuiRegistry        = dependencies.openGuiRegistry();
        this.soundFeedbackService   = dependencies.soundFeedbackService();
        this.historyService         = dependencies.historyService();
        this.trendEngine            = dependencies.trendEngine();
        this.itemHistoryInspector   = dependencies.itemHistoryInspector();
        // The presenter is created here, not taken from the bundle; it supplies icons, item names,
        // money formatting and the generation label, and it is not passed on by guiDependencies.
        this.presenter              = new MarketGuiPresenter(plugin, messages, pricingService);
    }

    /** Opens this GUI for the supplied player. */
    public void open(@NotNull Player player) {
        // Without a history service the call returns silently: no sound, no menu.
        if (historyService == null) {
            return;
        }
        // The sound service is optional; when it is null, opening is silent.
        if (soundFeedbackService != null) {
            soundFeedbackService.playNavigate(player);
        }

        Gui gui = Gui.gui()
                .title(GuiTheme.toComponent(messages.getRaw(MessageKey.GUI_STATEMENT_TITLE)))
                .rows(5)
                .create();
        // Blocks taking or moving items; the menu exists only to display.
        gui.disableAllInteractions();
        // Filling first leaves every slot that render does not set showing the theme filler.
        gui.getFiller().fill(GuiTheme.filler());

        // Rendering before open means the first frame the player sees already holds the history.
        render(gui, player);
        gui.open(player);
        // Both callbacks are identical: they redraw only while the player is online and this exact
        // inventory is still their top inventory, so a closed or replaced menu is not redrawn.
        openGuiRegistry.track(
                player,
                gui.getInventory(),
                ignored -> {
                    if (player.isOnline() && player.getOpenInventory().getTopInventory().equals(gui.getInventory())) {
                        render(gui, player);
                        gui.update();
                    }
                },
                ignored -> {
                    if (player.isOnline() && player.getOpenInventory().getTopInventory().equals(gui.getInventory())) {
                        render(gui, player);
                        gui.update();
                    }
                }
        );
    }

    // -----------------------------------------------------------------------
    // Internal rendering
    // -----------------------------------------------------------------------

    private void render(@NotNull Gui gui, @NotNull Player player) {
        // May be the cached model from an earlier render when nothing relevant changed.
        HistoryRenderModel model = buildRenderModel(player);

        // Slot 4: header with entry count
        updateHeader(gui, model.count());

        // Content slots 9-35: one GuiItem per entry
        clearContent(gui);
        // Slot 22 is row 2, column 4 (2 × 9 + 4), the centre of the content area.
        if (model.emptyStateItem() != null) {
            gui.setItem(22, toGuiItem(model.emptyStateItem()));
        } else {
            // Bounded by both the entry count and the last content slot; with the current limit of
            // 20, entries occupy slots 9 through 28.
            for (int index = 0; index < model.entryItems().size() && CONTENT_START_SLOT + index <= CONTENT_END_SLOT; index++) {
                gui.setItem(CONTENT_START_SLOT + index, toGuiItem(model.entryItems().get(index)));
            }
        }

        // Navigation row (row 4, slots 36-44): back at 39, close at 41
        gui.setItem(39, GuiTheme.actionItem(Material.ARROW,
                messages.getRaw(MessageKey.GUI_STATEMENT_BACK_NAME),
                List.of(messages.getRaw(MessageKey.GUI_STATEMENT_BACK_LORE_1)),
                () -> new MarketHubGui(guiDependencies()).open(player)));

        // Close plays the close sound when the service exists, then closes the inventory. The back
        // item above opens a new hub menu built from a freshly assembled dependency bundle.
        gui.setItem(41, GuiTheme.actionItem(Material.BARRIER,
                messages.getRaw(MessageKey.GUI_STATEMENT_CLOSE_NAME),
                List.of(messages.getRaw(MessageKey.GUI_STATEMENT_CLOSE_LORE_1)),
                () -> {
                    if (soundFeedbackService != null) {
                        soundFeedbackService.playClose(player);
                    }
                    player.closeInventory();
                }));
    }

    /**
     * The cache hit needs all three keys to match and a non-null cachedModel. Example: player A at
     * history version 5 and generation 3 builds a model; a re-render with the same values returns
     * that same object; a new trade that bumps the version to 6, or a render for player B,
     * rebuilds it.
     */
    HistoryRenderModel buildRenderModel(@NotNull Player player) {
        UUID playerId = player.getUniqueId();
        // Both keys are read before the history is fetched and are stored with the model built
        // from it.
        long currentVersion = historyService.playerHistoryVersion(playerId);
        long currentGeneration = pricingService.getCachedSnapshot().generation();
        if (playerId.equals(lastPlayerId)
                && currentVersion == lastVersion
                && currentGeneration == lastPricingGeneration
                && cachedModel != null) {
            return cachedModel;
        }

        List<PlayerTradeHistoryService.PlayerTradeHistoryEntry> history =
                historyService.latestForPlayer(playerId, MAX_HISTORY_ITEMS);
        // The empty branch also records the keys, so repeated renders of an empty history reuse
        // one model.
        if (history.isEmpty()) {
            lastPlayerId = playerId;
            lastVersion = currentVersion;
            lastPricingGeneration = currentGeneration;
            cachedModel = new HistoryRenderModel(
                    0,
                    buildEmptyStateItem(),
                    List.of()
            );
            return cachedModel;
        }

        List<HistoryEntryView> entryItems = new ArrayList<>(history.size());
        for (PlayerTradeHistoryService.PlayerTradeHistoryEntry entry : history) {
            entryItems.add(buildHistoryItem(entry));
        }

        lastPlayerId = playerId;
        lastVersion = currentVersion;
        lastPricingGeneration = currentGeneration;
        // List.copyOf gives an unmodifiable list, so the cached model cannot be altered by callers
        // that hold it.
        cachedModel = new HistoryRenderModel(history.size(), null, List.copyOf(entryItems));
        return cachedModel;
    }

    private void updateHeader(@NotNull Gui gui, int count) {
        // The header is rebuilt on every render; it is not part of the cached model.
        gui.setItem(4, toGuiItem(buildHeaderView(count), Material.WRITABLE_BOOK));
    }

    /**
     * The second lore line fills the count placeholder, and the third fills generation from the
     * presenter's current cycle label.
     */
    HeaderView buildHeaderView(int count) {
        return new HeaderView(
                messages.getRaw(MessageKey.GUI_STATEMENT_HEADER_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_STATEMENT_HEADER_LORE_1),
                        messages.getRaw(MessageKey.GUI_STATEMENT_HEADER_LORE_2, "count", Integer.toString(count)),
                        messages.getRaw(
                                MessageKey.GUI_STATEMENT_HEADER_LORE_3,
                                "generation",
                                presenter.cycleGenerationLabel()
                        )
                )
        );
    }

    /**
     * Resets all 27 content slots to filler, so entries from an earlier, longer render do not
     * remain when the list shrinks or becomes empty on this reused menu.
     */
    private void clearContent(@NotNull Gui gui) {
        for (int slot = CONTENT_START_SLOT; slot <= CONTENT_END_SLOT; slot++) {
            gui.setItem(slot, GuiTheme.filler());
        }
    }

    /**
     * Test hook; it builds a new view on each call, just as the empty branch does.
     */
    HistoryEntryView buildEmptyStateItemForTests() {
        return buildEmptyStateItem();
    }

    private HistoryEntryView buildEmptyStateItem() {
        return new HistoryEntryView(
                Material.WRITABLE_BOOK,
                messages.getRaw(MessageKey.GUI_STATEMENT_EMPTY_NAME),
                List.of(
                        messages.getRaw(MessageKey.GUI_STATEMENT_EMPTY_LORE_1),
                        messages.getRaw(MessageKey.GUI_STATEMENT_EMPTY_LORE_2)
                )
        );
    }

    @NotNull
    private HistoryEntryView buildHistoryItem(
            @NotNull PlayerTradeHistoryService.PlayerTradeHistoryEntry entry
    ) {
        // With no current quote, the icon falls back to paper and the name to the prettified key
        // behind legacy formatting codes; otherwise the presenter chooses both from the quote.
        PriceQuote quote = pricingService.getQuote(entry.itemKey()).orElse(null);
        Material icon = quote == null ? Material.PAPER : presenter.resolveIcon(entry.itemKey(), quote);
        String itemName = quote == null ? "&6&l" + prettifyItemKey(entry.itemKey()) : presenter.presentItemName(quote);

        // Five lore lines: direction and quantity, quoted unit price, actual total, time, and the
        // generation recorded on the entry; unit price and total are shown as stored, with no
        // arithmetic between them here.
        return new HistoryEntryView(
                icon,
                itemName,
                List.of(
                        messages.getRaw(
                                MessageKey.GUI_STATEMENT_ENTRY_LORE_1,
                                "type",
                                transactionLabel(entry),
                                "quantity",
                                Integer.toString(entry.quantity())
                        ),
                        messages.getRaw(
                                MessageKey.GUI_STATEMENT_ENTRY_LORE_2,
                                "unit_price",
                                presenter.formatMoney(entry.quotedUnitPrice())
                        ),
                        messages.getRaw(
                                MessageKey.GUI_STATEMENT_ENTRY_LORE_3,
                                "total",
                                presenter.formatMoney(entry.actualTotalValue())
                        ),
                        messages.getRaw(
                                MessageKey.GUI_STATEMENT_ENTRY_LORE_4,
                                "time",
                                formatTimestamp(entry.occurredAtEpochMillis())
                        ),
                        messages.getRaw(
                                MessageKey.GUI_STATEMENT_ENTRY_LORE_5,
                                "generation",
                                Long.toString(entry.generation())
                        )
                )
        );
    }

    @NotNull
    private GuiItem toGuiItem(@NotNull HistoryEntryView view) {
        return GuiTheme.infoItem(view.icon(), view.itemName(), view.lore());
    }

    @NotNull
    private GuiItem toGuiItem(@NotNull HeaderView view, @NotNull Material icon) {
        return GuiTheme.infoItem(icon, view.name(), view.lore());
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    @NotNull
    private String transactionLabel(@NotNull PlayerTradeHistoryService.PlayerTradeHistoryEntry entry) {
        // Any direction other than BUY gets the sell label.
        return entry.direction() == TransactionType.BUY
                ? messages.getRaw(MessageKey.GUI_STATEMENT_TYPE_BUY)
                : messages.getRaw(MessageKey.GUI_STATEMENT_TYPE_SELL);
    }

    @NotNull
    private String formatTimestamp(long occurredAtEpochMillis) {
        // Epoch milliseconds are shown in UTC; for example, 0 becomes "1970-01-01 00:00".
        return TIMESTAMP_FORMATTER.format(
                Instant.ofEpochMilli(occurredAtEpochMillis).atZone(ZoneOffset.UTC)
        );
    }

    @NotNull
    private String prettifyItemKey(@NotNull String itemKey) {
        // An empty key yields a fixed placeholder instead of an empty name.
        if (itemKey.isEmpty()) {
            return "&7<unknown>";
        }
        // Example: "DIAMOND_SWORD" becomes "diamond sword", then "Diamond Sword"; runs of
        // separators produce empty words, which are skipped, so "A__B" becomes "A B".
        String normalized = itemKey.toLowerCase(Locale.ROOT).replace('_', ' ');
        String[] words = normalized.split(" ");
        StringBuilder formatted = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                if (!formatted.isEmpty()) {
                    formatted.append(' ');
                }
                formatted.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return formatted.toString();
    }

    /**
     * Reconstructs a dependency bundle for navigation within this GUI.
     */
    @NotNull
    private GuiDependencies guiDependencies() {
        // Rebuilds the bundle from the fields set in the constructor, so the hub menu gets the
        // same services this menu used.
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
