/*
 * Builds a paged six-row chest menu listing every market item from the pricing service's cached
 * snapshot, optionally narrowed to one category, in an order chosen per player.
 * buildOrderedEntries joins each quote with a movement label, a trend summary and last-cycle
 * volume, all looked up by normalized item key, and then sorts the rows. renderCurrentPage fills
 * the four middle rows and redraws the header and the footer. The page number and item count sit
 * in one-element arrays that the click handlers and the two registry callbacks share, so a refresh
 * keeps the player on their page. The package-private ForTests methods reach the same ordering and
 * lore logic without opening an inventory.
 */
package org.dallenor.dynatrade.gui;

import dev.triumphteam.gui.guis.Gui;
import dev.triumphteam.gui.guis.GuiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.dallenor.dynatrade.analytics.MarketAnalyticsService;
import org.dallenor.dynatrade.analytics.MarketTrendSnapshot;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.i18n.MessageService;
import org.dallenor.dynatrade.pricing.LastCycleSummary;
import org.dallenor.dynatrade.pricing.MarketCategory;
import org.dallenor.dynatrade.pricing.MarketSnapshot;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.trade.PlayerTradeHistoryService;
import org.dallenor.dynatrade.util.ItemKeyUtils;

public final class MarketListGui {

    /**
     * Rows two to five (slots 9 through 44) hold listings, so PAGE_SIZE works out to 44 - 9 + 1 =
     * 36 items per page.
     */
    private static final int CONTENT_START_SLOT = 9;
    private static final int CONTENT_END_SLOT = 44;
    private static final int PAGE_SIZE = CONTENT_END_SLOT - CONTENT_START_SLOT + 1;
    /**
     * A static map shared by every instance and every open menu, so a player's sort choice
     * survives closing and reopening; in this class only clearSortMode and clearSortModesForTests
     * remove entries.
     */
    private static final Map<UUID, SortMode> PLAYER_SORT_MODES = new ConcurrentHashMap<>();
    /**
     * The final tie-breaker in every sort mode, and the whole order in DEFAULT mode; it ignores
     * case, so "stone" and "Stone" compare as equal.
     */
    private static final Comparator<String> ITEM_KEY_ORDER = String.CASE_INSENSITIVE_ORDER;

    private final Plugin plugin;
    private final MessageService messages;
    private final PricingService pricingService;
    private final MarketAnalyticsService marketAnalyticsService;
    private final org.dallenor.dynatrade.trade.MarketTradeService tradeService;
    private final OpenMarketGuiRegistry openGuiRegistry;
    private final MarketNavigationContext navigationContext;
    private final MarketGuiPresenter presenter;
    private final org.dallenor.dynatrade.sound.SoundFeedbackService soundFeedbackService;
    private final PlayerTradeHistoryService historyService;
    /**
     * This may be null; currentTrendSnapshot then substitutes an empty snapshot, and trend-based
     * sort modes fall back to DEFAULT.
     */
    private final org.dallenor.dynatrade.analytics.MarketTrendEngineService trendEngine;
    private final org.dallenor.dynatrade.analytics.ItemHistoryInspector itemHistoryInspector;

    public MarketListGui(final GuiDependencies dependencies, final MarketNavigationContext navigationContext) {
        this.plugin = dependencies.plugin();
        this.messages = dependencies.messages();
        this.pricingService = dependencies.pricingService();
        this.marketAnalyticsService = dependencies.marketAnalyticsService();
        this.tradeService = dependencies.tradeService();
        this.openGuiRegistry = dependencies.openGuiRegistry();
        this.navigationContext = navigationContext;
        this.soundFeedbackService = dependencies.soundFeedbackService();
        this.historyService = dependencies.historyService();
        this.trendEngine = dependencies.trendEngine();
        this.itemHistoryInspector = dependencies.itemHistoryInspector();
        // The presenter formats names, money, icons and labels for every row, header and footer
        // this class draws.
        this.presenter = new MarketGuiPresenter(plugin, messages, pricingService);
    }

    public void open(final Player player) {
        // Always starts on page 1; the private overload clamps the page against the current item
        // count.
        this.open(player, 1);
    }

    /**
     * Dropping the stored mode makes the next open store DEFAULT again through putIfAbsent.
     */
    static void clearSortMode(final UUID playerId) {
        PLAYER_SORT_MODES.remove(playerId);
    }

    static void clearSortModesForTests() {
        PLAYER_SORT_MODES.clear();
    }

    SortMode currentSortModeForTests(final UUID playerId) {
        return selectedSortMode(playerId);
    }

