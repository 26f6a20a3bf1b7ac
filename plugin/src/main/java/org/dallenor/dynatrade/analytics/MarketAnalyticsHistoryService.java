/*
 * Keeps a bounded, oldest-first queue of analytics snapshots, guarded by the instance lock so
 * appends and reads don't interleave.
 */
package org.dallenor.dynatrade.analytics;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Thread-safe, in-memory market-analytics history buffer.
 */
public final class MarketAnalyticsHistoryService {

    private final int capacity;
    private final ArrayDeque<MarketAnalyticsSnapshot> buffer;

    public MarketAnalyticsHistoryService(int capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be greater than zero");
        }
        this.capacity = capacity;
        this.buffer = new ArrayDeque<>(capacity);
    }

    public synchronized void append(@NotNull MarketAnalyticsSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        // When the buffer is full, the oldest snapshot is dropped first. With capacity 3,
        // appending a fourth leaves the second, third and fourth.
        if (buffer.size() == capacity) {
            buffer.removeFirst();
        }
        buffer.addLast(snapshot);
    }

    @NotNull
    public synchronized MarketAnalyticsSnapshot latest() {
        // Falls back to the shared empty snapshot (generation 0) until something has been
        // appended.
        return buffer.isEmpty() ? MarketAnalyticsSnapshot.empty() : buffer.getLast();
    }

    @NotNull
    public synchronized List<MarketAnalyticsSnapshot> history() {
        // Returns an immutable copy, so callers can iterate it without holding the lock.
        return List.copyOf(buffer);
    }

    public synchronized int size() {
        return buffer.size();
    }

    /**
     * Not synchronized because the field is final.
     */
    public int capacity() {
        return capacity;
    }
}
