package org.dallenor.dynatrade.analytics;

import org.jetbrains.annotations.NotNull;

/**
 * Snapshot summary for a single item across collected trend history.
 */
public record ItemTrendSummary(
        @NotNull String itemKey,
        @NotNull String displayName,
        @NotNull TrendDirection trendDirection,
        double bullishStrength,
        double bearishStrength,
        double averageDelta,
        double movingAverageDelta,
        double cycleConsistency,
        double momentumScore,
        int samplesObserved,
        int windowSize,
        double coverageRatio,
        double confidence) {
}