    void setSortModeForTests(final UUID playerId, final SortMode sortMode) {
        PLAYER_SORT_MODES.put(playerId, sortMode);
    }

    void advanceSortModeForTests(final UUID playerId) {
        advanceSortMode(playerId);
    }

    /**
     * The selected mode is what the player picked, and the effective mode is what the sort
     * actually used. The effective mode falls back to DEFAULT when the pick needs trend data and
     * the trend snapshot has no items.
     */
    ListingSnapshotView buildListingSnapshotForTests(final UUID playerId) {
        final SortMode selected = selectedSortMode(playerId);
        final SortMode effective = effectiveSortMode(selected, currentTrendSnapshot());
        final List<String> itemKeys = buildOrderedEntries(playerId).stream().map(Map.Entry::getKey).toList();
        return new ListingSnapshotView(selected, effective, itemKeys);
    }

    /**
     * The key is matched case-insensitively against the filtered, sorted listing; an item outside
     * the current filter yields an empty list.
     */
    List<String> buildItemLoreForTests(final String itemKey, final UUID playerId) {
        for (final Map.Entry<String, ListingEntry> entry : buildOrderedEntries(playerId)) {
            if (entry.getKey().equalsIgnoreCase(itemKey)) {
                return buildItemLore(entry.getValue());
            }
        }
        return List.of();
    }

    /**
     * The steps run in a set order: store a default sort mode, build the frame, render the clamped
     * page, open the menu for the player, and only then register the two refresh callbacks.
     */
    private void open(final Player player, final int requestedPage) {
        if (soundFeedbackService != null) {
            soundFeedbackService.playNavigate(player);
        }
        // putIfAbsent keeps any mode the player chose earlier, so reopening the list does not
        // reset their sort.
        PLAYER_SORT_MODES.putIfAbsent(player.getUniqueId(), SortMode.DEFAULT);
        final Gui gui = Gui.gui()
                .title(GuiTheme.toComponent(this.resolveTitle()))
                .rows(6)
                .create();
        // Stops players from taking or placing items; clicks still reach the handlers attached to
        // action items.
        gui.disableAllInteractions();
        this.fillFrame(gui);

        final List<Map.Entry<String, ListingEntry>> orderedEntries = buildOrderedEntries(player.getUniqueId());
        // One-element arrays let the lambdas below change the page and the count after this method
        // returns. For example, an empty market still gives a clamped page of 1.
        final int[] currentPageRef = {this.clampPage(requestedPage, orderedEntries.size())};
        final int[] currentItemCountRef = {orderedEntries.size()};
        this.renderCurrentPage(gui, player, orderedEntries, currentPageRef, currentItemCountRef);
        gui.open(player);
        // The first callback only redraws the header (the count, the countdown and the sort line).
        // The second rebuilds the whole listing from fresh data while keeping the current page.
        this.openGuiRegistry.track(
                player,
                gui.getInventory(),
                ignored -> {
                    // Skips the redraw once the player has gone offline or is looking at a
                    // different inventory, so a menu that has closed is never updated.
                    if (!player.isOnline() || !player.getOpenInventory().getTopInventory().equals(gui.getInventory())) {
                        return;
                    }
                    this.updateHeader(gui, currentItemCountRef[0], selectedSortMode(player.getUniqueId()));
                    gui.update();
                },
                ignored -> this.refreshCurrentPage(player, gui, currentPageRef, currentItemCountRef)
        );
    }

    /**
     * Re-reads the snapshot and clamps the stored page, because the item count may have shrunk.
     * For example, page 3 of 80 items (3 pages) becomes page 2 once only 60 items remain.
     */
    private void refreshCurrentPage(
            final Player player,
            final Gui gui,
            final int[] currentPageRef,
            final int[] currentItemCountRef
    ) {
        // This is the same guard as the header callback: do nothing unless this menu is still the
        // player's top inventory.
        if (!player.isOnline() || !player.getOpenInventory().getTopInventory().equals(gui.getInventory())) {
            return;
        }
        final List<Map.Entry<String, ListingEntry>> orderedEntries = buildOrderedEntries(player.getUniqueId());
        currentPageRef[0] = this.clampPage(currentPageRef[0], orderedEntries.size());
        this.renderCurrentPage(gui, player, orderedEntries, currentPageRef, currentItemCountRef);
        gui.update();
    }

