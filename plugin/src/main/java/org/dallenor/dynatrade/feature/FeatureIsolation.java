/*
 * Wraps feature callbacks so that a RuntimeException thrown by a feature is caught, reported to a
 * failure sink and replaced by a fallback value instead of reaching the caller. The runIsolated
 * overloads adapt a Runnable to a Supplier with a null fallback. Every overload ends in the
 * five-argument callIsolated, and the overloads without a sink pass one that discards failures.
 */
package org.dallenor.dynatrade.feature;

import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/** Shared isolation helpers for calling runtime feature callbacks safely. */
public final class FeatureIsolation {

    private FeatureIsolation() {
    }

    public static void runIsolated(
            @NotNull RuntimeFeature feature,
            @NotNull RuntimeFeatureContext context,
            @NotNull Runnable action) {
        runIsolated(feature, context, action, FeatureFailureSink.ignore());
    }

    public static void runIsolated(
            @NotNull RuntimeFeature feature,
            @NotNull RuntimeFeatureContext context,
            @NotNull Runnable action,
            @NotNull FeatureFailureSink failureSink) {
        Objects.requireNonNull(action, "action");
        // The action runs for its side effects only; the null return value and the null fallback
        // are both dropped by runIsolated.
        callIsolated(feature, context, () -> {
            action.run();
            return null;
        }, null, failureSink);
    }

    public static <T> T callIsolated(
            @NotNull RuntimeFeature feature,
            @NotNull RuntimeFeatureContext context,
            @NotNull Supplier<T> action,
            T fallbackValue) {
        return callIsolated(feature, context, action, fallbackValue, FeatureFailureSink.ignore());
    }

    public static <T> T callIsolated(
            @NotNull RuntimeFeature feature,
            @NotNull RuntimeFeatureContext context,
            @NotNull Supplier<T> action,
            T fallbackValue,
            @NotNull FeatureFailureSink failureSink) {
        Objects.requireNonNull(feature, "feature");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(failureSink, "failureSink");
        // Only RuntimeException is caught; Errors still propagate, and so does any exception
        // thrown by the sink itself.
        try {
            return action.get();
        } catch (RuntimeException exception) {
            // The reason falls back to the exception's simple class name when the message is null,
            // so new IllegalStateException() is recorded with reason "IllegalStateException".
            failureSink.record(new FeatureFailure(
                feature.id(),
                feature.getClass().getName(),
                context.phase(),
                context.getClass().getName(),
                exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage(),
                exception));
            return fallbackValue;
        }
    }
}
