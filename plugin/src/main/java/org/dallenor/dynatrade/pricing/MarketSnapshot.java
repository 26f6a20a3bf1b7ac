/*
 * Holds a generation number, a creation time in epoch milliseconds and a list of item quotes. The
 * constructor copies the list with List.copyOf, so the snapshot is unmodifiable, later changes to
 * the caller's list do not reach it, and null entries are rejected.
 */
package org.dallenor.dynatrade.pricing;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable market snapshot of item price quotes.
 */
public final class MarketSnapshot {

    private final long generation;
    private final long createdAtEpochMillis;
    private final List<Entry> entries;

    public MarketSnapshot(long generation, long createdAtEpochMillis, @NotNull List<Entry> entries) {
        this.generation = generation;
        this.createdAtEpochMillis = createdAtEpochMillis;
        this.entries = List.copyOf(entries);
    }

    public long generation() {
        return generation;
    }

    public long createdAtEpochMillis() {
        return createdAtEpochMillis;
    }

    public @NotNull List<Entry> entries() {
        return entries;
    }

    public int size() {
        return entries.size();
    }

    /**
     * One item inside a market snapshot.
     */
    public record Entry(@NotNull String itemKey, @NotNull PriceQuote quote) {
    }
}
