/*
 * Follows each trade through its stages, from command receipt to the server's final outcome and
 * the player's confirmation, and gathers counters, latency distributions and volume totals. The
 * trade service calls the record methods as a trade moves on. Each call finds or creates the
 * trade's trace in activeTrades, stamps a System.nanoTime on it under the trace's own lock, and
 * adds the time since an earlier stage to a bounded sample window. Server and client outcomes are
 * each fixed as terminal states, and a trace is dropped once both are set. snapshot() copies
 * everything into an immutable Snapshot, and the static formatters render parts of it as JSON
 * text.
 */
package org.dallenor.dynatrade.trade;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.TransactionType;

public final class TradeLifecycleMetrics {
    /**
     * Each latency window keeps only the newest 20,000 durations, so distributions describe recent
     * trades rather than the whole uptime.
     */
    private static final int MAX_SAMPLES = 20_000;
    /**
     * Only the three most recent apply failures are kept as detailed samples, while every failure
     * still counts in applyFailureReasons.
     */
    private static final int MAX_FAILURE_SAMPLES = 3;

    /**
     * These names are written into TradeTrace terminal-state fields and also serve as keys in
     * serverTerminalStates and clientTerminalStates.
     */
    static final String SERVER_REJECTED = "SERVER_REJECTED";
    static final String SERVER_DURABILITY_FAILED = "SERVER_DURABILITY_FAILED";
    static final String SERVER_APPLY_FAILED = "SERVER_APPLY_FAILED";
    static final String SERVER_APPLIED = "SERVER_APPLIED";
    static final String SERVER_COMPENSATED = "SERVER_COMPENSATED";
    static final String CLIENT_CONFIRMED = "CLIENT_CONFIRMED";
    static final String CLIENT_DISCONNECTED_BEFORE_CONFIRMATION = "CLIENT_DISCONNECTED_BEFORE_CONFIRMATION";
    static final String CLIENT_UNKNOWN = "CLIENT_UNKNOWN";

    /**
     * Holds traces for trades still missing a server or client terminal state, and maybeCleanup
     * removes each entry once both are set.
     */
    private final ConcurrentHashMap<String, TradeTrace> activeTrades = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> counters = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> serverTerminalStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> clientTerminalStates = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> disconnectPhases = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, LongAdder> applyFailureReasons = new ConcurrentHashMap<>();
    /**
     * Kept at no more than MAX_FAILURE_SAMPLES entries by addApplyFailureSample, with the oldest
     * entries dropped first.
     */
    private final ConcurrentLinkedDeque<ApplyFailureSample> applyFailureSamples = new ConcurrentLinkedDeque<>();

    /**
     * The windows store raw nanosecond durations, which are turned into milliseconds only when a
     * snapshot is built.
     */
    private final SampleWindow admissionNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow durableAckNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow waitBeforeApplyNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow applyStageNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow completionStageNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow serverTotalNanos = new SampleWindow(MAX_SAMPLES);
    private final SampleWindow clientTotalNanos = new SampleWindow(MAX_SAMPLES);

    /**
     * These totals add up signal quantities, not event counts, so one ack for 64 items adds 64.
     */
    private final AtomicLong durableAckVolumeTotal = new AtomicLong();
    private final AtomicLong applySuccessVolumeTotal = new AtomicLong();
    private final AtomicLong compensationVolumeTotal = new AtomicLong();

    void recordCommandReceived(
            @NotNull String tradeId,
            @NotNull UUID playerId,
            @NotNull String playerName,
            @NotNull String itemKey,
            @NotNull TransactionType operation,
            int amount
    ) {
        // put replaces any trace already under this id, including a placeholder made by an earlier
        // stage call, and the timestamp taken here is the start point for the server and client
        // totals.
        activeTrades.put(tradeId, new TradeTrace(tradeId, playerId, playerName, itemKey, operation, amount, System.nanoTime()));
        incrementCounter("command_received");
    }

    void recordAdmissionAccepted(@NotNull String tradeId) {
        TradeTrace trace = trace(tradeId);
        synchronized (trace) {
            // Zero means the stage has not been stamped, so a repeated call adds no second sample,
            // although the counter below still grows on every call.
            if (trace.admissionAcceptedAtNanos == 0L) {
                trace.admissionAcceptedAtNanos = System.nanoTime();
                admissionNanos.add(trace.admissionAcceptedAtNanos - trace.commandReceivedAtNanos);
            }
        }
        incrementCounter("admission_accepted");
    }

