/*
 * Read-only sequence of prices, oldest first, over an array that may be a ring buffer: startIndex
 * marks the oldest sample and priceAt wraps logical indexes around the array. A revision number
 * travels with the data so callers can tell whether two histories differ.
 */
package org.dallenor.dynatrade.pricing.momentum;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class PriceHistory {
    private final double[] prices;
    private final int size;
    private final long revision;
    private final int startIndex;

    private PriceHistory(@NotNull double[] prices, int size, long revision, int startIndex) {
        this.prices = Objects.requireNonNull(prices, "prices");
        if (size < 0 || size > prices.length) {
            throw new IllegalArgumentException("invalid price history size");
        }
        // An empty array still accepts startIndex 0, because the bound is at least 1.
        if (startIndex < 0 || startIndex >= Math.max(1, prices.length)) {
            throw new IllegalArgumentException("invalid start index");
        }
        this.size = size;
        this.revision = revision;
        this.startIndex = startIndex;
    }

    public static @NotNull PriceHistory of(double @NotNull ... prices) {
        Objects.requireNonNull(prices, "prices");
        // Copies the arguments with revision 0, so every history made here shares the same
        // revision.
        return new PriceHistory(Arrays.copyOf(prices, prices.length), prices.length, 0L, 0);
    }

    static @NotNull PriceHistory view(@NotNull double[] prices, int size, long revision, int startIndex) {
        // Wraps the array without copying; the history store passes it a fresh snapshot.
        return new PriceHistory(prices, size, revision, startIndex);
    }

    public int size() {
        return size;
    }

    public long revision() {
        return revision;
    }

    public double priceAt(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index=" + index + " size=" + size);
        }
        return prices[(startIndex + index) % prices.length];
    }

    public double latestPrice() {
        if (size <= 0) {
            throw new IllegalStateException("price history is empty");
        }
        // Resolve through the ring-buffer offset so a wrapped window yields its newest sample
        return priceAt(size - 1);
    }
}
