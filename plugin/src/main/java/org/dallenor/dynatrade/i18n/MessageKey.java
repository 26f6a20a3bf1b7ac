package org.dallenor.dynatrade.i18n;

import org.jetbrains.annotations.NotNull;

/**
 * Keys of the player-facing texts in {@code languages/messages_<language>.yml}, resolved by
 * MessageService.
 *
 * <p>Each constant holds its dotted YAML path: the constant name in lower case, with the first word
 * (for menu texts {@code gui.<screen>}) as the section and the remaining words joined with '-'. For
 * example {@code BUY_INSUFFICIENT_FUNDS} is {@code buy.insufficient-funds} and
 * {@code GUI_HUB_EXPLORE_LORE_1} is {@code gui.hub.explore-lore-1}. Category names are the exception:
 * they live under {@code categories}, the translation keys MarketCategory carries. Every leaf sits
 * one level below its section, so no path is both a text and a section.
 *
 * <p>The trailing comments name the placeholders the callers pass, e.g. {@code {item}}.
 */
public enum MessageKey {

    // General chat messages.
    ECONOMY_UNAVAILABLE("economy.unavailable"),
    /**
     * Paths are plain string literals and are not derived from the constant names. Renaming a
     * constant keeps its path, while changing a path needs the same change in every language file.
     */
    PLAYERS_ONLY("players.only"),

    // Category names, embedded in other texts; the paths match MarketCategory's translation keys.
    CATEGORY_AGRICULTURE("categories.agriculture"),
    /**
     * Within each group the constants are kept in alphabetical order, so declaration order and
     * ordinals change whenever a key is inserted.
     */
    CATEGORY_ALCHEMY("categories.alchemy"),
    CATEGORY_BUILDING("categories.building"),
    CATEGORY_MAGIC("categories.magic"),
    CATEGORY_MINING("categories.mining"),
    CATEGORY_MISCELLANEOUS("categories.miscellaneous"),

    // /price.
    PRICE_BUY_VALUE("price.buy-value"), // {price}
    /**
     * The names in braces must match the language texts exactly. PRICE_HEADER, for example, gets
     * both {item} and {category}.
     */
    PRICE_HEADER("price.header"), // {item}, {category}
    PRICE_MARKET_VALUE("price.market-value"), // {price}
    PRICE_PREMIUM_ACTIVE("price.premium-active"), // {reason}, {direction}, {momentum}
    PRICE_PREMIUM_REASON_MOMENTUM("price.premium-reason-momentum"),
    PRICE_SELL_VALUE("price.sell-value"), // {price}
    PRICE_SPREAD_VALUE("price.spread-value"), // {buy_base}, {buy_effective}, {sell_base}, {sell_effective}
    PRICE_UNKNOWN_HINT("price.unknown-hint"),
    PRICE_UNKNOWN_ITEM("price.unknown-item"), // {item}
    PRICE_USAGE("price.usage"),
    PRICE_USAGE_EXAMPLE("price.usage-example"),

    // /buy and the buy flow.
    BUY_INSUFFICIENT_FUNDS("buy.insufficient-funds"), // {needed}, {balance}
    BUY_INVALID_QUANTITY("buy.invalid-quantity"), // {input}
    BUY_NON_TRADEABLE("buy.non-tradeable"), // {item}
    BUY_PROCESSING("buy.processing"),
    BUY_QUANTITY_RANGE("buy.quantity-range"), // {max}
    BUY_SUCCESS("buy.success"), // {quantity}, {item}, {price}
    BUY_TRANSACTION_FAILED("buy.transaction-failed"),
    BUY_UNKNOWN_HINT("buy.unknown-hint"),
    BUY_UNKNOWN_ITEM("buy.unknown-item"), // {item}
    BUY_USAGE("buy.usage"),

    // /sell and the sell flow.
    SELL_INVALID_QUANTITY("sell.invalid-quantity"), // {input}
    SELL_NON_TRADEABLE("sell.non-tradeable"), // {item}
    SELL_NOT_ENOUGH_ITEMS("sell.not-enough-items"), // {available}, {item}, {quantity}
    SELL_PROCESSING("sell.processing"),
    SELL_QUANTITY_RANGE("sell.quantity-range"), // {max}
    SELL_SUCCESS("sell.success"), // {quantity}, {item}, {price}
    SELL_TRANSACTION_FAILED("sell.transaction-failed"),
    SELL_UNKNOWN_HINT("sell.unknown-hint"),
    SELL_UNKNOWN_ITEM("sell.unknown-item"), // {item}
    SELL_USAGE("sell.usage"),

