/*
 * Sorts features once, at construction, into three immutable per-hook lists that callers iterate
 * to dispatch cycle, pricing and trade callbacks. A feature implementing several hook interfaces
 * appears in each matching list. Disabled features are left out, but their ids still count toward
 * the duplicate check. Each list is ordered by priority and then by id, so dispatch order does not
 * depend on input order.
 */
package org.dallenor.dynatrade.feature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.feature.pricing.MomentumSpreadFeature;
import org.dallenor.dynatrade.pricing.PremiumPricingConfig;

/** Stable per-hook dispatch order for bootstrap-time feature registrations. */
public final class FeatureRegistry {

    /**
     * Returned by every empty() call; all three of its lists are List.of().
     */
    private static final FeatureRegistry EMPTY = new FeatureRegistry(List.of());

    private final List<CycleFeature> cycleFeatures;
    private final List<PricingFeature> pricingFeatures;
    private final List<TradeFeature> tradeFeatures;

    public FeatureRegistry(@NotNull Collection<? extends RuntimeFeature> features) {
        List<RegisteredFeature<CycleFeature>> cycle = new ArrayList<>();
        List<RegisteredFeature<PricingFeature>> pricing = new ArrayList<>();
        List<RegisteredFeature<TradeFeature>> trade = new ArrayList<>();
        // Holds every id seen, enabled or not, so an id reused after a disabled feature with the
        // same id still throws.
        Set<String> ids = new HashSet<>();

        // Counts every feature in input order, disabled ones included; it is stored with each
        // entry, but the sort below does not read it.
        int registrationIndex = 0;
        for (RuntimeFeature feature : features) {
            if (!ids.add(feature.id())) {
                throw new IllegalArgumentException("duplicate feature id registered: " + feature.id());
            }
            if (!feature.enabled()) {
                registrationIndex++;
                continue;
            }
            // These are separate ifs, not else-if, so a feature that is both a CycleFeature and a
            // PricingFeature is added to both lists.
            if (feature instanceof CycleFeature cycleFeature) {
                cycle.add(new RegisteredFeature<>(cycleFeature, registrationIndex));
            }
            if (feature instanceof PricingFeature pricingFeature) {
                pricing.add(new RegisteredFeature<>(pricingFeature, registrationIndex));
            }
            if (feature instanceof TradeFeature tradeFeature) {
                trade.add(new RegisteredFeature<>(tradeFeature, registrationIndex));
            }
            registrationIndex++;
        }

        this.cycleFeatures = toStableFeatureList(cycle);
        this.pricingFeatures = toStableFeatureList(pricing);
        this.tradeFeatures = toStableFeatureList(trade);
    }

    public static @NotNull FeatureRegistry empty() {
        return EMPTY;
    }

    public @NotNull List<CycleFeature> cycleFeatures() {
        return cycleFeatures;
    }

    public @NotNull List<PricingFeature> pricingFeatures() {
        return pricingFeatures;
    }

    public @NotNull List<TradeFeature> tradeFeatures() {
        return tradeFeatures;
    }

    public boolean isEmpty() {
        return cycleFeatures.isEmpty() && pricingFeatures.isEmpty() && tradeFeatures.isEmpty();
    }

    /**
     * Scans registered pricing features for {@link org.dallenor.dynatrade.feature.pricing.MomentumSpreadFeature}
     * and returns its premium config, or {@code null} if no such feature is registered.
     */
    public @Nullable PremiumPricingConfig getPremiumPricingConfig() {
        // Returns the first match in pricing order, so with several such features the lowest
        // priority, then the lowest id, wins. A disabled one is never found because it was never
        // listed.
        for (PricingFeature feature : pricingFeatures) {
            if (feature instanceof MomentumSpreadFeature momentumFeature) {
                return momentumFeature.premiumConfig();
            }
        }
        return null;
    }

    private static <T extends RuntimeFeature> @NotNull List<T> toStableFeatureList(
            @NotNull List<RegisteredFeature<T>> features) {
        if (features.isEmpty()) {
            return List.of();
        }
        List<RegisteredFeature<T>> ordered = new ArrayList<>(features);
        // Sorts by ascending priority, then by id. Ids are unique after the constructor's check,
        // so no two entries tie. For example, priorities and ids 0 "b", 0 "a" and -1 "c" sort as
        // c, a, b.
        ordered.sort(Comparator
            .comparingInt((RegisteredFeature<T> entry) -> entry.feature().priority())
            .thenComparing(entry -> entry.feature().id()));
        List<T> typedFeatures = new ArrayList<>(ordered.size());
        for (RegisteredFeature<T> orderedFeature : ordered) {
            typedFeatures.add(orderedFeature.feature());
        }
        return List.copyOf(typedFeatures);
    }

    private record RegisteredFeature<T extends RuntimeFeature>(@NotNull T feature, int registrationIndex) {
    }
}
