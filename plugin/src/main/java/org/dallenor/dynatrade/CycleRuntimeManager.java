/*
 * Runs the market's batch pricing cycles. A timer or a manual call computes a cycle under a lock,
 * hands the resulting payload to a single-threaded durability worker whose callbacks are routed
 * through the platform scheduler's runSync, and applies the result once persistence reports back.
 * The shared cycleState moves from IDLE to PERSISTING, then CONFIRMING and CLEANUP_PENDING, and
 * back to IDLE; a new cycle starts only from IDLE. cycleGeneration advances only after a
 * successful persist. Stopping halts the scheduler, closes the worker and forces the state to
 * IDLE, with an optional final save of market state and pending signals.
 */
package org.dallenor.dynatrade;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.analytics.MarketAnalyticsHistoryService;
import org.dallenor.dynatrade.analytics.MarketAnalyticsService;
import org.dallenor.dynatrade.analytics.MarketTrendEngineService;
import org.dallenor.dynatrade.feature.FeatureFailureSink;
import org.dallenor.dynatrade.feature.FeatureRegistry;
import org.dallenor.dynatrade.market.AsyncCycleDurabilityWorker;
import org.dallenor.dynatrade.market.BatchCycleProcessor;
import org.dallenor.dynatrade.market.BatchScheduler;
import org.dallenor.dynatrade.market.CycleCoordinator;
import org.dallenor.dynatrade.market.CycleDurabilityWorker;
import org.dallenor.dynatrade.market.CyclePersistencePayload;
import org.dallenor.dynatrade.market.CycleState;
import org.dallenor.dynatrade.market.CycleTriggerType;
import org.dallenor.dynatrade.market.MarketSignal;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TransactionBuffer;
import org.dallenor.dynatrade.persistence.StoreBackedCyclePersistenceGateway;
import org.dallenor.dynatrade.platform.PlatformScheduler;
import org.dallenor.dynatrade.pricing.CycleCheckpointStore;
import org.dallenor.dynatrade.pricing.MarketStateStore;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.trade.TradeMetrics;

public final class CycleRuntimeManager {

    /**
     * Compute-time thresholds in milliseconds for logCycleComputeBudget: above 5 logs at fine,
     * from 50 at warning, from 100 at severe; a 60 ms compute therefore logs a warning.
     */
    private static final double CYCLE_COMPUTE_BUDGET_MS = 5.0;
    private static final double CYCLE_COMPUTE_WARN_MS = 50.0;
    private static final double CYCLE_COMPUTE_ERROR_MS = 100.0;

    private final JavaPlugin plugin;
    private final PlatformScheduler platformScheduler;
    /**
     * Generation counter and state holder are passed in rather than created here, so other holders
     * of the same objects see every change made by this class.
     */
    private final AtomicLong cycleGeneration;
    private final AtomicReference<CycleState> cycleState;
    /**
     * Serializes runBatchCycle and both persistence callbacks, so a callback never interleaves
     * with a new cycle's compute or with another callback.
     */
    private final ReentrantLock cycleLock = new ReentrantLock();
    private final PricingService pricingService;
    private final TransactionBuffer transactionBuffer;
    private final MarketStateStore marketStateStore;
    private final PendingSignalStore pendingSignalStore;
    private final CycleCheckpointStore checkpointStore;
    private final TradeRuntimeManager tradeRuntime;
    private final GuiRuntimeManager guiRuntime;
    private final MarketAnalyticsService marketAnalyticsService;
    private final MarketAnalyticsHistoryService marketAnalyticsHistoryService;
    private final MarketTrendEngineService marketTrendEngineService;
    private final FeatureRegistry featureRegistry;
    private final FeatureFailureSink featureFailureSink;
    private final BatchCycleProcessor batchCycleProcessor;
    private final BatchScheduler batchScheduler;
    private final CycleMetrics cycleMetrics = new CycleMetrics();
    private final CycleCoordinator cycleCoordinator;
    /**
     * Volatile because shutdown sets it to null and runBatchCycle lazily rebuilds it.
     */
    private volatile CycleDurabilityWorker cycleDurabilityWorker;
    /**
     * Owned by this class: replaced each time a worker is created and shut down together with it.
     */
    private ExecutorService cycleDurabilityExecutor;

