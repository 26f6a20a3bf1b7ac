/*
 * Runs the compute half of a market cycle and reports each later persistence phase to the
 * registered cycle features. compute drains the transaction buffer into a snapshot for the next
 * generation, prices it through the pricing service and bundles both into a
 * CyclePersistencePayload. Callers then pass that payload back through the on... methods as each
 * persistence step finishes, or to restoreSnapshot to return its drained signals to the buffer.
 * Every phase is announced as a CycleContext to each cycle feature in registry order, and the
 * logging flags are read from suppliers at each call, so they can change between cycles.
 */
package org.dallenor.dynatrade.market;

import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.feature.AfterPricingCycleContext;
import org.dallenor.dynatrade.feature.AfterSnapshotCycleContext;
import org.dallenor.dynatrade.feature.BasicCycleContext;
import org.dallenor.dynatrade.feature.CycleContext;
import org.dallenor.dynatrade.feature.CycleFeature;
import org.dallenor.dynatrade.feature.FeatureFailureSink;
import org.dallenor.dynatrade.feature.FeatureIsolation;
import org.dallenor.dynatrade.feature.FeatureRegistry;
import org.dallenor.dynatrade.pricing.CycleCheckpoint;
import org.dallenor.dynatrade.pricing.CyclePricingResult;
import org.dallenor.dynatrade.pricing.PricingService;

public final class CycleCoordinator {

    private final BatchCycleProcessor batchCycleProcessor;
    private final TransactionBuffer transactionBuffer;
    private final PricingService pricingService;
    private final Logger logger;
    private final String cycleLogPrefix;
    /**
     * These three suppliers are queried on every log decision rather than cached, so a change
     * takes effect on the next cycle.
     */
    private final BooleanSupplier emptyLoggingEnabled;
    private final BooleanSupplier drainSummaryLoggingEnabled;
    private final BooleanSupplier pricingSummaryLoggingEnabled;
    private final FeatureRegistry featureRegistry;
    private final FeatureFailureSink featureFailureSink;

    public CycleCoordinator(@NotNull BatchCycleProcessor batchCycleProcessor,
                            @NotNull TransactionBuffer transactionBuffer,
                            @NotNull PricingService pricingService,
                            @NotNull Logger logger,
                            @NotNull String cycleLogPrefix,
                            @NotNull BooleanSupplier emptyLoggingEnabled,
                            @NotNull BooleanSupplier drainSummaryLoggingEnabled,
                            @NotNull BooleanSupplier pricingSummaryLoggingEnabled) {
        // This form uses an empty feature registry and a sink that ignores failures, so feature
        // dispatch does nothing.
        this(
                batchCycleProcessor,
                transactionBuffer,
                pricingService,
                logger,
                cycleLogPrefix,
                emptyLoggingEnabled,
                drainSummaryLoggingEnabled,
                pricingSummaryLoggingEnabled,
                FeatureRegistry.empty(),
                FeatureFailureSink.ignore()
        );
    }

    public CycleCoordinator(@NotNull BatchCycleProcessor batchCycleProcessor,
                            @NotNull TransactionBuffer transactionBuffer,
                            @NotNull PricingService pricingService,
                            @NotNull Logger logger,
                            @NotNull String cycleLogPrefix,
                            @NotNull BooleanSupplier emptyLoggingEnabled,
                            @NotNull BooleanSupplier drainSummaryLoggingEnabled,
                            @NotNull BooleanSupplier pricingSummaryLoggingEnabled,
                            @NotNull FeatureRegistry featureRegistry,
                            @NotNull FeatureFailureSink featureFailureSink) {
        this.batchCycleProcessor = batchCycleProcessor;
        this.transactionBuffer = transactionBuffer;
        this.pricingService = pricingService;
        this.logger = logger;
        this.cycleLogPrefix = cycleLogPrefix;
        this.emptyLoggingEnabled = emptyLoggingEnabled;
        this.drainSummaryLoggingEnabled = drainSummaryLoggingEnabled;
        this.pricingSummaryLoggingEnabled = pricingSummaryLoggingEnabled;
        this.featureRegistry = featureRegistry;
        this.featureFailureSink = featureFailureSink;
    }

