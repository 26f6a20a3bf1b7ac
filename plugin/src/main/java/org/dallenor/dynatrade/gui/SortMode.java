package org.dallenor.dynatrade.gui;

/**
 * Sort order of the market listing; the sort button cycles through the modes in declaration order.
 */
enum SortMode {
    DEFAULT,
    TREND,
    VOLUME,
    APPRECIATION,
    DEPRECIATION,
    ACTIVITY;

    /**
     * values() returns a new array on each call, so it is cached once here for next().
     */
    private static final SortMode[] VALUES = values();

    /**
     * Wraps around, so ACTIVITY is followed by DEFAULT.
     */
    SortMode next() {
        return VALUES[(this.ordinal() + 1) % VALUES.length];
    }

    /**
     * True for the modes that sort by trend summaries; without trend data the listing falls back to
     * DEFAULT for them. VOLUME reads the last cycle summary instead.
     */
    boolean requiresTrendData() {
        // The switch has no default branch, so a new constant does not compile until it is listed
        // here.
        return switch (this) {
            case DEFAULT, VOLUME -> false;
            case TREND, APPRECIATION, DEPRECIATION, ACTIVITY -> true;
        };
    }
}
