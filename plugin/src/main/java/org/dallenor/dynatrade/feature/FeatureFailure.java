package org.dallenor.dynatrade.feature;

import org.jetbrains.annotations.NotNull;

/** Structured failure information for runtime feature isolation boundaries. */
public record FeatureFailure(
    @NotNull String featureId,
    @NotNull String featureClassName,
    @NotNull String phase,
    @NotNull String contextClassName,
    @NotNull String reason,
    @NotNull Throwable cause) {
}
