package org.dallenor.dynatrade.pricing;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.MessageKey;

/**
 * Market categories for economic grouping and category-based multiplier adjustments.
 *
 * <p>Each item belongs to exactly one category.
 */
public enum MarketCategory {

    /**
     * Each constant holds the translation key, the icon material and the default price multiplier,
     * in that order.
     */
    MINING("categories.mining", Material.IRON_PICKAXE, 1.2),
    AGRICULTURE("categories.agriculture", Material.WHEAT, 1.0),
    MISCELLANEOUS("categories.miscellaneous", Material.BUNDLE, 1.5),
    BUILDING("categories.building", Material.BRICKS, 1.0),
    MAGIC("categories.magic", Material.BLAZE_ROD, 2.0),
    ALCHEMY("categories.alchemy", Material.GLASS_BOTTLE, 1.3);

    private final String translationKey;
    private final Material icon;
    /** Default price multiplier for this category (1.0 = no change). */
    private final double defaultMultiplier;

    MarketCategory(@NotNull String translationKey, @NotNull Material icon, double defaultMultiplier) {
        this.translationKey = translationKey;
        this.icon = icon;
        this.defaultMultiplier = defaultMultiplier;
    }

    public @NotNull String getTranslationKey() {
        return translationKey;
    }

    /** Vanilla material used as the category's icon. */
    public @NotNull Material getIcon() {
        return icon;
    }

    public double getDefaultMultiplier() {
        return defaultMultiplier;
    }

    /**
     * Returns the MessageKey for this category's human-readable name.
     *
     * @return the corresponding MessageKey
     */
    public @NotNull MessageKey toMessageKey() {
        // The switch has no default, so adding a constant makes this fail to compile until it is
        // mapped.
        return switch (this) {
            case MINING -> MessageKey.CATEGORY_MINING;
            case AGRICULTURE -> MessageKey.CATEGORY_AGRICULTURE;
            case MISCELLANEOUS -> MessageKey.CATEGORY_MISCELLANEOUS;
            case BUILDING -> MessageKey.CATEGORY_BUILDING;
            case MAGIC -> MessageKey.CATEGORY_MAGIC;
            case ALCHEMY -> MessageKey.CATEGORY_ALCHEMY;
        };
    }

    /**
     * Parses a category name from configuration.
     *
     * <p>The name {@code COMBAT} is accepted as an alias and mapped to MISCELLANEOUS.
     *
     * @param value the category name (case-insensitive); nullable
     * @return the parsed category, or empty if unknown/null/blank
     */
    public static @NotNull Optional<MarketCategory> fromString(String value) {
        // Surrounding whitespace is ignored; an unknown name gives an empty result instead of the
        // exception from valueOf.
        if (value == null || value.isBlank()) return Optional.empty();
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        // Alias: COMBAT maps to MISCELLANEOUS.
        if ("COMBAT".equals(normalized)) {
            return Optional.of(MISCELLANEOUS);
        }
        try {
            return Optional.of(MarketCategory.valueOf(normalized));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