    @NotNull
    public Optional<CyclePersistencePayload> compute(long currentGeneration,
                                                     @NotNull CycleTriggerType triggerType) {
        // The monotonic start time feeds the elapsed figure below and is stored in the payload,
        // whose constructor rejects values that are not positive.
        long cycleStartedAtNanos = System.nanoTime();
        // The caller's counter is not changed here; for example, currentGeneration 41 yields 42,
        // and 42 is used for the snapshot, every context and the payload.
        long nextGeneration = currentGeneration + 1L;
        dispatchCycleFeatures(new BasicCycleContext(
                "before-drain",
                nextGeneration,
                triggerType,
                System.currentTimeMillis()
        ));
        Optional<CycleSnapshot> drainedSnapshot = batchCycleProcessor.drainAndRotate(transactionBuffer, nextGeneration, triggerType);
        // A cycle is skipped only when nothing was drained and no mean reversion is pending;
        // pending reversion forces pricing to run even with no new trades.
        if (drainedSnapshot.isEmpty() && !pricingService.hasPendingMeanReversion()) {
            // MANUAL triggers always log the skip, so a requested cycle never ends silently.
            if (emptyLoggingEnabled.getAsBoolean() || triggerType == CycleTriggerType.MANUAL) {
                logger.info(cycleLogPrefix + "generation=" + nextGeneration + " trigger=" + triggerType + " status=SKIPPED reason=empty-buffer");
            }
            dispatchCycleFeatures(new BasicCycleContext(
                    "skipped-empty",
                    nextGeneration,
                    triggerType,
                    System.currentTimeMillis()
            ));
            // No payload means the caller has nothing to persist for this generation.
            return Optional.empty();
        }

        // An empty signal map lets pricing apply pending mean reversion; CycleSnapshot rejects a
        // generation of zero or less, so currentGeneration must be at least 0.
        CycleSnapshot snapshot = drainedSnapshot.orElseGet(() -> new CycleSnapshot(
                nextGeneration,
                triggerType,
                Map.of(),
                System.currentTimeMillis()
        ));
        dispatchCycleFeatures(new AfterSnapshotCycleContext(
                "after-snapshot",
                nextGeneration,
                triggerType,
                System.currentTimeMillis(),
                snapshot
        ));
        CyclePricingResult pricingResult = pricingService.calculateCycle(snapshot);
        dispatchCycleFeatures(new AfterPricingCycleContext(
                "after-pricing",
                nextGeneration,
                triggerType,
                System.currentTimeMillis(),
                pricingResult
        ));
        // The elapsed time covers the drain, every feature dispatch and pricing, but not
        // persistence.
        long computeElapsedNanos = System.nanoTime() - cycleStartedAtNanos;
        // The checkpoint is derived from the same pricing result, so both always describe the same
        // cycle.
        return Optional.of(new CyclePersistencePayload(
                nextGeneration,
                triggerType,
                snapshot,
                pricingResult,
                CycleCheckpoint.from(pricingResult),
                cycleStartedAtNanos,
                computeElapsedNanos
        ));
    }

    /**
     * Puts the per-item signals this payload drained back into the transaction buffer, so they can
     * be drained again in a later cycle.
     */
    public void restoreSnapshot(@NotNull CyclePersistencePayload payload) {
        transactionBuffer.restorePendingSignals(payload.snapshot().signalsByItem());
    }

    public void onCheckpointPersisted(@NotNull CyclePersistencePayload payload) {
        dispatchSimplePhase("after-checkpoint", payload);
    }

    public void onMarketStatePersisted(@NotNull CyclePersistencePayload payload) {
        dispatchSimplePhase("after-market-state", payload);
    }

    public void onRuntimeApplied(@NotNull CyclePersistencePayload payload) {
        dispatchSimplePhase("after-runtime-apply", payload);
    }

    public void onFinalizeCompleted(@NotNull CyclePersistencePayload payload) {
        dispatchSimplePhase("after-finalize", payload);
    }

    /**
     * The phase name is taken as given, with no check against the fixed names used elsewhere.
     */
    public void onPersistenceAborted(@NotNull String phase,
                                     @NotNull CyclePersistencePayload payload) {
        dispatchSimplePhase(phase, payload);
    }

    /**
     * Either flag enables the one combined line; the generation is read from the snapshot, which
     * compute builds with nextGeneration.
     */
    public void logCycleSummary(@NotNull CyclePersistencePayload payload) {
        if (drainSummaryLoggingEnabled.getAsBoolean() || pricingSummaryLoggingEnabled.getAsBoolean()) {
            logger.info(cycleLogPrefix
                    + "generation=" + payload.snapshot().generation()
                    + " trigger=" + payload.triggerType()
                    + " items=" + payload.snapshot().itemCount()
                    + " processed=" + payload.pricingResult().processedItems()
                    + " buyVolume=" + payload.snapshot().totalBuyVolume()
                    + " sellVolume=" + payload.snapshot().totalSellVolume()
                    + " totalVolume=" + payload.snapshot().totalVolume()
                    + " status=OK");
        }
    }

    /**
     * Each phase context gets a fresh wall-clock time taken at dispatch, not the time the cycle
     * was computed.
     */
    private void dispatchSimplePhase(@NotNull String phase,
                                     @NotNull CyclePersistencePayload payload) {
        dispatchCycleFeatures(new BasicCycleContext(
                phase,
                payload.nextGeneration(),
                payload.triggerType(),
                System.currentTimeMillis()
        ));
    }

    private void dispatchCycleFeatures(@NotNull CycleContext context) {
        // Returning early avoids iterating an empty registry on every phase.
        if (featureRegistry.cycleFeatures().isEmpty()) {
            return;
        }
        for (CycleFeature feature : featureRegistry.cycleFeatures()) {
            // Each feature's onCycle is wrapped by FeatureIsolation.runIsolated together with the
            // failure sink, one feature at a time in registry order.
            FeatureIsolation.runIsolated(feature, context, () -> feature.onCycle(context), featureFailureSink);
        }
    }
}