    // Messages shared by buys and sells.
    TRADE_ADMISSION_GLOBAL_FULL("trade.admission-global-full"),
    TRADE_ADMISSION_PLAYER_FULL("trade.admission-player-full"),
    TRADE_ALREADY_PROCESSING("trade.already-processing"),
    TRADE_ITEM_NOT_SUPPORTED("trade.item-not-supported"),

    // Item deliveries that wait for inventory space.
    PENDING_DELIVERY_DELIVERED("pending.delivery-delivered"), // {quantity}, {item}
    /**
     * The full-inventory text gets {quantity} but no {item}, unlike the other two pending-delivery
     * texts.
     */
    PENDING_DELIVERY_INVENTORY_FULL("pending.delivery-inventory-full"), // {quantity}
    PENDING_DELIVERY_QUEUED("pending.delivery-queued"), // {quantity}, {item}

    // Menu: hub.
    GUI_HUB_CATEGORIES_LORE_1("gui.hub.categories-lore-1"),
    GUI_HUB_CATEGORIES_LORE_2("gui.hub.categories-lore-2"),
    GUI_HUB_CATEGORIES_LORE_3("gui.hub.categories-lore-3"),
    GUI_HUB_CATEGORIES_NAME("gui.hub.categories-name"),
    GUI_HUB_CLOSE_LORE_1("gui.hub.close-lore-1"),
    GUI_HUB_CLOSE_NAME("gui.hub.close-name"),
    GUI_HUB_EXPLORE_LORE_1("gui.hub.explore-lore-1"),
    GUI_HUB_EXPLORE_LORE_2("gui.hub.explore-lore-2"),
    GUI_HUB_EXPLORE_LORE_3("gui.hub.explore-lore-3"),
    GUI_HUB_EXPLORE_NAME("gui.hub.explore-name"),
    GUI_HUB_HEADER_LORE_1("gui.hub.header-lore-1"),
    GUI_HUB_HEADER_LORE_2("gui.hub.header-lore-2"), // {time}
    GUI_HUB_HEADER_LORE_3("gui.hub.header-lore-3"),
    GUI_HUB_HEADER_NAME("gui.hub.header-name"),
    GUI_HUB_INSIGHTS_LORE_1("gui.hub.insights-lore-1"),
    GUI_HUB_INSIGHTS_LORE_2("gui.hub.insights-lore-2"),
    GUI_HUB_INSIGHTS_LORE_3("gui.hub.insights-lore-3"),
    GUI_HUB_INSIGHTS_NAME("gui.hub.insights-name"),
    GUI_HUB_STATEMENT_LORE_1("gui.hub.statement-lore-1"),
    GUI_HUB_STATEMENT_LORE_2("gui.hub.statement-lore-2"),
    GUI_HUB_STATEMENT_LORE_3("gui.hub.statement-lore-3"),
    GUI_HUB_STATEMENT_NAME("gui.hub.statement-name"),
    GUI_HUB_TITLE("gui.hub.title"),

    // Menu: category selector.
    GUI_CATEGORY_BACK_LORE_1("gui.category.back-lore-1"),
    GUI_CATEGORY_BACK_NAME("gui.category.back-name"),
    GUI_CATEGORY_CLOSE_LORE_1("gui.category.close-lore-1"),
    GUI_CATEGORY_CLOSE_NAME("gui.category.close-name"),
    GUI_CATEGORY_HEADER_LORE_1("gui.category.header-lore-1"),
    GUI_CATEGORY_HEADER_LORE_2("gui.category.header-lore-2"), // {categories}, {time}
    GUI_CATEGORY_HEADER_LORE_3("gui.category.header-lore-3"),
    GUI_CATEGORY_HEADER_NAME("gui.category.header-name"),
    GUI_CATEGORY_ITEM_LORE_1("gui.category.item-lore-1"), // {items}
    GUI_CATEGORY_ITEM_LORE_2("gui.category.item-lore-2"),
    GUI_CATEGORY_TITLE("gui.category.title"),

