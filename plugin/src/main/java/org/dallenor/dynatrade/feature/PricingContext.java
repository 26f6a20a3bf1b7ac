/*
 * Immutable per-item snapshot of market, spread, momentum and cycle state handed to pricing
 * feature callbacks. The compact constructor checks the momentum ranges, the direction label, the
 * player count and the non-blank keys. The secondary constructor sets momentumResult to null for
 * callers that have only the scalar momentum fields, and it passes through the same checks. Price,
 * volume, spread, generation and timestamp values are stored without any checks.
 */
package org.dallenor.dynatrade.feature;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.market.CycleState;
import org.dallenor.dynatrade.market.CycleTriggerType;
import org.dallenor.dynatrade.pricing.momentum.MomentumResult;

/** Read-only pricing snapshot passed into {@link PricingFeature} callbacks. */
public record PricingContext(
    @NotNull String phase,
    @NotNull String itemKey,
    long generation,
    @NotNull CycleTriggerType triggerType,
    double marketPrice,
    double basePrice,
    double minPrice,
    double maxPrice,
    double currentBuyPrice,
    double currentSellPrice,
    long recentBuyVolume,
    long recentSellVolume,
    double netPressure,
    double baseBuySpread,
    double baseSellSpread,
    @Nullable MomentumResult momentumResult,
    double momentumValue,
    @NotNull String momentumDirection,
    double momentumIntensity,
    boolean momentumFallback,
    @NotNull CycleState cyclePhase,
    int playerCount,
    long occurredAtEpochMillis) implements RuntimeFeatureContext {

    public PricingContext {
        // Null checks run before isBlank, so a null phase or item key fails with a message that
        // names the field rather than a bare NullPointerException.
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(itemKey, "itemKey");
        Objects.requireNonNull(triggerType, "triggerType");
        Objects.requireNonNull(momentumDirection, "momentumDirection");
        Objects.requireNonNull(cyclePhase, "cyclePhase");
        if (phase.isBlank()) {
            throw new IllegalArgumentException("phase cannot be blank");
        }
        if (itemKey.isBlank()) {
            throw new IllegalArgumentException("itemKey cannot be blank");
        }
        // Double.isFinite is needed because NaN fails both range comparisons and would otherwise
        // pass. The bounds are inclusive, so -1.0 and 1.0 are accepted and 1.0001 is rejected.
        if (!Double.isFinite(momentumValue) || momentumValue < -1.0d || momentumValue > 1.0d) {
            throw new IllegalArgumentException("momentumValue must be finite and in [-1,1]");
        }
        // Same finite check, with an inclusive range of [0,1]: 0.0 and 1.0 pass, while -0.1
        // throws.
        if (!Double.isFinite(momentumIntensity) || momentumIntensity < 0.0d || momentumIntensity > 1.0d) {
            throw new IllegalArgumentException("momentumIntensity must be finite and in [0,1]");
        }
        // The match is exact and case-sensitive, so "up" and " UP" are both rejected.
        if (!"UP".equals(momentumDirection)
            && !"DOWN".equals(momentumDirection)
            && !"NEUTRAL".equals(momentumDirection)) {
            throw new IllegalArgumentException("momentumDirection must be UP, DOWN or NEUTRAL");
        }
        // Zero players is allowed.
        if (playerCount < 0) {
            throw new IllegalArgumentException("playerCount cannot be negative");
        }
    }

    /** Convenience constructor for contexts created without a full {@link MomentumResult}. */
    public PricingContext(
        @NotNull String phase,
        @NotNull String itemKey,
        long generation,
        @NotNull CycleTriggerType triggerType,
        double marketPrice,
        double basePrice,
        double minPrice,
        double maxPrice,
        double currentBuyPrice,
        double currentSellPrice,
        long recentBuyVolume,
        long recentSellVolume,
        double netPressure,
        double baseBuySpread,
        double baseSellSpread,
        double momentumValue,
        @NotNull String momentumDirection,
        double momentumIntensity,
        boolean momentumFallback,
        @NotNull CycleState cyclePhase,
        int playerCount,
        long occurredAtEpochMillis) {
        // Delegates so that the compact constructor's checks apply to both constructors;
        // momentumResult is the only field this one fixes to null.
        this(phase, itemKey, generation, triggerType, marketPrice, basePrice, minPrice, maxPrice,
                currentBuyPrice, currentSellPrice, recentBuyVolume, recentSellVolume, netPressure,
                baseBuySpread, baseSellSpread, null,
                momentumValue, momentumDirection, momentumIntensity, momentumFallback, cyclePhase, playerCount, occurredAtEpochMillis);
    }

    @Override
    public @NotNull String phase() {
        return phase;
    }

    @Override
    public @NotNull String itemKey() {
        return itemKey;
    }

    @Override
    public @NotNull CycleTriggerType triggerType() {
        return triggerType;
    }

    /**
     * This may be null, for example when the context comes from the convenience constructor, even
     * though the scalar momentum fields still carry values.
     */
    @Override
    public @Nullable MomentumResult momentumResult() {
        return momentumResult;
    }

    @Override
    public @NotNull String momentumDirection() {
        return momentumDirection;
    }

    @Override
    public @NotNull CycleState cyclePhase() {
        return cyclePhase;
    }
}
