package org.dallenor.dynatrade.util;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Shared item key handling for lookups that must match keys regardless of case.
 */
public final class ItemKeyUtils {

    private ItemKeyUtils() {
    }

    /**
     * Upper-cases with the root locale, so "diamond" and "DIAMOND" match; the key is not trimmed.
     */
    public static @NotNull String normalizeItemKey(@NotNull String itemKey) {
        // Locale.ROOT keeps the result the same on every server default locale, so lookups match
        // everywhere.
        return itemKey.toUpperCase(Locale.ROOT);
    }
}