    void recordAdmissionRejected(@NotNull String tradeId, @NotNull String reason) {
        incrementCounter("admission_rejected");
        // A rejection fixes both sides at once, with the client marked CLIENT_UNKNOWN and not
        // disconnect-related, so the second mark lets maybeCleanup drop the trace.
        markServerTerminal(tradeId, SERVER_REJECTED, reason);
        markClientTerminal(tradeId, CLIENT_UNKNOWN, false);
    }

    void recordServerRejected(@NotNull String tradeId, @NotNull String reason) {
        markServerTerminal(tradeId, SERVER_REJECTED, reason);
        markClientTerminal(tradeId, CLIENT_UNKNOWN, false);
    }

    void recordDurabilityEnqueued(@NotNull MarketTradeService.TradeSignal signal) {
        // Called only so that a trace exists for the operation, creating a placeholder if the
        // command was never recorded.
        trace(signal.operationId());
        incrementCounter("durability_enqueued");
    }

    void recordDurableAck(@NotNull MarketTradeService.TradeSignal signal) {
        TradeTrace trace = trace(signal.operationId());
        synchronized (trace) {
            if (trace.durableAckAtNanos == 0L) {
                trace.durableAckAtNanos = System.nanoTime();
                // If admission was never stamped, the durable-ack latency is measured from command
                // receipt instead.
                long start = trace.admissionAcceptedAtNanos > 0L ? trace.admissionAcceptedAtNanos : trace.commandReceivedAtNanos;
                durableAckNanos.add(trace.durableAckAtNanos - start);
                trace.durableAcked = true;
            }
        }
        // Added on every call, outside the first-time guard above, so a repeated ack for the same
        // trade adds its quantity again.
        durableAckVolumeTotal.addAndGet(signal.quantity());
        incrementCounter("durable_ack");
    }

    void recordDurabilityFailed(@NotNull MarketTradeService.TradeSignal signal, @NotNull String reason) {
        incrementCounter("durability_failed");
        markServerTerminal(signal.operationId(), SERVER_DURABILITY_FAILED, reason);
        markClientTerminal(signal.operationId(), CLIENT_UNKNOWN, false);
    }

    void recordApplyEnqueued(@NotNull MarketTradeService.TradeSignal signal) {
        incrementCounter("apply_enqueued");
    }

    void recordApplyStarted(@NotNull MarketTradeService.TradeSignal signal) {
        TradeTrace trace = trace(signal.operationId());
        synchronized (trace) {
            if (trace.applyStartedAtNanos == 0L) {
                trace.applyStartedAtNanos = System.nanoTime();
                // Waiting time runs from the durable ack, or from command receipt when no ack was
                // stamped.
                long start = trace.durableAckAtNanos > 0L ? trace.durableAckAtNanos : trace.commandReceivedAtNanos;
                waitBeforeApplyNanos.add(trace.applyStartedAtNanos - start);
            }
        }
        incrementCounter("apply_started");
    }

    void recordApplySuccess(@NotNull MarketTradeService.TradeSignal signal) {
        TradeTrace trace = trace(signal.operationId());
        synchronized (trace) {
            long now = System.nanoTime();
            // Without a recorded apply start, no apply-stage sample is taken, but the success is
            // still stamped and marked.
            if (trace.applyStartedAtNanos > 0L) {
                applyStageNanos.add(now - trace.applyStartedAtNanos);
            }
            trace.applySuccessAtNanos = now;
            trace.applied = true;
        }
        applySuccessVolumeTotal.addAndGet(signal.quantity());
        incrementCounter("apply_success");
        // Runs after the trace lock is released, and markServerTerminal takes the lock again
        // itself.
        markServerTerminal(signal.operationId(), SERVER_APPLIED, "apply-success");
    }

