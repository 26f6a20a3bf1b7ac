package org.dallenor.dynatrade.feature;

import org.jetbrains.annotations.NotNull;

/** Observation point for feature isolation failures at lifecycle boundaries. */
@FunctionalInterface
public interface FeatureFailureSink {
    void record(@NotNull FeatureFailure failure);

    /**
     * Default sink that discards failures, so the runIsolated and callIsolated overloads that take
     * no sink simply swallow them.
     */
    static @NotNull FeatureFailureSink ignore() {
        return failure -> {
        };
    }
}
