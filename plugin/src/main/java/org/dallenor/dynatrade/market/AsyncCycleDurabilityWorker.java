/*
 * Runs cycle persistence and cleanup on the given executor and reports each outcome through
 * mainThreadHandoff, so callbacks run wherever that consumer sends them. submit saves the
 * checkpoint and then the market state. submitCleanup clears pending signals, prunes the pending
 * journal up to a generation and clears the checkpoint. After close, new submissions never reach
 * the executor and get a failed result through the handoff instead; tasks already handed to the
 * executor still run, and the order between jobs depends on the executor supplied.
 */
package org.dallenor.dynatrade.market;

import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.persistence.CyclePersistenceGateway;

public final class AsyncCycleDurabilityWorker implements CycleDurabilityWorker {
    private static final String LOG_CYCLE = "[cycle] ";

    private final Executor serialExecutor;
    private final Consumer<Runnable> mainThreadHandoff;
    private final CyclePersistenceGateway persistenceGateway;
    private final Logger logger;
    /**
     * Volatile so that close on one thread is seen by submit on another; it is checked only when a
     * job is submitted.
     */
    private volatile boolean closed;

    public AsyncCycleDurabilityWorker(
            @NotNull Executor serialExecutor,
            @NotNull Consumer<Runnable> mainThreadHandoff,
            @NotNull CyclePersistenceGateway persistenceGateway,
            @NotNull Logger logger
    ) {
        this.serialExecutor = serialExecutor;
        this.mainThreadHandoff = mainThreadHandoff;
        this.persistenceGateway = persistenceGateway;
        this.logger = logger;
    }

    @Override
    public void submit(
            @NotNull CyclePersistencePayload payload,
            @NotNull Consumer<CyclePersistResult> onMainThreadConfirm
    ) {
        // Even a refused job answers through the handoff, with success false, the payload's next
        // generation, an IllegalStateException and 0 ms, so callers always get their callback the
        // same way.
        if (closed) {
            mainThreadHandoff.accept(() -> onMainThreadConfirm.accept(new CyclePersistResult(
                    false,
                    payload.nextGeneration(),
                    payload,
                    new IllegalStateException("cycle-durability-worker-closed"),
                    0L
            )));
            return;
        }

        serialExecutor.execute(() -> persist(payload, onMainThreadConfirm));
    }

    @Override
    public void submitCleanup(
            long generation,
            @NotNull Consumer<CycleCleanupResult> onMainThreadComplete
    ) {
        if (closed) {
            mainThreadHandoff.accept(() -> onMainThreadComplete.accept(new CycleCleanupResult(false, generation, 0L)));
            return;
        }

        serialExecutor.execute(() -> cleanup(generation, onMainThreadComplete));
    }

    @Override
    public void close() {
        closed = true;
    }

    /**
     * The checkpoint is saved before the market state, and the market state is not attempted if
     * the checkpoint fails. A false return becomes an exception so that the single catch records
     * every failure. Catching Throwable means the confirm callback is still handed off after an
     * Error.
     */
    private void persist(
            @NotNull CyclePersistencePayload payload,
            @NotNull Consumer<CyclePersistResult> onMainThreadConfirm
    ) {
        long startedAt = System.nanoTime();
        boolean success = false;
        Throwable error = null;

        try {
            if (!persistenceGateway.saveCheckpoint(payload.checkpoint())) {
                throw new IllegalStateException("checkpoint-save-failed");
            }

            if (!persistenceGateway.saveMarketState(payload.pricingResult())) {
                throw new IllegalStateException("market-state-save-failed");
            }

            success = true;
        } catch (Throwable throwable) {
            error = throwable;
            logger.warning(LOG_CYCLE + "generation=" + payload.nextGeneration()
                    + " trigger=" + payload.triggerType()
                    + " status=ABORTED reason=" + throwable.getMessage());
        }

        // Copied into finals so the lambdas below can capture them.
        final boolean persisted = success;
        final Throwable failure = error;
        // Whole milliseconds by integer division: 2,500,000 ns gives 2 ms.
        final long workerMillis = (System.nanoTime() - startedAt) / 1_000_000L;
        // The supplier form builds the message only when FINE logging is enabled.
        logger.fine(() -> LOG_CYCLE + "generation=" + payload.nextGeneration()
                + " stage=persist workerMs=" + workerMillis + " success=" + persisted);

        mainThreadHandoff.accept(() -> onMainThreadConfirm.accept(new CyclePersistResult(
                persisted,
                payload.nextGeneration(),
                payload,
                failure,
                workerMillis
        )));
    }

    /**
     * Each of the three steps runs even if an earlier one returns false, and any false clears
     * success. A thrown exception skips the remaining steps, but the completion callback is still
     * handed off.
     */
    private void cleanup(long generation, @NotNull Consumer<CycleCleanupResult> onMainThreadComplete) {
        long startedAt = System.nanoTime();
        boolean success = true;

        try {
            if (!persistenceGateway.clearPendingSignals(generation)) {
                logger.warning(LOG_CYCLE + "failed to clear pending payload after generation=" + generation + ".");
                success = false;
            }

            if (!persistenceGateway.prunePendingJournalUpToGeneration(generation)) {
                logger.warning(LOG_CYCLE + "failed to prune pending journal after generation=" + generation + ".");
                success = false;
            }

            if (!persistenceGateway.clearCheckpoint()) {
                logger.warning(LOG_CYCLE + "failed to clear prepared checkpoint after generation=" + generation + ".");
                success = false;
            }
        } catch (Throwable throwable) {
            success = false;
            logger.warning(LOG_CYCLE + "generation=" + generation
                    + " status=PERSISTED reason=cleanup-failed error=" + throwable.getMessage());
        }

        final boolean cleanupOk = success;
        final long workerMillis = (System.nanoTime() - startedAt) / 1_000_000L;
        logger.fine(() -> LOG_CYCLE + "generation=" + generation
                + " stage=cleanup workerMs=" + workerMillis + " success=" + cleanupOk);
        mainThreadHandoff.accept(() -> onMainThreadComplete.accept(new CycleCleanupResult(
                cleanupOk,
                generation,
                workerMillis
        )));
    }
}