    void recordApplyFailed(
            @NotNull MarketTradeService.TradeSignal signal,
            @NotNull String reason,
            boolean playerOnlineAtApply,
            boolean compensated
    ) {
        TradeTrace trace = trace(signal.operationId());
        synchronized (trace) {
            long now = System.nanoTime();
            if (trace.applyStartedAtNanos > 0L) {
                applyStageNanos.add(now - trace.applyStartedAtNanos);
            }
            trace.lastApplyFailureReason = reason;
            trace.playerOnlineAtApply = playerOnlineAtApply;
        }
        incrementCounter("apply_failed");
        // Reasons are grouped in normalized form, so "player offline" and "Player-Offline" both
        // count under PLAYER_OFFLINE.
        incrementMap(applyFailureReasons, normalizeReason(reason));
        addApplyFailureSample(new ApplyFailureSample(
                signal.operationId(),
                signal.playerName(),
                signal.transactionType().name(),
                signal.itemKey(),
                signal.quantity(),
                trace.durableAcked,
                playerOnlineAtApply,
                compensated,
                normalizeReason(reason)
        ));
        // A player who was offline at apply time is counted in a disconnect phase, chosen by
        // whether the trace had already been marked applied.
        if (!playerOnlineAtApply) {
            incrementDisconnectAfterAckOrApply(trace);
        }
        // SERVER_APPLY_FAILED is the one server state that a later call, such as
        // recordCompensationSuccess, can still replace.
        markServerTerminal(signal.operationId(), SERVER_APPLY_FAILED, reason);
    }

    void recordPlayerCompletionStarted(@NotNull MarketTradeService.TradeSignal signal) {
        TradeTrace trace = trace(signal.operationId());
        synchronized (trace) {
            if (trace.playerCompletionStartedAtNanos == 0L) {
                trace.playerCompletionStartedAtNanos = System.nanoTime();
            }
        }
        incrementCounter("player_completion_started");
    }

    void recordPlayerCompletionSent(@NotNull MarketTradeService.TradeSignal signal) {
        TradeTrace trace = trace(signal.operationId());
        synchronized (trace) {
            long now = System.nanoTime();
            // Completion time falls back from completion start to apply success to command
            // receipt, using the first of these that was stamped.
            long start = trace.playerCompletionStartedAtNanos > 0L
                    ? trace.playerCompletionStartedAtNanos
                    : (trace.applySuccessAtNanos > 0L ? trace.applySuccessAtNanos : trace.commandReceivedAtNanos);
            completionStageNanos.add(now - start);
        }
        incrementCounter("player_completion_sent");
        markClientTerminal(signal.operationId(), CLIENT_CONFIRMED, true);
    }

    void recordPlayerCompletionFailed(@NotNull MarketTradeService.TradeSignal signal, @NotNull String reason) {
        TradeTrace trace = trace(signal.operationId());
        synchronized (trace) {
            long now = System.nanoTime();
            long start = trace.playerCompletionStartedAtNanos > 0L
                    ? trace.playerCompletionStartedAtNanos
                    : (trace.applySuccessAtNanos > 0L ? trace.applySuccessAtNanos : trace.commandReceivedAtNanos);
            completionStageNanos.add(now - start);
        }
        incrementCounter("player_completion_failed");
        // Counted only when the trade both applied and still holds SERVER_APPLIED as its server
        // outcome.
        if (trace.applied && SERVER_APPLIED.equals(trace.serverTerminalState)) {
            incrementDisconnectPhase("disconnected_after_apply_before_completion");
            incrementCounter("completed_after_disconnect");
        }
        // Has no effect if the client side already has a terminal state, because
        // markClientTerminal keeps the first one.
        markClientTerminal(signal.operationId(), CLIENT_DISCONNECTED_BEFORE_CONFIRMATION, true);
    }

    void recordCompensationStarted(@NotNull MarketTradeService.TradeSignal signal) {
        incrementCounter("compensation_started");
    }

    void recordCompensationSuccess(@NotNull MarketTradeService.TradeSignal signal) {
        compensationVolumeTotal.addAndGet(signal.quantity());
        incrementCounter("compensation_success");
        markServerTerminal(signal.operationId(), SERVER_COMPENSATED, "compensation-success");
    }

    void recordCompensationFailed(@NotNull MarketTradeService.TradeSignal signal) {
        incrementCounter("compensation_failed");
    }

    @NotNull
    Snapshot snapshot() {
        // Each map and window is read on its own, so a snapshot taken while trades are being
        // recorded can mix values from slightly different moments.
        return new Snapshot(
                snapshotMap(counters),
                snapshotMap(serverTerminalStates),
                snapshotMap(clientTerminalStates),
                snapshotMap(disconnectPhases),
                snapshotMap(applyFailureReasons),
                List.copyOf(applyFailureSamples),
                admissionNanos.distributionSnapshot(),
                durableAckNanos.distributionSnapshot(),
                waitBeforeApplyNanos.distributionSnapshot(),
                applyStageNanos.distributionSnapshot(),
                completionStageNanos.distributionSnapshot(),
                serverTotalNanos.distributionSnapshot(),
                clientTotalNanos.distributionSnapshot(),
                durableAckVolumeTotal.get(),
                applySuccessVolumeTotal.get(),
                compensationVolumeTotal.get()
        );
    }

