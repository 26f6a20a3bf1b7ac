package org.dallenor.dynatrade.feature;

import org.jetbrains.annotations.NotNull;

/** High-level runtime extension point used to register cycle, pricing and trade hooks. */
public interface RuntimeFeature {
    /**
     * Must be unique across one registry. It also breaks ties in ordering and is used in failure
     * records.
     */
    @NotNull String id();

    /**
     * A disabled feature is left out of every dispatch list but still counts for the id uniqueness
     * check.
     */
    default boolean enabled() {
        return true;
    }

    /** Lower values run earlier. Ties are resolved by {@link #id()} for stable ordering. */
    default int priority() {
        return 0;
    }
}