    // Menu: item list.
    GUI_LIST_BACK_LORE_1("gui.list.back-lore-1"),
    GUI_LIST_BACK_NAME("gui.list.back-name"),
    GUI_LIST_CATEGORY_HEADER_LORE_1("gui.list.category-header-lore-1"),
    GUI_LIST_CATEGORY_HEADER_LORE_2("gui.list.category-header-lore-2"), // {items}
    GUI_LIST_CATEGORY_HEADER_LORE_3("gui.list.category-header-lore-3"), // {category}
    GUI_LIST_CATEGORY_HEADER_LORE_4("gui.list.category-header-lore-4"), // {time}
    /**
     * There is no lore-5 for the category header. The number is part of the path, so lore-6 must
     * stay lore-6 in every language file even though it follows lore-4.
     */
    GUI_LIST_CATEGORY_HEADER_LORE_6("gui.list.category-header-lore-6"), // {mode}
    GUI_LIST_CATEGORY_HEADER_NAME("gui.list.category-header-name"), // {category}
    GUI_LIST_CATEGORY_TITLE("gui.list.category-title"), // {category}
    GUI_LIST_CLOSE_LORE_1("gui.list.close-lore-1"),
    GUI_LIST_CLOSE_NAME("gui.list.close-name"),
    GUI_LIST_HEADER_LORE_1("gui.list.header-lore-1"),
    GUI_LIST_HEADER_LORE_2("gui.list.header-lore-2"), // {items}
    GUI_LIST_HEADER_LORE_3("gui.list.header-lore-3"),
    GUI_LIST_HEADER_LORE_4("gui.list.header-lore-4"), // {time}
    /**
     * The plain list header puts {mode} on lore-5, while the category header puts it on lore-6.
     * The two sets of lines are not interchangeable.
     */
    GUI_LIST_HEADER_LORE_5("gui.list.header-lore-5"), // {mode}
    GUI_LIST_HEADER_NAME("gui.list.header-name"),
    GUI_LIST_ITEM_LORE_1("gui.list.item-lore-1"), // {category}
    GUI_LIST_ITEM_LORE_2("gui.list.item-lore-2"),
    GUI_LIST_ITEM_LORE_3("gui.list.item-lore-3"), // {market_price}
    GUI_LIST_ITEM_LORE_4("gui.list.item-lore-4"), // {buy_price}, {sell_price}
    GUI_LIST_ITEM_LORE_5("gui.list.item-lore-5"), // {delta}
    GUI_LIST_ITEM_LORE_6("gui.list.item-lore-6"), // {direction}, {confidence}
    GUI_LIST_ITEM_LORE_7("gui.list.item-lore-7"),
    GUI_LIST_ITEM_NO_RECENT_MOVEMENT("gui.list.item-no-recent-movement"),
    /**
     * {coverage} belongs only to the list's trend text. GUI_DETAIL_TREND_INSUFFICIENT takes no
     * placeholder.
     */
    GUI_LIST_ITEM_TREND_INSUFFICIENT("gui.list.item-trend-insufficient"), // {coverage}
    GUI_LIST_NEXT_LORE_1("gui.list.next-lore-1"),
    GUI_LIST_NEXT_NAME("gui.list.next-name"),
    GUI_LIST_PAGE_LORE_1("gui.list.page-lore-1"),
    GUI_LIST_PAGE_NAME("gui.list.page-name"), // {page}, {pages}
    GUI_LIST_PREVIOUS_LORE_1("gui.list.previous-lore-1"),
    GUI_LIST_PREVIOUS_NAME("gui.list.previous-name"),
    GUI_LIST_SORT_BUTTON_LORE_1("gui.list.sort-button-lore-1"),
    GUI_LIST_SORT_BUTTON_NAME("gui.list.sort-button-name"), // {mode}
    /**
     * There is one sort-mode key per SortMode constant. A new SortMode constant needs its own key
     * here and a text in each language file.
     */
    GUI_LIST_SORT_MODE_ACTIVITY("gui.list.sort-mode-activity"),
    GUI_LIST_SORT_MODE_APPRECIATION("gui.list.sort-mode-appreciation"),
    GUI_LIST_SORT_MODE_DEFAULT("gui.list.sort-mode-default"),
    GUI_LIST_SORT_MODE_DEPRECIATION("gui.list.sort-mode-depreciation"),
    GUI_LIST_SORT_MODE_TREND("gui.list.sort-mode-trend"),
    GUI_LIST_SORT_MODE_VOLUME("gui.list.sort-mode-volume"),
    GUI_LIST_TITLE("gui.list.title"),