    @NotNull
    public static String formatCountMap(@NotNull Map<String, Long> values) {
        // With no entries the result is "{}"; otherwise it looks like
        // {"apply_success":3,"durable_ack":4}, in the map's own iteration order.
        if (values.isEmpty()) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, Long> entry : values.entrySet()) {
            if (!first) {
                builder.append(',');
            }
            // Keys are quoted and escaped, while values are written as bare numbers.
            builder.append('"')
                    .append(escapeJson(entry.getKey()))
                    .append('"')
                    .append(':')
                    .append(entry.getValue());
            first = false;
        }
        return builder.append('}').toString();
    }

    @NotNull
    public static String formatApplyFailureSamples(@NotNull List<ApplyFailureSample> samples) {
        if (samples.isEmpty()) {
            return "[]";
        }
        StringBuilder builder = new StringBuilder("[");
        boolean first = true;
        for (ApplyFailureSample sample : samples) {
            if (!first) {
                builder.append(',');
            }
            // Each sample becomes one object: string fields are quoted and escaped, and the amount
            // and flags are written raw.
            builder.append('{')
                    .append("\"tradeId\":\"").append(escapeJson(sample.tradeId())).append("\",")
                    .append("\"player\":\"").append(escapeJson(sample.player())).append("\",")
                    .append("\"operation\":\"").append(escapeJson(sample.operation())).append("\",")
                    .append("\"item\":\"").append(escapeJson(sample.item())).append("\",")
                    .append("\"amount\":").append(sample.amount()).append(',')
                    .append("\"durableAcked\":").append(sample.durableAcked()).append(',')
                    .append("\"playerOnlineAtApply\":").append(sample.playerOnlineAtApply()).append(',')
                    .append("\"compensated\":").append(sample.compensated()).append(',')
                    .append("\"reason\":\"").append(escapeJson(sample.reason())).append("\"")
                    .append('}');
            first = false;
        }
        return builder.append(']').toString();
    }

    private void incrementDisconnectAfterAckOrApply(@NotNull TradeTrace trace) {
        // The applied flag decides the phase, so a failure seen after a successful apply counts as
        // after-apply rather than after-ack.
        if (trace.applied) {
            incrementDisconnectPhase("disconnected_after_apply_before_completion");
        } else {
            incrementDisconnectPhase("disconnected_after_ack_before_apply");
        }
    }

    private void markServerTerminal(@NotNull String tradeId, @NotNull String terminalState, @NotNull String reason) {
        TradeTrace trace = trace(tradeId);
        synchronized (trace) {
            // The last reason is stored on every call, even when the terminal state below is kept
            // unchanged.
            trace.lastServerReason = reason;
            long now = System.nanoTime();
            // An apply failure may still be superseded, e.g. by a later compensation.
            if (trace.serverTerminalState == null || SERVER_APPLY_FAILED.equals(trace.serverTerminalState)) {
                // When an apply failure is replaced, the trade is counted under both states and
                // adds two server-total samples, one for each mark.
                trace.serverTerminalState = terminalState;
                serverTotalNanos.add(now - trace.commandReceivedAtNanos);
                incrementMap(serverTerminalStates, terminalState);
            }
        }
        maybeCleanup(trace);
    }

    private void markClientTerminal(@NotNull String tradeId, @NotNull String terminalState, boolean disconnectRelated) {
        TradeTrace trace = trace(tradeId);
        synchronized (trace) {
            long now = System.nanoTime();
            // The first client outcome wins, and a later call returns here without counting or
            // calling cleanup.
            if (trace.clientTerminalState != null) {
                return;
            }
            trace.clientTerminalState = terminalState;
            trace.clientDisconnectRelated = disconnectRelated;
            clientTotalNanos.add(now - trace.commandReceivedAtNanos);
            incrementMap(clientTerminalStates, terminalState);
        }
        maybeCleanup(trace);
    }

    // Drops the trace once both the server and the client side have reached a terminal state.
    private void maybeCleanup(@NotNull TradeTrace trace) {
        synchronized (trace) {
            if (trace.serverTerminalState == null || trace.clientTerminalState == null) {
                return;
            }
        }
        // remove(key, value) deletes the entry only if it still maps to this same trace, so a
        // newer trace put under the same id by recordCommandReceived is kept.
        activeTrades.remove(trace.tradeId, trace);
    }

    private void incrementCounter(@NotNull String counter) {
        incrementMap(counters, counter);
    }

    private void incrementDisconnectPhase(@NotNull String phase) {
        incrementMap(disconnectPhases, phase);
        // Each phase is counted twice, once in disconnectPhases and once in counters under the
        // same name.
        incrementCounter(phase);
    }

    private static void incrementMap(@NotNull ConcurrentHashMap<String, LongAdder> map, @NotNull String key) {
        // computeIfAbsent creates the adder at most once per key, even when threads race on a new
        // key.
        map.computeIfAbsent(key, ignored -> new LongAdder()).increment();
    }

    @NotNull
    private static Map<String, Long> snapshotMap(@NotNull ConcurrentHashMap<String, LongAdder> source) {
        if (source.isEmpty()) {
            return Map.of();
        }
        // Values are summed into a plain map and returned as an immutable copy, and an empty
        // source gives Map.of().
        Map<String, Long> result = new TreeMap<>();
        source.forEach((key, value) -> result.put(key, value.sum()));
        return Map.copyOf(result);
    }

    private void addApplyFailureSample(@NotNull ApplyFailureSample sample) {
        applyFailureSamples.addLast(sample);
        // Trims from the oldest end until at most MAX_FAILURE_SAMPLES remain, even if other
        // threads added entries in between.
        while (applyFailureSamples.size() > MAX_FAILURE_SAMPLES) {
            applyFailureSamples.pollFirst();
        }
    }

    // Returns the trace for the trade, creating a placeholder if the command was never recorded.
    @NotNull
    private TradeTrace trace(@NotNull String tradeId) {
        // A placeholder takes the time of the first stage seen as its receipt time, so its totals
        // are measured from that stage.
        return activeTrades.computeIfAbsent(tradeId, ignored -> new TradeTrace(
                tradeId,
                new UUID(0L, 0L),
                "<unknown>",
                "<unknown>",
                TransactionType.BUY,
                0,
                System.nanoTime()
        ));
    }

    @NotNull
    private static String normalizeReason(@NotNull String reason) {
        // Trims, upper-cases in Locale.ROOT and turns hyphens and spaces into underscores, so "
        // apply-timed out " becomes "APPLY_TIMED_OUT".
        return reason.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
    }

    @NotNull
    private static String escapeJson(@NotNull String value) {
        // Backslashes are escaped before quotes so that the backslashes added for quotes are not
        // doubled, and a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Immutable view of the metrics: counts by key, recent failure samples, latency distributions
     * in milliseconds and quantity totals.
     */
    public record Snapshot(
            @NotNull Map<String, Long> counters,
            @NotNull Map<String, Long> serverTerminalStates,
            @NotNull Map<String, Long> clientTerminalStates,
            @NotNull Map<String, Long> disconnectPhases,
            @NotNull Map<String, Long> applyFailureReasons,
            @NotNull List<ApplyFailureSample> applyFailureSamples,
            @NotNull TradeMetrics.DistributionSnapshot admissionMs,
            @NotNull TradeMetrics.DistributionSnapshot durableAckMs,
            @NotNull TradeMetrics.DistributionSnapshot waitBeforeApplyMs,
            @NotNull TradeMetrics.DistributionSnapshot applyStageMs,
            @NotNull TradeMetrics.DistributionSnapshot completionStageMs,
            @NotNull TradeMetrics.DistributionSnapshot serverTotalMs,
            @NotNull TradeMetrics.DistributionSnapshot clientTotalMs,
            long durableAckVolumeTotal,
            long applySuccessVolumeTotal,
            long compensationVolumeTotal
    ) {
        @NotNull
        public static Snapshot empty() {
            // Every map and list is empty, every distribution is empty and all three volume totals
            // are zero.
            return new Snapshot(
                    Map.of(),
                    Map.of(),
                    Map.of(),
                    Map.of(),
                    Map.of(),
                    List.of(),
                    TradeMetrics.DistributionSnapshot.empty(),
                    TradeMetrics.DistributionSnapshot.empty(),
                    TradeMetrics.DistributionSnapshot.empty(),
                    TradeMetrics.DistributionSnapshot.empty(),
                    TradeMetrics.DistributionSnapshot.empty(),
                    TradeMetrics.DistributionSnapshot.empty(),
                    TradeMetrics.DistributionSnapshot.empty(),
                    0L,
                    0L,
                    0L
            );
        }
    }

    /**
     * One apply failure as kept for reporting, with its reason already normalized.
     */
    public record ApplyFailureSample(
            @NotNull String tradeId,
            @NotNull String player,
            @NotNull String operation,
            @NotNull String item,
            int amount,
            boolean durableAcked,
            boolean playerOnlineAtApply,
            boolean compensated,
            @NotNull String reason
    ) {}

    /**
     * A bounded first-in, first-out buffer of durations, synchronized so that trade threads and
     * snapshot readers can share it.
     */
    private static final class SampleWindow {
        private final int maxSamples;
        private final ArrayDeque<Long> samples;

        private SampleWindow(int maxSamples) {
            // The capacity is at least one, so a zero or negative limit still keeps a single
            // sample.
            this.maxSamples = Math.max(1, maxSamples);
            this.samples = new ArrayDeque<>(this.maxSamples);
        }

        synchronized void add(long value) {
            // When full, the oldest sample is evicted before the new one is added.
            if (samples.size() >= maxSamples) {
                samples.removeFirst();
            }
            // Negative durations are stored as zero.
            samples.addLast(Math.max(0L, value));
        }

        @NotNull
        synchronized TradeMetrics.DistributionSnapshot distributionSnapshot() {
            if (samples.isEmpty()) {
                return TradeMetrics.DistributionSnapshot.empty();
            }

            // Sorting a copy leaves the deque in arrival order, at a cost of O(n log n) per
            // snapshot while the lock is held.
            List<Long> sorted = new ArrayList<>(samples);
            sorted.sort(Comparator.naturalOrder());

            long total = 0L;
            for (Long sample : sorted) {
                total += sample;
            }

            return new TradeMetrics.DistributionSnapshot(
                    sorted.size(),
                    toMillis(sorted.getFirst()),
                    toMillis((double) total / sorted.size()),
                    toMillis(percentile(sorted, 50)),
                    toMillis(percentile(sorted, 95)),
                    toMillis(percentile(sorted, 99)),
                    toMillis(sorted.getLast())
            );
        }

        private static long percentile(@NotNull List<Long> sorted, int percentile) {
            // Nearest rank: index = ceil(p/100 × n) − 1, clamped to the list. With n = 20, p95
            // gives ceil(19) − 1 = 18, the 19th smallest; with n = 1, every percentile gives index
            // 0.
            int index = Math.min(sorted.size() - 1, Math.max(0, (int) Math.ceil((percentile / 100.0) * sorted.size()) - 1));
            return sorted.get(index);
        }

        private static double toMillis(long nanos) {
            // Dividing nanoseconds by one million gives milliseconds, so 2,500,000 ns becomes 2.5
            // ms.
            return nanos / 1_000_000.0D;
        }

        private static double toMillis(double nanos) {
            return nanos / 1_000_000.0D;
        }
    }

    /**
     * Mutable state for one trade, read and written under synchronized(trace) by the record and
     * mark methods.
     */
    private static final class TradeTrace {
        private final String tradeId;
        private final UUID playerId;
        private final String playerName;
        private final String itemKey;
        private final TransactionType operation;
        private final int amount;
        private final long commandReceivedAtNanos;

        /**
         * A value of 0 means the stage has not been stamped yet, and the record methods test for
         * that before stamping or when picking a start time.
         */
        private long admissionAcceptedAtNanos;
        private long durableAckAtNanos;
        private long applyStartedAtNanos;
        private long applySuccessAtNanos;
        private long playerCompletionStartedAtNanos;

        private boolean durableAcked;
        private boolean applied;
        /**
         * Starts as true and is set only by recordApplyFailed, from the flag its caller passes.
         */
        private boolean playerOnlineAtApply = true;
        private String lastApplyFailureReason;
        private String lastServerReason;
        private String serverTerminalState;
        private String clientTerminalState;
        private boolean clientDisconnectRelated;

        private TradeTrace(
                @NotNull String tradeId,
                @NotNull UUID playerId,
                @NotNull String playerName,
                @NotNull String itemKey,
                @NotNull TransactionType operation,
                int amount,
                long commandReceivedAtNanos
        ) {
            this.tradeId = tradeId;
            this.playerId = playerId;
            this.playerName = playerName;
            this.itemKey = itemKey;
            this.operation = operation;
            this.amount = amount;
            this.commandReceivedAtNanos = commandReceivedAtNanos;
        }
    }
}