    public CycleRuntimeManager(
        @NotNull JavaPlugin plugin,
        @NotNull PlatformScheduler platformScheduler,
        @NotNull AtomicLong cycleGeneration,
        @NotNull AtomicReference<CycleState> cycleState,
        @NotNull PricingService pricingService,
        @NotNull TransactionBuffer transactionBuffer,
        @NotNull MarketStateStore marketStateStore,
        @NotNull PendingSignalStore pendingSignalStore,
        @NotNull CycleCheckpointStore checkpointStore,
        @NotNull TradeRuntimeManager tradeRuntime,
        @NotNull GuiRuntimeManager guiRuntime,
        @NotNull MarketAnalyticsService marketAnalyticsService,
        @NotNull MarketAnalyticsHistoryService marketAnalyticsHistoryService,
        @NotNull MarketTrendEngineService marketTrendEngineService,
        @NotNull FeatureRegistry featureRegistry,
        @NotNull FeatureFailureSink featureFailureSink
    ) {
        this.plugin = plugin;
        this.platformScheduler = platformScheduler;
        this.cycleGeneration = cycleGeneration;
        this.cycleState = cycleState;
        this.pricingService = pricingService;
        this.transactionBuffer = transactionBuffer;
        this.marketStateStore = marketStateStore;
        this.pendingSignalStore = pendingSignalStore;
        this.checkpointStore = checkpointStore;
        this.tradeRuntime = tradeRuntime;
        this.guiRuntime = guiRuntime;
        this.marketAnalyticsService = marketAnalyticsService;
        this.marketAnalyticsHistoryService = marketAnalyticsHistoryService;
        this.marketTrendEngineService = marketTrendEngineService;
        this.featureRegistry = featureRegistry;
        this.featureFailureSink = featureFailureSink;
        this.batchCycleProcessor = new BatchCycleProcessor();
        // The scheduler drives TIME-triggered cycles through onBatchCycle.
        this.batchScheduler = new BatchScheduler(plugin, platformScheduler, this::onBatchCycle);
        this.cycleCoordinator = createCycleCoordinator();
        // Creating the worker first runs shutdownCycleDurabilityWorker, which on this first call
        // only sets the state to IDLE.
        this.cycleDurabilityWorker = createCycleDurabilityWorker();
    }

    public void start() {
        batchScheduler.start();
    }

    /**
     * The scheduler and worker are stopped before the save, so no new cycle starts while state is
     * being written.
     */
    public void stopAndPersist() {
        stopWithoutPersisting();
        persistState();
    }

    /**
     * Both saves are always attempted before the results are combined; true only when both
     * succeed.
     */
    public boolean persistState() {
        boolean marketPersisted = pricingService.savePersistedState(marketStateStore, cycleGeneration.get());
        boolean pendingPersisted = persistPendingSignals();
        return marketPersisted && pendingPersisted;
    }

    /**
     * Leaves cycleState at IDLE even if a persist was in flight.
     */
    public void stopWithoutPersisting() {
        batchScheduler.stop();
        shutdownCycleDurabilityWorker();
    }

    /**
     * True means a payload was submitted for persistence, not that it was persisted; false means
     * the request was rejected or compute produced nothing.
     */
    public boolean forceCycle() {
        return runBatchCycle(CycleTriggerType.MANUAL);
    }

    public boolean isIdle() {
        return cycleState.get() == CycleState.IDLE;
    }

    public long generation() {
        return cycleGeneration.get();
    }

    public int pendingSignalCount() {
        return transactionBuffer.trackedItemCount();
    }

    public boolean isSchedulerRunning() {
        return batchScheduler.isRunning();
    }

    public long secondsUntilNextCycle() {
        return batchScheduler.secondsUntilNextRun();
    }

    @NotNull
    public TradeMetrics.DistributionSnapshot cycleComputeMetricsSnapshot() {
        return cycleMetrics.computeSnapshot();
    }

    @NotNull
    public Map<String, MarketSignal> snapshotPendingSignalsForReload() {
        return transactionBuffer.snapshotPendingSignals();
    }

    private void onBatchCycle() {
        runBatchCycle(CycleTriggerType.TIME);
    }

    /**
     * Steps under the lock: reject unless idle, ensure a worker exists, drain queued trade
     * applies, compute, then hand off to persistence.
     */
    private boolean runBatchCycle(@NotNull CycleTriggerType triggerType) {
        cycleLock.lock();
        try {
            // The logged generation is the one that would have run, e.g. current 7 logs 8.
            if (!isIdle()) {
                plugin.getLogger().warning(
                    "[cycle] generation=" + (cycleGeneration.get() + 1L)
                        + " trigger=" + triggerType
                        + " status=REJECTED reason=cycle-in-progress state=" + cycleState.get()
                );
                return false;
            }
            // Rebuilds the worker after stopWithoutPersisting nulled it, so a forced cycle after a
            // stop still has somewhere to persist.
            if (cycleDurabilityWorker == null) {
                cycleDurabilityWorker = createCycleDurabilityWorker();
            }
            // Queued trade applies are drained before compute runs.
            int drainedApplies = tradeRuntime.drainPendingAppliesBeforeCycle();
            if (drainedApplies > 0) {
                plugin.getLogger().fine("[runtime] drained pending applies before cycle count=" + drainedApplies + ".");
            }
            CyclePersistencePayload persistencePayload = cycleCoordinator.compute(cycleGeneration.get(), triggerType).orElse(null);
            // An empty result leaves the state IDLE, so the next trigger can try again.
            if (persistencePayload == null) {
                return false;
            }
            // Set before submitting, so any trigger arriving before the callback is rejected by
            // the idle check.
            cycleState.set(CycleState.PERSISTING);
            cycleDurabilityWorker.submit(persistencePayload, this::handleCyclePersistenceResult);
            return true;
        } finally {
            cycleLock.unlock();
        }
    }

