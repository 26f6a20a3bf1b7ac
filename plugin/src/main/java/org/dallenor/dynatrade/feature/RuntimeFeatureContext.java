package org.dallenor.dynatrade.feature;

import org.jetbrains.annotations.NotNull;

/** Common metadata shared by all runtime feature hook inputs. */
public interface RuntimeFeatureContext {
    @NotNull String phase();

    long occurredAtEpochMillis();
}
