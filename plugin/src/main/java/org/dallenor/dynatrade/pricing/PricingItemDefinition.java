/*
 * Immutable pricing parameters for one tradable item, validated when constructed.
 */
package org.dallenor.dynatrade.pricing;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public record PricingItemDefinition(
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
     * Checks run in declaration order, and the first one that fails throws
     * IllegalArgumentException, which the catalog parser catches before skipping the item. These
     * bounds allow a zero basePrice and a minPrice equal to maxPrice, unlike the parser's stricter
     * factor check.
     */
    public PricingItemDefinition {
        // Blank means empty or whitespace only; the key is stored upper-cased with Locale.ROOT, so
        // a key like oak_log becomes OAK_LOG whatever the default locale.
        if (itemKey.isBlank()) throw new IllegalArgumentException("itemKey cannot be blank");
        if (!Double.isFinite(basePrice) || basePrice < 0) {
            throw new IllegalArgumentException("basePrice must be non-negative, got: " + basePrice);
        }
        if (!Double.isFinite(sigma) || sigma <= 0.0) {
            throw new IllegalArgumentException("sigma must be positive, got: " + sigma);
        }
        if (!Double.isFinite(vref) || vref <= 0.0) {
            throw new IllegalArgumentException("vref must be positive, got: " + vref);
        }
        if (!Double.isFinite(inactiveGamma) || inactiveGamma < 0.0 || inactiveGamma > 1.0) {
            throw new IllegalArgumentException(
                    "inactiveGamma must be between 0.0 and 1.0, got: " + inactiveGamma
            );
        }
        if (idleCycleThreshold < 1) {
            throw new IllegalArgumentException(
                    "idleCycleThreshold must be >= 1, got: " + idleCycleThreshold
            );
        }
        if (!Double.isFinite(minPrice) || minPrice < 0) {
            throw new IllegalArgumentException("minPrice must be non-negative, got: " + minPrice);
        }
        // maxPrice is compared with the incoming minPrice, so a minPrice of 50 with a maxPrice of
        // 40 is rejected.
        if (!Double.isFinite(maxPrice) || maxPrice < minPrice) {
            throw new IllegalArgumentException("maxPrice must be >= minPrice, got: " + maxPrice);
        }
        // Normalize item key to uppercase
        itemKey = itemKey.toUpperCase(Locale.ROOT);
    }
}