    // Menu: item detail.
    GUI_DETAIL_ADVANCED_HINT("gui.detail.advanced-hint"),
    GUI_DETAIL_BACK_LORE_1("gui.detail.back-lore-1"),
    GUI_DETAIL_BACK_NAME("gui.detail.back-name"),
    GUI_DETAIL_BUY_LORE_1("gui.detail.buy-lore-1"), // {total}
    GUI_DETAIL_BUY_LORE_2("gui.detail.buy-lore-2"),
    GUI_DETAIL_BUY_NAME("gui.detail.buy-name"), // {quantity}
    GUI_DETAIL_CLOSE_LORE_1("gui.detail.close-lore-1"),
    GUI_DETAIL_CLOSE_NAME("gui.detail.close-name"),
    GUI_DETAIL_CONFIDENCE_LINE("gui.detail.confidence-line"), // {confidence}
    GUI_DETAIL_CONSISTENCY_LINE("gui.detail.consistency-line"), // {consistency}
    GUI_DETAIL_COVERAGE_LINE("gui.detail.coverage-line"), // {coverage}
    GUI_DETAIL_COVERAGE_VALUE("gui.detail.coverage-value"), // {samples}, {window}, {ratio}
    GUI_DETAIL_DELTA_LINE("gui.detail.delta-line"), // {delta}
    GUI_DETAIL_ITEM_LORE_1("gui.detail.item-lore-1"), // {category}
    GUI_DETAIL_ITEM_LORE_2("gui.detail.item-lore-2"),
    GUI_DETAIL_ITEM_LORE_3("gui.detail.item-lore-3"), // {market_price}
    GUI_DETAIL_ITEM_LORE_4("gui.detail.item-lore-4"), // {buy_price}, {sell_price}
    GUI_DETAIL_ITEM_LORE_5("gui.detail.item-lore-5"), // {buy_spread}, {sell_spread}
    GUI_DETAIL_ITEM_LORE_6("gui.detail.item-lore-6"), // {reason}, {signal}
    /**
     * The item detail lore skips 7. The number stays in the path, so this text is read from
     * item-lore-8 whatever lines come before it.
     */
    GUI_DETAIL_ITEM_LORE_8("gui.detail.item-lore-8"), // {time}
    GUI_DETAIL_ITEM_WARMUP("gui.detail.item-warmup"),
    GUI_DETAIL_MOMENTUM_STRENGTH_LINE("gui.detail.momentum-strength-line"), // {value}
    GUI_DETAIL_SELL_LORE_1("gui.detail.sell-lore-1"), // {total}
    GUI_DETAIL_SELL_LORE_2("gui.detail.sell-lore-2"),
    GUI_DETAIL_SELL_NAME("gui.detail.sell-name"), // {quantity}
    GUI_DETAIL_SIMPLE_HINT("gui.detail.simple-hint"),
    GUI_DETAIL_STRENGTH_PAIR_VALUE("gui.detail.strength-pair-value"), // {bullish}, {bearish}
    GUI_DETAIL_TITLE("gui.detail.title"),
    GUI_DETAIL_TREND_INSUFFICIENT("gui.detail.trend-insufficient"),
    GUI_DETAIL_TREND_LINE("gui.detail.trend-line"), // {direction}
    GUI_DETAIL_UNAVAILABLE_LORE_1("gui.detail.unavailable-lore-1"),
    GUI_DETAIL_UNAVAILABLE_NAME("gui.detail.unavailable-name"),
    GUI_DETAIL_VIS_CYCLE_STRIP("gui.detail.vis-cycle-strip"), // {strip}
    GUI_DETAIL_VIS_DIRECTIONAL("gui.detail.vis-directional"), // {sequence}
    GUI_DETAIL_VIS_VOLUME("gui.detail.vis-volume"), // {strip}
    GUI_DETAIL_VOLUME_LINE("gui.detail.volume-line"), // {volume}
    GUI_DETAIL_VOLUME_VALUE("gui.detail.volume-value"), // {volume}

