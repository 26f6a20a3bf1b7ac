package org.dallenor.dynatrade.pricing;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable definition of a tradable item in the market.
 *
 * <p>Defines the static properties of an item (base price, sensitivity,
 * reference volume, category) while the {@link MarketState} holds its
 * dynamic state (current price, idle cycles).
 *
 * @param itemKey             unique item key, normalized to uppercase
 * @param displayName         human-readable name
 * @param category            market category
 * @param basePrice           base price; must be non-negative
 * @param description         item description
 * @param stock               stock level for this item
 * @param sigma               price sensitivity; must be positive
 * @param vref                reference volume; must be positive
 * @param inactiveGamma       gamma for idle items, between 0.0 and 1.0
 * @param idleCycleThreshold  number of idle cycles threshold; must be at least 1
 * @param minPrice            absolute minimum price floor
 * @param maxPrice            absolute maximum price ceiling
 */
public record ItemDefinition(
        @NotNull String itemKey,
        @NotNull String displayName,
        @NotNull MarketCategory category,
        double basePrice,
        @NotNull String description,
        int stock,
        double sigma,
        double vref,
        double inactiveGamma,
        int idleCycleThreshold,
        double minPrice,
        double maxPrice
) {

    /**
     * Validation runs before the key is upper-cased, so a blank key is rejected whatever its case.
     * Every double check also rejects NaN and infinities, because a comparison with NaN is false
     * and would slip past the range test alone.
     */
    public ItemDefinition {
        if (itemKey.isBlank()) {
            throw new IllegalArgumentException("itemKey cannot be blank");
        }
        if (!Double.isFinite(basePrice) || basePrice < 0) {
            throw new IllegalArgumentException("basePrice must be non-negative, got: " + basePrice);
        }
        if (!Double.isFinite(sigma) || sigma <= 0) {
            throw new IllegalArgumentException("sigma must be positive, got: " + sigma);
        }
        if (!Double.isFinite(vref) || vref <= 0) {
            throw new IllegalArgumentException("vref must be positive, got: " + vref);
        }
        if (!Double.isFinite(inactiveGamma) || inactiveGamma < 0.0 || inactiveGamma > 1.0) {
            throw new IllegalArgumentException("inactiveGamma must be between 0.0 and 1.0, got: " + inactiveGamma);
        }
        if (idleCycleThreshold < 1) {
            throw new IllegalArgumentException("idleCycleThreshold must be >= 1, got: " + idleCycleThreshold);
        }
        if (!Double.isFinite(minPrice) || minPrice < 0) {
            throw new IllegalArgumentException("minPrice must be non-negative, got: " + minPrice);
        }
        // Only maxPrice is compared with minPrice, so minPrice == maxPrice is allowed and pins the
        // price to one value; basePrice is never checked against this range.
        if (!Double.isFinite(maxPrice) || maxPrice < minPrice) {
            throw new IllegalArgumentException("maxPrice must be >= minPrice, got: " + maxPrice);
        }
        // Keys are stored in upper case with the root locale so lookups elsewhere can upper-case
        // the same way and match regardless of the JVM default locale.
        itemKey = itemKey.toUpperCase(Locale.ROOT);
    }
}
