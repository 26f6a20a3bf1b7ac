/*
 * Keeps a fixed-size ring buffer of recent prices per upper-cased item key and hands out snapshot
 * histories for momentum scoring. rebuildFromCatalog resets the windows and seeds them from the
 * last cycle, recordCatalogSnapshot appends one price per usable item, and historyFor reads a
 * window, creating it if needed. Each appended sample bumps that window's revision, which tells
 * the provider to recompute.
 */
package org.dallenor.dynatrade.pricing.momentum;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.pricing.LastCycleSummary;
import org.dallenor.dynatrade.pricing.MarketState;

public final class MomentumHistoryStore {
    private final int windowSize;
    private final Map<String, PriceWindow> priceWindowsByItem = new ConcurrentHashMap<>();

    public MomentumHistoryStore(int windowSize) {
        // Capacities below 2 are raised to 2.
        this.windowSize = Math.max(2, windowSize);
    }

    public void rebuildFromCatalog(@NotNull Map<String, MarketState> catalog,
                                   @NotNull LastCycleSummary lastCycleSummary) {
        priceWindowsByItem.clear();
        catalog.forEach((itemKey, state) -> {
            String normalizedKey = itemKey.toUpperCase(Locale.ROOT);
            PriceWindow window = new PriceWindow(windowSize);
            LastCycleSummary.ItemCycleView itemView = lastCycleSummary.findItem(normalizedKey).orElse(null);
            // Seeds up to two samples oldest first, old price then baseline, e.g. old 95 and
            // current 100 give [95, 100].
            if (itemView != null && isUsablePrice(itemView.oldPrice())) {
                window.append(itemView.oldPrice());
            }
            // An unusable catalog price falls back to the summary's new price; with neither, only
            // the old price, if any, is seeded.
            double baselinePrice = isUsablePrice(state.currentPrice())
                    ? state.currentPrice()
                    : (itemView == null ? 0.0 : itemView.newPrice());
            if (isUsablePrice(baselinePrice)) {
                window.append(baselinePrice);
            }
            priceWindowsByItem.put(normalizedKey, window);
        });
    }

    public void recordCatalogSnapshot(@NotNull Map<String, MarketState> catalog) {
        catalog.forEach((itemKey, state) -> {
            double currentPrice = state.currentPrice();
            if (!isUsablePrice(currentPrice)) {
                return;
            }
            windowFor(itemKey).append(currentPrice);
        });
    }

    public @NotNull PriceHistory historyFor(@NotNull String itemKey, double currentPrice) {
        PriceWindow window = windowFor(itemKey);
        // Only an empty window takes the current price, so a non-empty one is returned with its
        // revision unchanged.
        if (isUsablePrice(currentPrice)) {
            window.appendIfEmpty(currentPrice);
        }
        return window.view();
    }

    private @NotNull PriceWindow windowFor(@NotNull String itemKey) {
        String normalizedKey = itemKey.toUpperCase(Locale.ROOT);
        return priceWindowsByItem.computeIfAbsent(normalizedKey, ignored -> new PriceWindow(windowSize));
    }

    private static boolean isUsablePrice(double value) {
        return Double.isFinite(value) && value > 0.0;
    }

    private static final class PriceWindow {
        private final double[] samples;
        private int nextIndex;
        private int size;
        private long revision;

        private PriceWindow(int windowSize) {
            this.samples = new double[windowSize];
        }

        synchronized void append(double value) {
            // Once the buffer is full, nextIndex points at the oldest slot, so this write replaces
            // the oldest sample.
            samples[nextIndex] = value;
            nextIndex = (nextIndex + 1) % samples.length;
            if (size < samples.length) {
                size++;
            }
            revision++;
        }

        synchronized void appendIfEmpty(double value) {
            if (size <= 0) {
                samples[nextIndex] = value;
                nextIndex = (nextIndex + 1) % samples.length;
                if (size < samples.length) {
                    size++;
                }
                revision++;
            }
        }

        synchronized boolean isEmpty() {
            return size <= 0;
        }

        synchronized @NotNull PriceHistory view() {
            if (size <= 0) {
                return PriceHistory.of();
            }
            // The copy keeps the returned history fixed while later appends continue.
            double[] snapshot = Arrays.copyOf(samples, samples.length);
            // A full buffer is read from nextIndex, its oldest slot: capacity 3 after a, b, c, d
            // holds [d, b, c] with nextIndex 1, read as b, c, d.
            int start = size == samples.length ? nextIndex : 0;
            return PriceHistory.view(snapshot, size, revision, start);
        }
    }
}
