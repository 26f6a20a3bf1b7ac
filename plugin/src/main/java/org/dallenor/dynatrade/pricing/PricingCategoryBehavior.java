/*
 * Per-category pricing settings, each paired with a flag recording whether the category set it,
 * which the catalog parser uses only to word its fallback warnings.
 */
package org.dallenor.dynatrade.pricing;

import org.jetbrains.annotations.NotNull;

public record PricingCategoryBehavior(
        double sigma,
        boolean sigmaOverridden,
        double vref,
        boolean vrefOverridden,
        double inactiveGamma,
        boolean inactiveGammaOverridden,
        int idleCycleThreshold,
        boolean idleCycleThresholdOverridden
) {

    /**
     * Builds a behavior from the global values with all four flags false.
     */
    static @NotNull PricingCategoryBehavior defaults(
            final double sigma,
            final double vref,
            final double inactiveGamma,
            final int idleCycleThreshold
    ) {
        return new PricingCategoryBehavior(sigma, false, vref, false, inactiveGamma, false,
                idleCycleThreshold, false);
    }
}