    // Menu: market insights.
    GUI_INSIGHTS_BACK_LORE_1("gui.insights.back-lore-1"),
    GUI_INSIGHTS_BACK_NAME("gui.insights.back-name"),
    GUI_INSIGHTS_CLOSE_LORE_1("gui.insights.close-lore-1"),
    GUI_INSIGHTS_CLOSE_NAME("gui.insights.close-name"),
    GUI_INSIGHTS_DIRECTION_BEARISH("gui.insights.direction-bearish"),
    GUI_INSIGHTS_DIRECTION_BULLISH("gui.insights.direction-bullish"),
    GUI_INSIGHTS_DIRECTION_EMPTY("gui.insights.direction-empty"),
    GUI_INSIGHTS_DIRECTION_NEUTRAL("gui.insights.direction-neutral"),
    GUI_INSIGHTS_EMPTY_SECTION("gui.insights.empty-section"),
    GUI_INSIGHTS_ENTRY_GAINER("gui.insights.entry-gainer"), // {item}, {delta}
    GUI_INSIGHTS_ENTRY_LOSER("gui.insights.entry-loser"), // {item}, {delta}
    GUI_INSIGHTS_ENTRY_TRADED("gui.insights.entry-traded"), // {item}, {volume}
    GUI_INSIGHTS_GAINERS_NAME("gui.insights.gainers-name"),
    GUI_INSIGHTS_HEADER_LORE_1("gui.insights.header-lore-1"),
    GUI_INSIGHTS_HEADER_LORE_2("gui.insights.header-lore-2"), // {time}
    GUI_INSIGHTS_HEADER_LORE_3("gui.insights.header-lore-3"), // {generation}
    GUI_INSIGHTS_HEADER_NAME("gui.insights.header-name"),
    GUI_INSIGHTS_LOSERS_NAME("gui.insights.losers-name"),
    GUI_INSIGHTS_SUMMARY_LORE_1("gui.insights.summary-lore-1"), // {direction}
    GUI_INSIGHTS_SUMMARY_LORE_2("gui.insights.summary-lore-2"), // {buy}, {sell}
    GUI_INSIGHTS_SUMMARY_LORE_3("gui.insights.summary-lore-3"), // {traded}, {avg}
    GUI_INSIGHTS_SUMMARY_LORE_4("gui.insights.summary-lore-4"), // {generation}
    GUI_INSIGHTS_SUMMARY_NAME("gui.insights.summary-name"),
    GUI_INSIGHTS_TITLE("gui.insights.title"),
    GUI_INSIGHTS_TRADED_NAME("gui.insights.traded-name"),

    // Menu: trade statement.
    GUI_STATEMENT_BACK_LORE_1("gui.statement.back-lore-1"),
    GUI_STATEMENT_BACK_NAME("gui.statement.back-name"),
    GUI_STATEMENT_CLOSE_LORE_1("gui.statement.close-lore-1"),
    GUI_STATEMENT_CLOSE_NAME("gui.statement.close-name"),
    GUI_STATEMENT_EMPTY_LORE_1("gui.statement.empty-lore-1"),
    GUI_STATEMENT_EMPTY_LORE_2("gui.statement.empty-lore-2"),
    GUI_STATEMENT_EMPTY_NAME("gui.statement.empty-name"),
    GUI_STATEMENT_ENTRY_LORE_1("gui.statement.entry-lore-1"), // {type}, {quantity}
    GUI_STATEMENT_ENTRY_LORE_2("gui.statement.entry-lore-2"), // {unit_price}
    GUI_STATEMENT_ENTRY_LORE_3("gui.statement.entry-lore-3"), // {total}
    GUI_STATEMENT_ENTRY_LORE_4("gui.statement.entry-lore-4"), // {time}
    GUI_STATEMENT_ENTRY_LORE_5("gui.statement.entry-lore-5"), // {generation}
    GUI_STATEMENT_HEADER_LORE_1("gui.statement.header-lore-1"),
    GUI_STATEMENT_HEADER_LORE_2("gui.statement.header-lore-2"), // {count}
    GUI_STATEMENT_HEADER_LORE_3("gui.statement.header-lore-3"), // {generation}
    GUI_STATEMENT_HEADER_NAME("gui.statement.header-name"),
    GUI_STATEMENT_TITLE("gui.statement.title"),
    GUI_STATEMENT_TYPE_BUY("gui.statement.type-buy"),
    GUI_STATEMENT_TYPE_SELL("gui.statement.type-sell"),

    // Texts shared by several menus.
    GUI_MOMENTUM_STABLE("gui.momentum.stable"),
    /**
     * The section rule still holds here: momentum, trade and trend take the place of the screen
     * name in gui.<screen>.
     */
    GUI_TRADE_COOLDOWN("gui.trade.cooldown"),
    GUI_TREND_DIRECTION_BEARISH("gui.trend.direction-bearish"),
    GUI_TREND_DIRECTION_BULLISH("gui.trend.direction-bullish"),
    GUI_TREND_DIRECTION_INSUFFICIENT("gui.trend.direction-insufficient"),
    GUI_TREND_DIRECTION_LATERAL("gui.trend.direction-lateral");

    /**
     * Set once from the constant's literal and not checked against the language files here.
     */
    private final String path;

    /**
     * Enum constructors are implicitly private, so the set of keys is fixed to the constants
     * above.
     */
    MessageKey(@NotNull String path) {
        this.path = path;
    }

    /** Dotted path of the text in the language files, e.g. "buy.usage". */
    public @NotNull String path() {
        // The language is not part of the path, so one path serves every messages_<language>.yml
        // file.
        return path;
    }
}
