/*
 * Keeps a bounded rolling window of recent compute durations in nanoseconds and summarizes it on
 * demand as a distribution in milliseconds. recordCompute appends a sample, evicting the oldest
 * once 20,000 are held. computeSnapshot sorts a copy of the window and derives count, min, mean,
 * p50, p95, p99 and max. Both calls go through synchronized methods on the same window, so
 * recording and snapshotting can happen on different threads.
 */
package org.dallenor.dynatrade;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.trade.TradeMetrics;

public final class CycleMetrics {

    private static final int MAX_SAMPLES = 20_000;
    private final SampleWindow computeNanos = new SampleWindow(MAX_SAMPLES);

    public void recordCompute(long durationNanos) {
        computeNanos.add(durationNanos);
    }

    @NotNull
    public TradeMetrics.DistributionSnapshot computeSnapshot() {
        return computeNanos.distributionSnapshot();
    }

    private static final class SampleWindow {

        private final int maxSamples;
        private final ArrayDeque<Long> samples;

        private SampleWindow(int maxSamples) {
            // Keeps room for at least one sample even when a zero or negative size is passed.
            this.maxSamples = Math.max(1, maxSamples);
            this.samples = new ArrayDeque<>(this.maxSamples);
        }

        synchronized void add(long value) {
            if (samples.size() >= maxSamples) {
                samples.removeFirst();
            }
            // Negative durations are clamped to zero, so they cannot pull the min or mean below
            // zero.
            samples.addLast(Math.max(0L, value));
        }

        @NotNull
        synchronized TradeMetrics.DistributionSnapshot distributionSnapshot() {
            if (samples.isEmpty()) {
                return TradeMetrics.DistributionSnapshot.empty();
            }
            // Sorts a copy, so the deque keeps insertion order, which eviction of the oldest
            // sample relies on.
            List<Long> sorted = new ArrayList<>(samples);
            sorted.sort(Comparator.naturalOrder());

            long sum = 0L;
            for (Long sample : sorted) {
                sum += sample;
            }

            return new TradeMetrics.DistributionSnapshot(
                    sorted.size(),
                    toMillis(sorted.getFirst()),
                    toMillis(sum / (double) sorted.size()),
                    toMillis(percentile(sorted, 50)),
                    toMillis(percentile(sorted, 95)),
                    toMillis(percentile(sorted, 99)),
                    toMillis(sorted.getLast())
            );
        }

        /**
         * Nearest-rank percentile: index = ceil(p/100 × n) − 1, clamped to the list. Example: n=20
         * and p=95 gives ceil(19) − 1 = 18, the 19th smallest. n=1 and p=50 gives ceil(0.5) − 1 =
         * 0.
         */
        private static long percentile(@NotNull List<Long> sorted, int percentile) {
            int index = Math.min(
                    sorted.size() - 1,
                    Math.max(0, (int) Math.ceil((percentile / 100.0) * sorted.size()) - 1)
            );
            return sorted.get(index);
        }

        private static double toMillis(long nanos) {
            return nanos / 1_000_000.0;
        }

        private static double toMillis(double nanos) {
            return nanos / 1_000_000.0;
        }
    }
}
