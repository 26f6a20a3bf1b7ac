/*
 * Records how a market item list was reached: all items, with Back leading to the hub, or one
 * category, with Back leading to the category selector. The constructor is private and the two
 * factories set the filter and the back screen together, so the two values always match.
 */
package org.dallenor.dynatrade.gui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.pricing.MarketCategory;

public final class MarketNavigationContext {

    public enum BackScreen {
        HUB,
        CATEGORY_SELECTOR
    }

    private final @Nullable MarketCategory filter;
    private final @NotNull BackScreen backScreen;

    private MarketNavigationContext(@Nullable MarketCategory filter, @NotNull BackScreen backScreen) {
        this.filter = filter;
        this.backScreen = backScreen;
    }

    public static @NotNull MarketNavigationContext allItems() {
        return new MarketNavigationContext(null, BackScreen.HUB);
    }

    public static @NotNull MarketNavigationContext categoryItems(@NotNull MarketCategory category) {
        return new MarketNavigationContext(category, BackScreen.CATEGORY_SELECTOR);
    }

    public @Nullable MarketCategory getFilter() {
        return filter;
    }

    public @NotNull BackScreen getBackScreen() {
        return backScreen;
    }

    public boolean isFiltered() {
        return filter != null;
    }
}
