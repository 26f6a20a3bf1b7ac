/*
 * Collects trade-pipeline metrics: the package-private record methods either bump an atomic
 * counter or push a sample into a bounded per-metric SampleWindow, and snapshot() reads all of
 * them into one immutable Snapshot record. Each window keeps only its most recent samples and
 * raises negative values to zero. A window is summarized either as a timing distribution,
 * converted from nanoseconds to milliseconds, or as a histogram of counts per exact value in
 * ascending order. Counters and windows are read one after another, so a snapshot taken during
 * recording is not a single consistent view across metrics. The static format methods turn the
 * distribution and histogram records into one-line strings.
 */
package org.dallenor.dynatrade.trade;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

public final class TradeMetrics {

    /**
     * Summary of one timing window in milliseconds; samples is how many values it was computed
     * from, and the percentiles use the nearest-rank rule in SampleWindow.percentile.
     */
    public record DistributionSnapshot(int samples,
                                       double minMillis,
                                       double avgMillis,
                                       double p50Millis,
                                       double p95Millis,
                                       double p99Millis,
                                       double maxMillis) {
        /**
         * Returned when a window holds no samples, so every field reads zero rather than being
         * undefined.
         */
        public static @NotNull DistributionSnapshot empty() {
            return new DistributionSnapshot(0, 0D, 0D, 0D, 0D, 0D, 0D);
        }
    }

    /**
     * Keys are exact sample values and values are how many samples had that value; samples equals
     * the sum of the counts.
     */
    public record HistogramSnapshot(int samples, @NotNull Map<Integer, Integer> counts) {
        public static @NotNull HistogramSnapshot empty() {
            return new HistogramSnapshot(0, Map.of());
        }
    }

    /**
     * Components are positional, and snapshot() and empty() pass them in this exact order, so
     * adding or moving a component means changing both calls to match.
     */
    public record Snapshot(long durabilityBatchCount,
                           long durabilityBatchFailureCount,
                           long durabilityBatchDeadlineHitCount,
                           long durabilityBatchMaxSizeHitCount,
                           @NotNull HistogramSnapshot durabilityBatchSize,
                           @NotNull HistogramSnapshot durabilityQueueDepth,
                           @NotNull DistributionSnapshot durabilityBatchAppend,
                           @NotNull DistributionSnapshot durabilityBatchFsync,
                           @NotNull DistributionSnapshot durabilityTradeQueueWait,
                           @NotNull DistributionSnapshot durabilityTradeDurableAck,
                           @NotNull HistogramSnapshot runtimeApplyQueueDepth,
                           @NotNull HistogramSnapshot runtimeApplyPerTick,
                           long runtimeApplyBudgetExhaustedCount,
                           long runtimeApplySuccessCount,
                           long runtimeApplyFailureCount,
                           @NotNull DistributionSnapshot runtimeApplyQueueDrain,
                           @NotNull DistributionSnapshot runtimeApply,
                           @NotNull DistributionSnapshot runtimePlayerCompletion) {
        public static @NotNull Snapshot empty() {
            return new Snapshot(
                    0L,
                    0L,
                    0L,
                    0L,
                    HistogramSnapshot.empty(),
                    HistogramSnapshot.empty(),
                    DistributionSnapshot.empty(),
                    DistributionSnapshot.empty(),
                    DistributionSnapshot.empty(),
                    DistributionSnapshot.empty(),
                    HistogramSnapshot.empty(),
                    HistogramSnapshot.empty(),
                    0L,
                    0L,
                    0L,
                    DistributionSnapshot.empty(),
                    DistributionSnapshot.empty(),
                    DistributionSnapshot.empty()
            );
        }
    }

    /**
     * Capacity of every window; once a window holds 20,000 samples each new one evicts the oldest,
     * so percentiles describe only the latest 20,000 records of that metric.
     */
    private static final int MAX_SAMPLES = 20_000;

    /**
     * These counters are only ever incremented within this class, so they hold totals since this
     * instance was created, unlike the windows, which forget old samples.
     */
    private final AtomicLong durabilityBatchCount = new AtomicLong();
    private final AtomicLong durabilityBatchFailureCount = new AtomicLong();
    private final AtomicLong durabilityBatchDeadlineHitCount = new AtomicLong();
    private final AtomicLong durabilityBatchMaxSizeHitCount = new AtomicLong();
    private final AtomicLong runtimeApplyBudgetExhaustedCount = new AtomicLong();
    private final AtomicLong runtimeApplySuccessCount = new AtomicLong();
    private final AtomicLong runtimeApplyFailureCount = new AtomicLong();