    private void renderCurrentPage(
            final Gui gui,
            final Player player,
            final List<Map.Entry<String, ListingEntry>> orderedEntries,
            final int[] currentPageRef,
            final int[] currentItemCountRef
    ) {
        final int currentPage = currentPageRef[0];
        // Filling the content area first means that, on a short last page, slots past the final
        // entry do not keep items from the page shown before.
        this.clearContent(gui);
        // Page 2 gives fromIndex 36 and toIndex min(size, 72); with 50 items, entries 36 to 49
        // land in slots 9 to 22 and the rest stay filler.
        final int fromIndex = Math.max(0, (currentPage - 1) * PAGE_SIZE);
        final int toIndex = Math.min(orderedEntries.size(), fromIndex + PAGE_SIZE);
        for (int i = fromIndex; i < toIndex; i++) {
            final int slot = CONTENT_START_SLOT + (i - fromIndex);
            final Map.Entry<String, ListingEntry> entry = orderedEntries.get(i);
            gui.setItem(slot, this.buildListingItem(entry.getKey(), entry.getValue(), player));
        }

        // Records the count so the header-only callback can redraw the summary without rebuilding
        // the entries.
        currentItemCountRef[0] = orderedEntries.size();
        this.updateHeader(gui, orderedEntries.size(), selectedSortMode(player.getUniqueId()));
        this.updateFooter(gui, player, orderedEntries, currentPageRef, currentItemCountRef);
    }

    private void clearContent(final Gui gui) {
        for (int slot = CONTENT_START_SLOT; slot <= CONTENT_END_SLOT; slot++) {
            gui.setItem(slot, GuiTheme.filler());
        }
    }

    /**
     * The header goes in slot 4, which fillFrame leaves empty. A filtered view uses the CATEGORY
     * keys and names the category, and the sort line is added only when the selected mode is not
     * DEFAULT.
     */
    private void updateHeader(final Gui gui, final int items, final SortMode sortMode) {
        final List<String> lore = new ArrayList<>();
        lore.add(this.messages.getRaw(this.resolveHeaderDividerKey()));
        lore.add(this.messages.getRaw(this.resolveHeaderSummaryKey(), "items", Integer.toString(items)));
        lore.add(this.messages.getRaw(this.resolveHeaderCountdownKey(), "time", this.presenter.countdownLabel()));
        lore.add(this.navigationContext.isFiltered()
                ? this.messages.getRaw(MessageKey.GUI_LIST_CATEGORY_HEADER_LORE_3, "category", this.resolveCategoryName())
                : this.messages.getRaw(MessageKey.GUI_LIST_HEADER_LORE_3));
        if (sortMode != SortMode.DEFAULT) {
            lore.add(this.messages.getRaw(this.navigationContext.isFiltered()
                            ? MessageKey.GUI_LIST_CATEGORY_HEADER_LORE_6
                            : MessageKey.GUI_LIST_HEADER_LORE_5,
                    "mode",
                    this.presenter.presentSortMode(sortMode)));
        }

        gui.setItem(4, GuiTheme.infoItem(Material.COMPASS, this.resolveHeaderName(), lore));
    }

    /**
     * Fills the top row except slot 4 and the bottom row except the footer slots 45, 48, 49, 50,
     * 52 and 53, which updateFooter sets on every render; slots 46, 47 and 51 stay filler.
     */
    private void fillFrame(final Gui gui) {
        for (int slot = 0; slot < 9; slot++) {
            if (slot != 4) {
                gui.setItem(slot, GuiTheme.filler());
            }
        }
        for (int slot = 45; slot < 54; slot++) {
            if (slot == 45 || slot == 48 || slot == 49 || slot == 50 || slot == 52 || slot == 53) {
                continue;
            }
            gui.setItem(slot, GuiTheme.filler());
        }
    }

    /**
     * Clicking a row opens the item detail menu; a shift-click picks the ADVANCED view and any
     * other click picks SIMPLE. The dependency bundle is rebuilt for each click.
     */
    private GuiItem buildListingItem(final String itemKey, final ListingEntry entry, final Player player) {
        return GuiTheme.actionItem(
                this.presenter.resolveIcon(itemKey, entry.quote()),
                this.presenter.presentItemName(entry.quote()),
                this.buildItemLore(entry),
                event -> new ItemDetailGui(this.guiDependencies(), this.navigationContext)
                        .open(player, itemKey,
                                event.isShiftClick() ? ItemDetailGui.DetailViewMode.ADVANCED : ItemDetailGui.DetailViewMode.SIMPLE)
        );
    }