    @NotNull
    private CycleCoordinator createCycleCoordinator() {
        return new CycleCoordinator(
            batchCycleProcessor,
            transactionBuffer,
            pricingService,
            plugin.getLogger(),
            "[cycle] ",
            () -> plugin.getConfig().getBoolean("pricing.batch-empty-log-enabled", false),
            () -> plugin.getConfig().getBoolean("pricing.batch-drain-summary-log-enabled", true),
            () -> plugin.getConfig().getBoolean("pricing.batch-pricing-summary-log-enabled", true),
            featureRegistry,
            featureFailureSink
        );
    }

    @NotNull
    private CycleDurabilityWorker createCycleDurabilityWorker() {
        shutdownCycleDurabilityWorker();
        // One thread runs persist and cleanup tasks one at a time in submission order; it is a
        // daemon so it does not keep the JVM alive.
        cycleDurabilityExecutor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "DynaTrade-CycleDurability");
            thread.setDaemon(true);
            return thread;
        });
        return new AsyncCycleDurabilityWorker(
            cycleDurabilityExecutor,
            runnable -> platformScheduler.runSync(runnable),
            new StoreBackedCyclePersistenceGateway(
                checkpointStore,
                marketStateStore,
                pendingSignalStore,
                pricingService
            ),
            plugin.getLogger()
        );
    }

    /**
     * Handles the worker's persistence outcome: on failure it rolls back and returns to IDLE; on
     * success it advances the generation, applies prices and refreshes dependents, then queues
     * cleanup.
     */
    private void handleCyclePersistenceResult(@NotNull CycleDurabilityWorker.CyclePersistResult result) {
        cycleLock.lock();
        try {
            CyclePersistencePayload payload = result.payload();
            long confirmStartedAtNanos = System.nanoTime();
            if (!result.success()) {
                // Rolls back to the pre-cycle snapshot; the generation is not advanced on this
                // path.
                cycleCoordinator.restoreSnapshot(payload);
                // A null error is mapped to an empty message, which matches no key, so it and
                // every message other than checkpoint-save-failed count as aborted-market-state.
                cycleCoordinator.onPersistenceAborted(
                    "checkpoint-save-failed".equals(result.error() == null ? "" : result.error().getMessage())
                        ? "aborted-checkpoint"
                        : "aborted-market-state",
                    payload
                );
                // Only a market-state failure gets this extra warning.
                if ("market-state-save-failed".equals(result.error() == null ? "" : result.error().getMessage())) {
                    plugin.getLogger().warning(
                        "[cycle] generation=" + payload.nextGeneration()
                            + " trigger=" + payload.triggerType()
                            + " status=PENDING reason=checkpoint-retained-for-recovery"
                    );
                }
                // Back to IDLE so the next trigger can run a fresh cycle.
                cycleState.set(CycleState.IDLE);
                return;
            }

            // Success order matters: coordinator persist callbacks, then the generation bump, then
            // pricing, analytics and GUI refreshes that read the applied result.
            cycleState.set(CycleState.CONFIRMING);
            cycleCoordinator.onCheckpointPersisted(payload);
            cycleCoordinator.onMarketStatePersisted(payload);
            // The generation advances only here, after both persistence stages are acknowledged.
            cycleGeneration.set(payload.nextGeneration());
            pricingService.applyCycleResult(payload.pricingResult());
            pricingService.refreshSnapshot();
            marketAnalyticsService.refresh();
            // Appends the analytics snapshot just refreshed on the previous line, so history
            // reflects this cycle's prices.
            marketAnalyticsHistoryService.append(marketAnalyticsService.snapshot());
            marketTrendEngineService.refresh();
            guiRuntime.refreshOpenMarketData(payload.pricingResult());
            cycleCoordinator.onRuntimeApplied(payload);
            // Confirm time counts from the start of this handler; integer division truncates, so
            // 2.9 ms logs as 2.
            long confirmElapsedMillis = (System.nanoTime() - confirmStartedAtNanos) / 1_000_000L;
            // Only successful cycles feed the compute distribution.
            cycleMetrics.recordCompute(payload.computeElapsedNanos());
            double computeElapsedMillis = payload.computeElapsedNanos() / 1_000_000.0;
            // Total time spans compute, worker queueing, persistence and confirmation, measured
            // from the cycle's start.
            long totalElapsedMillis = (System.nanoTime() - payload.cycleStartedAtNanos()) / 1_000_000L;
            plugin.getLogger().fine(
                "[cycle] generation=" + payload.nextGeneration()
                    + " trigger=" + payload.triggerType()
                    + " stage-breakdown computeMs=" + String.format(Locale.ROOT, "%.2f", computeElapsedMillis)
                    + " persistMs=" + result.workerMillis()
                    + " confirmMs=" + confirmElapsedMillis
                    + " totalMs=" + totalElapsedMillis
            );
            logCycleComputeBudget(payload, computeElapsedMillis);
            // CLEANUP_PENDING lasts only for the summary log; IDLE is set before cleanup is
            // submitted, so a new cycle can begin while cleanup runs.
            cycleState.set(CycleState.CLEANUP_PENDING);
            cycleCoordinator.logCycleSummary(payload);
            cycleState.set(CycleState.IDLE);
            cycleDurabilityWorker.submitCleanup(
                payload.nextGeneration(),
                cleanupResult -> handleCycleCleanupResult(payload, cleanupResult)
            );
        } finally {
            cycleLock.unlock();
        }
    }

    /**
     * The generation has already advanced, so a cleanup failure is logged with status PERSISTED
     * and not rolled back; onFinalizeCompleted runs either way.
     */
    private void handleCycleCleanupResult(
        @NotNull CyclePersistencePayload payload,
        @NotNull CycleDurabilityWorker.CycleCleanupResult cleanupResult
    ) {
        cycleLock.lock();
        try {
            cycleCoordinator.onFinalizeCompleted(payload);
            if (!cleanupResult.success()) {
                plugin.getLogger().warning(
                    "[cycle] generation=" + payload.nextGeneration()
                        + " trigger=" + payload.triggerType()
                        + " status=PERSISTED reason=cleanup-incomplete"
                );
            }
        } finally {
            cycleLock.unlock();
        }
    }

    /**
     * The worker is closed before its executor's shutdownNow interrupts any running task; the
     * state is then forced to IDLE whatever was in progress.
     */
    private void shutdownCycleDurabilityWorker() {
        if (cycleDurabilityWorker != null) {
            cycleDurabilityWorker.close();
            cycleDurabilityWorker = null;
        }
        if (cycleDurabilityExecutor != null) {
            cycleDurabilityExecutor.shutdownNow();
            cycleDurabilityExecutor = null;
        }
        cycleState.set(CycleState.IDLE);
    }

    /**
     * With no pending signals the store is cleared at the current generation; otherwise the
     * snapshot is saved under the next one, e.g. current 7 saves as 8.
     */
    private boolean persistPendingSignals() {
        Map<String, MarketSignal> pendingSignals = transactionBuffer.snapshotPendingSignals();
        if (pendingSignals.isEmpty()) {
            return pendingSignalStore.clear(cycleGeneration.get());
        }
        PendingSignalStore.PersistenceResult persistence = pendingSignalStore.save(pendingSignals, cycleGeneration.get() + 1L);
        if (!persistence.success()) {
            plugin.getLogger().warning(
                "[runtime] failed to persist pending signals snapshot generation="
                    + (cycleGeneration.get() + 1L)
                    + " reason=" + persistence.message()
            );
        }
        return persistence.success();
    }

    /**
     * Returns early at or below the 5 ms budget; above it, the severity grows with the overrun,
     * e.g. 120 ms logs at severe and 20 ms at fine.
     */
    private void logCycleComputeBudget(@NotNull CyclePersistencePayload payload, double computeElapsedMillis) {
        if (computeElapsedMillis <= CYCLE_COMPUTE_BUDGET_MS) {
            return;
        }
        String message = "[cycle] generation=" + payload.nextGeneration()
            + " trigger=" + payload.triggerType()
            + " cycle-compute-budget-exceeded computeMs=" + String.format(Locale.ROOT, "%.2f", computeElapsedMillis)
            + " targetMs=" + String.format(Locale.ROOT, "%.2f", CYCLE_COMPUTE_BUDGET_MS);
        if (computeElapsedMillis >= CYCLE_COMPUTE_ERROR_MS) {
            plugin.getLogger().severe(message);
        } else if (computeElapsedMillis >= CYCLE_COMPUTE_WARN_MS) {
            plugin.getLogger().warning(message);
        } else {
            plugin.getLogger().fine(message);
        }
    }

}