    /**
     * Two kinds of window: batch size and queue-depth windows hold plain counts read as
     * histograms, and the windows whose names end in Nanos hold durations read as millisecond
     * distributions.
     */
    private final SampleWindow durabilityBatchSize = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow durabilityQueueDepth = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow durabilityBatchAppendNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow durabilityBatchFsyncNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow durabilityTradeQueueWaitNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow durabilityTradeDurableAckNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow runtimeApplyQueueDepth = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow runtimeApplyPerTick = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow runtimeApplyQueueDrainNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow runtimeApplyNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow runtimePlayerCompletionNanos = new SampleWindow(MAX_SAMPLES);

    /**
     * One call per committed batch: it counts the batch and adds one sample to each of four
     * windows, so those four windows stay the same length until they fill up.
     */
    void recordDurabilityBatchCommitted(int batchSize, int queueDepth, long appendNanos, long fsyncNanos) {
        durabilityBatchCount.incrementAndGet();
        durabilityBatchSize.add(batchSize);
        durabilityQueueDepth.add(queueDepth);
        durabilityBatchAppendNanos.add(appendNanos);
        durabilityBatchFsyncNanos.add(fsyncNanos);
    }

    void recordDurabilityBatchFailed() {
        durabilityBatchFailureCount.incrementAndGet();
    }

    void recordDurabilityDeadlineHit() {
        durabilityBatchDeadlineHitCount.incrementAndGet();
    }

    void recordDurabilityMaxSizeHit() {
        durabilityBatchMaxSizeHitCount.incrementAndGet();
    }

    void recordDurabilityTradeQueueWait(long queueWaitNanos) {
        durabilityTradeQueueWaitNanos.add(queueWaitNanos);
    }

    void recordDurabilityTradeAck(long durableAckNanos) {
        durabilityTradeDurableAckNanos.add(durableAckNanos);
    }

    void recordRuntimeApplyQueueDepth(int queueDepth) {
        runtimeApplyQueueDepth.add(queueDepth);
    }

    void recordRuntimeApplyPerTick(int processedThisTick) {
        runtimeApplyPerTick.add(processedThisTick);
    }

    void recordRuntimeApplyBudgetExhausted() {
        runtimeApplyBudgetExhaustedCount.incrementAndGet();
    }

    void recordRuntimeApplyQueueDrain(long drainNanos) {
        runtimeApplyQueueDrainNanos.add(drainNanos);
    }

    void recordRuntimeApply(long applyNanos) {
        runtimeApplyNanos.add(applyNanos);
    }

    void recordRuntimePlayerCompletion(long playerCompletionNanos) {
        runtimePlayerCompletionNanos.add(playerCompletionNanos);
    }

    /**
     * Each terminal apply outcome increments exactly one of the two counters, so success plus
     * failure counts the outcomes recorded so far.
     */
    void recordRuntimeApplyTerminal(boolean success) {
        if (success) {
            runtimeApplySuccessCount.incrementAndGet();
        } else {
            runtimeApplyFailureCount.incrementAndGet();
        }
    }