    /**
     * The lore runs in this order: category, a fixed line, market price, buy and sell prices,
     * movement label, an optional trend line, up to two description lines and a closing line.
     */
    private List<String> buildItemLore(final ListingEntry entry) {
        final PriceQuote quote = entry.quote();
        final List<String> lore = new ArrayList<>();
        lore.add(this.messages.getRaw(MessageKey.GUI_LIST_ITEM_LORE_1,
                "category",
                this.presenter.presentSecondaryCategoryName(quote.getCategory())));
        lore.add(this.messages.getRaw(MessageKey.GUI_LIST_ITEM_LORE_2));
        // The market price gets a sparkle suffix when the quote reports a premium adjustment.
        lore.add(this.messages.getRaw(MessageKey.GUI_LIST_ITEM_LORE_3,
                "market_price",
                this.presenter.formatMoney(quote.getMarketPrice()) + (quote.isPremiumAdjusted() ? " ✨" : "")));
        lore.add(this.messages.getRaw(MessageKey.GUI_LIST_ITEM_LORE_4,
                "buy_price",
                this.presenter.formatMoney(quote.getBuyPrice()),
                "sell_price",
                this.presenter.formatMoney(quote.getSellPrice())));
        lore.add(this.messages.getRaw(MessageKey.GUI_LIST_ITEM_LORE_5, "delta", entry.deltaLabel()));
        // The trend line appears only when the trend snapshot holds a summary for this item's
        // normalized key.
        if (entry.trend() != null) {
            lore.add(this.resolveTrendLore(entry.trend()));
        }
        lore.addAll(this.descriptionLoreLines(quote.getDescription(), 2));
        lore.add(this.messages.getRaw(MessageKey.GUI_LIST_ITEM_LORE_7));
        return lore;
    }

    /**
     * With insufficient data, the line shows how much coverage was gathered instead of a direction
     * and confidence.
     */
    private String resolveTrendLore(final org.dallenor.dynatrade.analytics.ItemTrendSummary trend) {
        if (trend.trendDirection() == org.dallenor.dynatrade.analytics.TrendDirection.INSUFFICIENT_DATA) {
            return this.messages.getRaw(MessageKey.GUI_LIST_ITEM_TREND_INSUFFICIENT,
                    "coverage", this.presenter.formatPercentWhole(trend.coverageRatio()));
        }
        return this.messages.getRaw(MessageKey.GUI_LIST_ITEM_LORE_6,
                "direction", this.presenter.presentTrendDirection(trend.trendDirection()),
                "confidence", this.presenter.formatPercentWhole(trend.confidence()));
    }

    /**
     * Redrawn on every render. Each button's lambda captures the page and the entry list used for
     * that render, so the captured values always match what is on screen.
     */
    private void updateFooter(
            final Gui gui,
            final Player player,
            final List<Map.Entry<String, ListingEntry>> orderedEntries,
            final int[] currentPageRef,
            final int[] currentItemCountRef
    ) {
        final int currentPage = currentPageRef[0];
        final int totalItems = orderedEntries.size();
        // At least one page even with no items. For example, 37 items give ceil(37 / 36) = 2
        // pages.
        final int totalPages = Math.max(1, (int) Math.ceil(totalItems / (double) PAGE_SIZE));
        gui.setItem(45, GuiTheme.actionItem(
                Material.ARROW,
                this.messages.getRaw(MessageKey.GUI_LIST_BACK_NAME),
                List.of(this.messages.getRaw(MessageKey.GUI_LIST_BACK_LORE_1)),
                () -> this.openBack(player)
        ));

        // Active only after page 1; otherwise it shows an inert gray dye with the same label.
        gui.setItem(48, currentPage > 1
                ? GuiTheme.actionItem(
                Material.SPECTRAL_ARROW,
                this.messages.getRaw(MessageKey.GUI_LIST_PREVIOUS_NAME),
                List.of(this.messages.getRaw(MessageKey.GUI_LIST_PREVIOUS_LORE_1)),
                () -> {
                    if (soundFeedbackService != null) {
                        soundFeedbackService.playNavigate(player);
                    }
                    // Turning pages reuses the entry list from the last build rather than
                    // re-reading the snapshot, so the order and prices stay as they were when it
                    // was built.
                    currentPageRef[0] = currentPage - 1;
                    this.renderCurrentPage(gui, player, orderedEntries, currentPageRef, currentItemCountRef);
                    gui.update();
                }
        )
                : GuiTheme.infoItem(Material.GRAY_DYE, this.messages.getRaw(MessageKey.GUI_LIST_PREVIOUS_NAME),
                List.of(this.messages.getRaw(MessageKey.GUI_LIST_PREVIOUS_LORE_1))));

        gui.setItem(49, GuiTheme.infoItem(
                Material.PAPER,
                this.messages.getRaw(MessageKey.GUI_LIST_PAGE_NAME,
                        "page", Integer.toString(currentPage),
                        "pages", Integer.toString(totalPages)),
                List.of(this.messages.getRaw(MessageKey.GUI_LIST_PAGE_LORE_1))
        ));

        // Active only before the last page; on the last page it shows the inert gray dye.
        gui.setItem(50, currentPage < totalPages
                ? GuiTheme.actionItem(
                Material.ARROW,
                this.messages.getRaw(MessageKey.GUI_LIST_NEXT_NAME),
                List.of(this.messages.getRaw(MessageKey.GUI_LIST_NEXT_LORE_1)),
                () -> {
                    if (soundFeedbackService != null) {
                        soundFeedbackService.playNavigate(player);
                    }
                    currentPageRef[0] = currentPage + 1;
                    this.renderCurrentPage(gui, player, orderedEntries, currentPageRef, currentItemCountRef);
                    gui.update();
                }
        )
                : GuiTheme.infoItem(Material.GRAY_DYE, this.messages.getRaw(MessageKey.GUI_LIST_NEXT_NAME),
                List.of(this.messages.getRaw(MessageKey.GUI_LIST_NEXT_LORE_1))));

        // The button shows the mode the player selected, which can differ from the effective mode
        // used for sorting when trend data is missing.
        final SortMode currentMode = selectedSortMode(player.getUniqueId());
        gui.setItem(52, GuiTheme.actionItem(
                Material.HOPPER,
                this.messages.getRaw(MessageKey.GUI_LIST_SORT_BUTTON_NAME,
                        "mode", this.presenter.presentSortMode(currentMode)),
                List.of(this.messages.getRaw(MessageKey.GUI_LIST_SORT_BUTTON_LORE_1)),
                () -> {
                    if (soundFeedbackService != null) {
                        soundFeedbackService.playNavigate(player);
                    }
                    // Advance the mode first, then rebuild so the new order applies, and clamp the
                    // page because the fresh snapshot may hold fewer items.
                    advanceSortMode(player.getUniqueId());
                    final List<Map.Entry<String, ListingEntry>> refreshed = buildOrderedEntries(player.getUniqueId());
                    currentPageRef[0] = this.clampPage(currentPageRef[0], refreshed.size());
                    this.renderCurrentPage(gui, player, refreshed, currentPageRef, currentItemCountRef);
                    gui.update();
                }
        ));

        gui.setItem(53, GuiTheme.actionItem(
                Material.BARRIER,
                this.messages.getRaw(MessageKey.GUI_LIST_CLOSE_NAME),
                List.of(this.messages.getRaw(MessageKey.GUI_LIST_CLOSE_LORE_1)),
                () -> {
                    // The close sound plays before the inventory closes.
                    if (soundFeedbackService != null) {
                        soundFeedbackService.playClose(player);
                    }
                    player.closeInventory();
                }
        ));
    }

    /**
     * Collapses runs of whitespace to single spaces, wraps the text at 34 characters and keeps at
     * most maxLines lines. It prefixes each line with the same formatting code and wraps the whole
     * block in one pair of quotes. A null or blank description becomes a quoted dash.
     */
    private List<String> descriptionLoreLines(final String description, final int maxLines) {
        final String normalized = description == null ? "" : description.trim().replaceAll("\\s+", " ");
        if (normalized.isEmpty()) {
            return List.of("&8&o\"-\"");
        }

        final List<String> wrapped = this.wrapText(normalized, 34);
        // For example, three wrapped lines with maxLines 2 keep the first two and append "..." to
        // the second.
        final boolean truncated = wrapped.size() > maxLines;
        final List<String> visibleLines = truncated
                ? new ArrayList<>(wrapped.subList(0, maxLines))
                : new ArrayList<>(wrapped);
        if (truncated) {
            final int lastIndex = visibleLines.size() - 1;
            visibleLines.set(lastIndex, visibleLines.get(lastIndex) + "...");
        }

        final List<String> lines = new ArrayList<>();
        for (int i = 0; i < visibleLines.size(); i++) {
            // The opening quote goes only on the first line and the closing quote only on the
            // last; a single line gets both.
            final boolean first = i == 0;
            final boolean last = i == visibleLines.size() - 1;
            lines.add("&8&o" + (first ? "\"" : "") + visibleLines.get(i) + (last ? "\"" : ""));
        }
        return lines;
    }