    /**
     * Each window is locked only while it builds its own summary, so recording into other windows
     * can continue during the snapshot.
     */
    @NotNull Snapshot snapshot() {
        return new Snapshot(
                durabilityBatchCount.get(),
                durabilityBatchFailureCount.get(),
                durabilityBatchDeadlineHitCount.get(),
                durabilityBatchMaxSizeHitCount.get(),
                durabilityBatchSize.histogramSnapshot(),
                durabilityQueueDepth.histogramSnapshot(),
                durabilityBatchAppendNanos.distributionSnapshot(),
                durabilityBatchFsyncNanos.distributionSnapshot(),
                durabilityTradeQueueWaitNanos.distributionSnapshot(),
                durabilityTradeDurableAckNanos.distributionSnapshot(),
                runtimeApplyQueueDepth.histogramSnapshot(),
                runtimeApplyPerTick.histogramSnapshot(),
                runtimeApplyBudgetExhaustedCount.get(),
                runtimeApplySuccessCount.get(),
                runtimeApplyFailureCount.get(),
                runtimeApplyQueueDrainNanos.distributionSnapshot(),
                runtimeApplyNanos.distributionSnapshot(),
                runtimePlayerCompletionNanos.distributionSnapshot()
        );
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the default locale is; for example,
     * a p50 of 1.5 ms prints as p50=1.50.
     */
    public static @NotNull String formatDistribution(@NotNull DistributionSnapshot snapshot) {
        return String.format(
                Locale.ROOT,
                "samples=%d min=%.2f avg=%.2f p50=%.2f p95=%.2f p99=%.2f max=%.2f",
                snapshot.samples(),
                snapshot.minMillis(),
                snapshot.avgMillis(),
                snapshot.p50Millis(),
                snapshot.p95Millis(),
                snapshot.p99Millis(),
                snapshot.maxMillis()
        );
    }

    public static @NotNull String formatHistogram(@NotNull HistogramSnapshot snapshot) {
        // Either check alone triggers the fixed empty text, so a record with counts but samples of
        // zero is also shown as empty.
        if (snapshot.samples() == 0 || snapshot.counts().isEmpty()) {
            return "samples=0 histogram=empty";
        }
        List<String> parts = new ArrayList<>(snapshot.counts().size());
        // Entries appear in the order of the map, which histogramSnapshot keeps ascending.
        snapshot.counts().forEach((value, count) -> parts.add(value + ":" + count));
        return "samples=" + snapshot.samples() + " histogram=" + String.join(",", parts);
    }

    /**
     * Fixed-capacity FIFO of non-negative longs; every method is synchronized on the window, so
     * add and both summaries never see the deque half-updated.
     */
    private static final class SampleWindow {
        private final int maxSamples;
        private final ArrayDeque<Long> samples;

        private SampleWindow(int maxSamples) {
            // At least 1, because with a capacity of 0 the full check in add would always pass and
            // removeFirst would throw on the empty deque.
            this.maxSamples = Math.max(1, maxSamples);
            this.samples = new ArrayDeque<>(this.maxSamples);
        }

        synchronized void add(long value) {
            // Removing from the head and adding at the tail keeps the deque in arrival order, so
            // the oldest sample is always the one evicted.
            if (samples.size() >= maxSamples) {
                samples.removeFirst();
            }
            // A negative input such as -5 is stored as 0, so minimums and histogram keys are never
            // below zero.
            samples.addLast(Math.max(0L, value));
        }

        synchronized @NotNull DistributionSnapshot distributionSnapshot() {
            if (samples.isEmpty()) {
                return DistributionSnapshot.empty();
            }
            // Sorting a copy leaves the deque in arrival order, which eviction depends on.
            List<Long> sorted = new ArrayList<>(samples);
            sorted.sort(Comparator.naturalOrder());
            long total = 0L;
            for (Long sample : sorted) {
                total += sample;
            }
            // The average is computed as a double before conversion, so it goes through the double
            // toMillis overload and keeps its fractional nanoseconds.
            return new DistributionSnapshot(
                    sorted.size(),
                    toMillis(sorted.getFirst()),
                    toMillis(total / (double) sorted.size()),
                    toMillis(percentile(sorted, 50)),
                    toMillis(percentile(sorted, 95)),
                    toMillis(percentile(sorted, 99)),
                    toMillis(sorted.getLast())
            );
        }

        synchronized @NotNull HistogramSnapshot histogramSnapshot() {
            if (samples.isEmpty()) {
                return HistogramSnapshot.empty();
            }
            Map<Integer, Integer> counts = new TreeMap<>();
            for (Long sample : samples) {
                // Samples are already non-negative, so only the upper end needs limiting; clamping
                // to Integer.MAX_VALUE means toIntExact cannot throw for large values.
                int bucket = Math.toIntExact(Math.min(Integer.MAX_VALUE, sample));
                counts.merge(bucket, 1, Integer::sum);
            }
            // TreeMap keeps the keys in ascending order, which formatHistogram relies on when it
            // prints them.
            return new HistogramSnapshot(samples.size(), Collections.unmodifiableMap(counts));
        }

        /**
         * Nearest-rank percentile: index = ceil(p/100 × n) - 1, kept within 0 to n-1. For n=4 and
         * p=50 the index is 1, the second-smallest value; for n=10 and p=99 it is ceil(9.9)-1 = 9,
         * the maximum; for n=1 every percentile is that single value.
         */
        private static long percentile(@NotNull List<Long> sorted, int percentile) {
            int index = Math.min(
                    sorted.size() - 1,
                    Math.max(0, (int) Math.ceil((percentile / 100.0D) * sorted.size()) - 1)
            );
            return sorted.get(index);
        }

        /**
         * Used for min, max and the percentiles, which are exact sample values.
         */
        private static double toMillis(long nanos) {
            return nanos / 1_000_000.0D;
        }

        /**
         * Overload for the average, so dividing the double total does not go through long
         * truncation.
         */
        private static double toMillis(double nanos) {
            return nanos / 1_000_000.0D;
        }
    }
}