    /**
     * Greedy wrapping: each word joins the current line if the line plus a space plus the word
     * fits maxWidth. A word longer than maxWidth still gets a line to itself and is never split.
     */
    private List<String> wrapText(final String text, final int maxWidth) {
        final List<String> lines = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        // The caller has already collapsed the whitespace, so splitting on one space yields no
        // empty words here.
        for (final String word : text.split(" ")) {
            if (current.isEmpty()) {
                current.append(word);
                continue;
            }
            // For example, with width 5, "aaa bbb" needs 3 + 1 + 3 = 7 characters, so "bbb" starts
            // a new line.
            if (current.length() + 1 + word.length() <= maxWidth) {
                current.append(' ').append(word);
                continue;
            }
            lines.add(current.toString());
            current.setLength(0);
            current.append(word);
        }
        if (!current.isEmpty()) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * An unfiltered view uses the general title; a filtered view puts the category name into the
     * category title.
     */
    private String resolveTitle() {
        if (!this.navigationContext.isFiltered()) {
            return this.messages.getRaw(MessageKey.GUI_LIST_TITLE);
        }
        return this.messages.getRaw(MessageKey.GUI_LIST_CATEGORY_TITLE, "category", this.resolveCategoryName());
    }

    private String resolveHeaderName() {
        if (!this.navigationContext.isFiltered()) {
            return this.messages.getRaw(MessageKey.GUI_LIST_HEADER_NAME);
        }
        return this.messages.getRaw(MessageKey.GUI_LIST_CATEGORY_HEADER_NAME, "category", this.resolveCategoryName());
    }

    /**
     * These three helpers pick the same header line from the general set or the category set,
     * depending on whether a filter is active.
     */
    private MessageKey resolveHeaderDividerKey() {
        return this.navigationContext.isFiltered()
                ? MessageKey.GUI_LIST_CATEGORY_HEADER_LORE_1
                : MessageKey.GUI_LIST_HEADER_LORE_1;
    }

    private MessageKey resolveHeaderSummaryKey() {
        return this.navigationContext.isFiltered()
                ? MessageKey.GUI_LIST_CATEGORY_HEADER_LORE_2
                : MessageKey.GUI_LIST_HEADER_LORE_2;
    }

    private MessageKey resolveHeaderCountdownKey() {
        return this.navigationContext.isFiltered()
                ? MessageKey.GUI_LIST_CATEGORY_HEADER_LORE_4
                : MessageKey.GUI_LIST_HEADER_LORE_4;
    }

    /**
     * Rows keep the raw item key for display, delta lookup and the click target. Trend and volume
     * are matched by normalized key, so differences in key spelling between sources still line up.
     * The result is an unmodifiable list.
     */
    private List<Map.Entry<String, ListingEntry>> buildOrderedEntries(final UUID playerId) {
        final MarketSnapshot snapshot = this.pricingService.getCachedSnapshot();
        final MarketTrendSnapshot trendSnapshot = this.currentTrendSnapshot();
        final SortMode selectedMode = selectedSortMode(playerId);
        final SortMode effectiveMode = effectiveSortMode(selectedMode, trendSnapshot);
        final Map<String, org.dallenor.dynatrade.analytics.ItemTrendSummary> trendByItem = indexTrendByItem(trendSnapshot);
        final Map<String, Long> volumeByItem = indexVolumeByItem();
        final List<Map.Entry<String, ListingEntry>> entries = new ArrayList<>();
        final MarketCategory filter = this.navigationContext.getFilter();
        for (final MarketSnapshot.Entry snapshotEntry : snapshot.entries()) {
            final String itemKey = snapshotEntry.itemKey();
            final PriceQuote quote = snapshotEntry.quote();
            // A null filter means every category is listed.
            if (filter != null && quote.getCategory() != filter) {
                continue;
            }
            final String normalizedKey = ItemKeyUtils.normalizeItemKey(itemKey);
            entries.add(Map.entry(itemKey, new ListingEntry(
                    quote,
                    this.resolveDeltaLabel(itemKey),
                    trendByItem.get(normalizedKey),
                    volumeByItem.getOrDefault(normalizedKey, 0L)
            )));
        }
        entries.sort(comparatorFor(effectiveMode));
        return List.copyOf(entries);
    }

    /**
     * In every mode the item key ends ties. A .reversed() call placed straight after the first key
     * flips only that key, not the tie-breakers added after it.
     */
    private Comparator<Map.Entry<String, ListingEntry>> comparatorFor(final SortMode sortMode) {
        final Comparator<Map.Entry<String, ListingEntry>> itemKeyFallback = Comparator.comparing(Map.Entry::getKey, ITEM_KEY_ORDER);
        return switch (sortMode) {
            case DEFAULT -> itemKeyFallback;
            // TREND orders BULLISH, then LATERAL, BEARISH, INSUFFICIENT_DATA and missing trends
            // last. Ties go to higher momentum, then to more samples.
            case TREND -> Comparator.<Map.Entry<String, ListingEntry>>comparingInt(entry -> trendRank(entry.getValue().trend()))
                    .thenComparing((left, right) -> Double.compare(momentumScore(right.getValue().trend()), momentumScore(left.getValue().trend())))
                    .thenComparing((left, right) -> Integer.compare(samplesObserved(right.getValue().trend()), samplesObserved(left.getValue().trend())))
                    .thenComparing(itemKeyFallback);
            // VOLUME puts the largest last-cycle volume first.
            case VOLUME -> Comparator.<Map.Entry<String, ListingEntry>>comparingLong(entry -> entry.getValue().volume())
                    .reversed()
                    .thenComparing(itemKeyFallback);
            // APPRECIATION puts the highest averageDelta first. Missing or insufficient trends
            // score negative infinity, so they fall to the end.
            case APPRECIATION -> Comparator.<Map.Entry<String, ListingEntry>>comparingDouble(entry -> appreciationScore(entry.getValue().trend()))
                    .reversed()
                    .thenComparing((left, right) -> Integer.compare(samplesObserved(right.getValue().trend()), samplesObserved(left.getValue().trend())))
                    .thenComparing(itemKeyFallback);
            // DEPRECIATION sorts ascending, so the most negative averageDelta comes first. Missing
            // or insufficient trends score positive infinity and fall to the end.
            case DEPRECIATION -> Comparator.<Map.Entry<String, ListingEntry>>comparingDouble(entry -> depreciationScore(entry.getValue().trend()))
                    .thenComparing((left, right) -> Integer.compare(samplesObserved(right.getValue().trend()), samplesObserved(left.getValue().trend())))
                    .thenComparing(itemKeyFallback);
            // ACTIVITY puts the highest coverage ratio first, with missing trends last.
            case ACTIVITY -> Comparator.<Map.Entry<String, ListingEntry>>comparingDouble(entry -> coverageRatio(entry.getValue().trend()))
                    .reversed()
                    .thenComparing((left, right) -> Integer.compare(samplesObserved(right.getValue().trend()), samplesObserved(left.getValue().trend())))
                    .thenComparing(itemKeyFallback);
        };
    }

    /**
     * A missing summary ranks 4, after every known direction.
     */
    private static int trendRank(final org.dallenor.dynatrade.analytics.ItemTrendSummary trend) {
        if (trend == null) {
            return 4;
        }
        return switch (trend.trendDirection()) {
            case BULLISH -> 0;
            case LATERAL -> 1;
            case BEARISH -> 2;
            case INSUFFICIENT_DATA -> 3;
        };
    }

    /**
     * Negative infinity makes a missing trend lose the descending momentum comparison to any real
     * score.
     */
    private static double momentumScore(final org.dallenor.dynatrade.analytics.ItemTrendSummary trend) {
        return trend == null ? Double.NEGATIVE_INFINITY : trend.momentumScore();
    }

    private static double appreciationScore(final org.dallenor.dynatrade.analytics.ItemTrendSummary trend) {
        if (trend == null || trend.trendDirection() == org.dallenor.dynatrade.analytics.TrendDirection.INSUFFICIENT_DATA) {
            return Double.NEGATIVE_INFINITY;
        }
        return trend.averageDelta();
    }

    private static double depreciationScore(final org.dallenor.dynatrade.analytics.ItemTrendSummary trend) {
        if (trend == null || trend.trendDirection() == org.dallenor.dynatrade.analytics.TrendDirection.INSUFFICIENT_DATA) {
            return Double.POSITIVE_INFINITY;
        }
        return trend.averageDelta();
    }

    private static double coverageRatio(final org.dallenor.dynatrade.analytics.ItemTrendSummary trend) {
        return trend == null ? Double.NEGATIVE_INFINITY : trend.coverageRatio();
    }

    /**
     * -1 places a missing trend below an item with zero samples when sorted descending.
     */
    private static int samplesObserved(final org.dallenor.dynatrade.analytics.ItemTrendSummary trend) {
        return trend == null ? -1 : trend.samplesObserved();
    }

    /**
     * An empty snapshot stands in when no trend engine was supplied, so callers never need to
     * check for null.
     */
    private org.dallenor.dynatrade.analytics.MarketTrendSnapshot currentTrendSnapshot() {
        return this.trendEngine == null
                ? org.dallenor.dynatrade.analytics.MarketTrendSnapshot.empty()
                : this.trendEngine.snapshot();
    }

    /**
     * Keys are normalized so that lookups from buildOrderedEntries match. If two summaries
     * normalize to the same key, the later one replaces the earlier.
     */
    private Map<String, org.dallenor.dynatrade.analytics.ItemTrendSummary> indexTrendByItem(
            final org.dallenor.dynatrade.analytics.MarketTrendSnapshot trendSnapshot
    ) {
        if (trendSnapshot.items().isEmpty()) {
            return Map.of();
        }
        final Map<String, org.dallenor.dynatrade.analytics.ItemTrendSummary> trendByItem = new LinkedHashMap<>();
        for (final org.dallenor.dynatrade.analytics.ItemTrendSummary item : trendSnapshot.items()) {
            trendByItem.put(ItemKeyUtils.normalizeItemKey(item.itemKey()), item);
        }
        return Map.copyOf(trendByItem);
    }

    /**
     * Totals come from the pricing service's last cycle. A null or empty summary gives an empty
     * map, which leaves every item's volume at 0.
     */
    private Map<String, Long> indexVolumeByItem() {
        final LastCycleSummary summary = this.pricingService.lastCycleSummary();
        if (summary == null || summary.isEmpty()) {
            return Map.of();
        }
        final Map<String, Long> volumes = new LinkedHashMap<>();
        for (final Map.Entry<String, LastCycleSummary.ItemCycleView> entry : summary.itemsByKey().entrySet()) {
            volumes.put(ItemKeyUtils.normalizeItemKey(entry.getKey()), entry.getValue().totalVolume());
        }
        return Map.copyOf(volumes);
    }

    private SortMode selectedSortMode(final UUID playerId) {
        return PLAYER_SORT_MODES.getOrDefault(playerId, SortMode.DEFAULT);
    }

    private void advanceSortMode(final UUID playerId) {
        // A player with no stored mode is treated as DEFAULT and moved to DEFAULT.next() in one
        // atomic compute.
        PLAYER_SORT_MODES.compute(playerId, (ignored, current) -> (current == null ? SortMode.DEFAULT : current).next());
    }

    /**
     * Modes that need trend data fall back to DEFAULT when the trend snapshot has no items, so the
     * list never sorts on scores that are all missing.
     */
    private SortMode effectiveSortMode(
            final SortMode requestedMode,
            final org.dallenor.dynatrade.analytics.MarketTrendSnapshot trendSnapshot
    ) {
        if (requestedMode.requiresTrendData() && trendSnapshot.items().isEmpty()) {
            return SortMode.DEFAULT;
        }
        return requestedMode;
    }

    /**
     * The result stays between 1 and the page count. For example, page 5 with 40 items gives
     * ceil(40 / 36) = 2 pages, so page 2; page 0 becomes 1.
     */
    private int clampPage(final int requestedPage, final int totalItems) {
        final int totalPages = Math.max(1, (int) Math.ceil(totalItems / (double) PAGE_SIZE));
        return Math.max(1, Math.min(requestedPage, totalPages));
    }

    private String resolveDeltaLabel(final String itemKey) {
        return this.presenter.presentMovement(itemKey);
    }

    /**
     * HUB and CATEGORY_SELECTOR each open their menu; any other back screen leaves this menu as it
     * is.
     */
    private void openBack(final Player player) {
        switch (this.navigationContext.getBackScreen()) {
            case HUB -> new MarketHubGui(this.guiDependencies()).open(player);
            case CATEGORY_SELECTOR -> new MarketCategoryGui(this.guiDependencies()).open(player);
            default -> {
            }
        }
    }

    private String resolveCategoryName() {
        final MarketCategory filter = this.navigationContext.getFilter();
        return filter == null ? "" : this.presenter.presentCategoryName(filter);
    }

    /**
     * Rebuilds the shared dependency bundle from this instance's fields; the navigation context is
     * passed separately where a menu needs it.
     */
    private GuiDependencies guiDependencies() {
        return new GuiDependencies(
                this.plugin,
                this.messages,
                this.pricingService,
                this.marketAnalyticsService,
                this.tradeService,
                this.openGuiRegistry,
                this.soundFeedbackService,
                this.historyService,
                this.trendEngine,
                this.itemHistoryInspector
        );
    }

    /**
     * One row of the listing. The trend is null when no summary matched the item, and the volume
     * is 0 when the last cycle had no data for it.
     */
    private record ListingEntry(
            PriceQuote quote,
            String deltaLabel,
            org.dallenor.dynatrade.analytics.ItemTrendSummary trend,
            long volume
    ) {
    }

    /**
     * Lets tests check both the chosen and the applied sort mode together with the resulting key
     * order.
     */
    record ListingSnapshotView(
            SortMode selectedMode,
            SortMode effectiveMode,
            List<String> itemKeys
    ) {
    }
}
