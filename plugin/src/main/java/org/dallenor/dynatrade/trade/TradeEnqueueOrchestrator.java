/*
 * Admits prepared trades into the apply queue and carries each one through apply, journaling and
 * completion. enqueuePreparedTrade takes a per-player lock and an apply slot, then queues work
 * whose outcome lands in a private apply future. A successful apply is submitted to the durability
 * worker, and only the worker's acknowledgement records the transaction in the buffer and
 * publishes the durable event. enqueueApplyTask is a second entry point for callers that already
 * hold a reserved slot; there, the apply stage completes the caller's promise directly. Every
 * finishing path in this class calls the admission rollback, and results reach callers only
 * through TradeCompletion.
 */
package org.dallenor.dynatrade.trade;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.market.MarketTransaction;
import org.dallenor.dynatrade.market.TransactionBuffer;
import org.dallenor.dynatrade.market.TransactionType;
import org.dallenor.dynatrade.platform.PlatformScheduler;
import org.dallenor.dynatrade.trade.port.TradeFeedbackPort;

/**
 * Besides the player lock map, the class holds no trade state; every other field is a collaborator
 * injected by the caller.
 */
final class TradeEnqueueOrchestrator {

    private static final String LOG_TRADE = "[trade] ";

    private final TradeDurabilityWorker durabilityWorker;
    private final MarketTradeService.MainThreadExecutor mainThreadExecutor;
    private final ApplyBackpressure applyBackpressure;
    /**
     * When this is null there is no repeating drain, so each successful enqueue schedules one
     * drainTick on the main thread itself. The handle is only compared to null here.
     */
    @Nullable private final PlatformScheduler.TaskHandle applyDrainTask;
    private final TradeRuntimeRecorder runtimeRecorder;
    private final TradeLifecycleMetrics tradeLifecycleMetrics;
    private final TradePipeline tradePipeline;
    private final TradeJournalAssembler tradeJournalAssembler;
    private final TransactionBuffer transactionBuffer;
    private final TradeEventPublisher tradeEventPublisher;
    private final TradeFeedbackPort tradeFeedbackPort;
    private final TradeAdmissionMetrics tradeAdmissionMetrics;
    /**
     * Polled at admission and again inside the journal acknowledgement, so a trade applied just
     * before shutdown still ends on the journal-loss path.
     */
    private final BooleanSupplier shuttingDown;
    private final Logger logger;
    private final TradeApply tradeApply;
    private final TradeCompletion tradeCompletion;
    private final AdmissionRollback admissionRollback;
    /**
     * Used as a concurrent set of player ids that have a trade in flight from
     * enqueuePreparedTrade. The Boolean value is always TRUE and only presence matters.
     * putIfAbsent makes check-and-take a single atomic step across threads.
     */
    private final ConcurrentHashMap<UUID, Boolean> playerLocks = new ConcurrentHashMap<>();

    TradeEnqueueOrchestrator(@NotNull TradeDurabilityWorker durabilityWorker,
                             @NotNull MarketTradeService.MainThreadExecutor mainThreadExecutor,
                             @NotNull ApplyBackpressure applyBackpressure,
                             @Nullable PlatformScheduler.TaskHandle applyDrainTask,
                             @NotNull TradeRuntimeRecorder runtimeRecorder,
                             @NotNull TradeLifecycleMetrics tradeLifecycleMetrics,
                             @NotNull TradePipeline tradePipeline,
                             @NotNull TradeJournalAssembler tradeJournalAssembler,
                             @NotNull TransactionBuffer transactionBuffer,
                             @NotNull TradeEventPublisher tradeEventPublisher,
                             @NotNull TradeFeedbackPort tradeFeedbackPort,
                             @NotNull TradeAdmissionMetrics tradeAdmissionMetrics,
                             @NotNull BooleanSupplier shuttingDown,
                             @NotNull Logger logger,
                             @NotNull TradeApply tradeApply,
                             @NotNull TradeCompletion tradeCompletion,
                             @NotNull AdmissionRollback admissionRollback) {
        this.durabilityWorker = durabilityWorker;
        this.mainThreadExecutor = mainThreadExecutor;
        this.applyBackpressure = applyBackpressure;
        this.applyDrainTask = applyDrainTask;
        this.runtimeRecorder = runtimeRecorder;
        this.tradeLifecycleMetrics = tradeLifecycleMetrics;
        this.tradePipeline = tradePipeline;
        this.tradeJournalAssembler = tradeJournalAssembler;
        this.transactionBuffer = transactionBuffer;
        this.tradeEventPublisher = tradeEventPublisher;
        this.tradeFeedbackPort = tradeFeedbackPort;
        this.tradeAdmissionMetrics = tradeAdmissionMetrics;
        this.shuttingDown = shuttingDown;
        this.logger = logger;
        this.tradeApply = tradeApply;
        this.tradeCompletion = tradeCompletion;
        this.admissionRollback = admissionRollback;
    }

    /**
     * Returns true only when the trade reached the apply queue. On false, the promise has already
     * been completed through TradeCompletion with LOCKED, VALIDATION_FAILED or IO_FAILURE. Checks
     * run in a fixed order (player lock, apply slot, shutdown), so each later rejection must undo
     * what the earlier steps took.
     */
    boolean enqueuePreparedTrade(@NotNull MarketTradeService.TradeSignal signal,
                                 @NotNull CompletableFuture<MarketTradeService.TradeResult> promise) {
        tradeLifecycleMetrics.recordDurabilityEnqueued(signal);
        // A non-null previous value means another trade of this player is still in flight. This
        // branch must not release the lock, because the lock belongs to that other trade.
        if (playerLocks.putIfAbsent(signal.playerId(), Boolean.TRUE) != null) {
            tradeLifecycleMetrics.recordServerRejected(signal.operationId(), "player-lock-held");
            tradeFeedbackPort.message(signal.playerId(), MessageKey.TRADE_ALREADY_PROCESSING);
            tradeFeedbackPort.playError(signal.playerId());
            admissionRollback.rollback(signal.operationId());
            tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.LOCKED);
            return false;
        }
        // From here on the lock is held, so every rejection below calls releasePlayerLock.
        if (!applyBackpressure.reserveSlot()) {
            tradeAdmissionMetrics.recordQueueFullRejection();
            logger.warning(LOG_TRADE + "apply queue full before trade effects; rejecting trade"
                    + " operationId=" + signal.operationId()
                    + " item=" + signal.itemKey()
                    + " type=" + signal.transactionType());
            tradeFeedbackPort.message(signal.playerId(), MessageKey.TRADE_ADMISSION_GLOBAL_FULL);
            tradeFeedbackPort.playError(signal.playerId());
            tradeLifecycleMetrics.recordAdmissionRejected(signal.operationId(), "apply-queue-full");
            admissionRollback.rollback(signal.operationId());
            releasePlayerLock(signal);
            tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.VALIDATION_FAILED);
            return false;
        }
        // Shutdown is checked after the slot is reserved, so this branch gives the slot back
        // before failing with IO_FAILURE.
        if (shuttingDown.getAsBoolean()) {
            applyBackpressure.releaseReservedSlot();
            tradeLifecycleMetrics.recordDurabilityFailed(signal, "plugin-shutting-down");
            admissionRollback.rollback(signal.operationId());
            releasePlayerLock(signal);
            tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.IO_FAILURE);
            return false;
        }

        tradeLifecycleMetrics.recordApplyEnqueued(signal);
        // The apply stage completes this private future instead of the caller's promise. That lets
        // the callback below journal a successful apply before the caller ever sees SUCCESS.
        CompletableFuture<MarketTradeService.TradeResult> applyPromise = new CompletableFuture<>();
        applyPromise.whenComplete((result, exception) -> {
            if (exception != null) {
                logger.severe(LOG_TRADE + "prepared trade apply future failed"
                        + " operationId=" + signal.operationId()
                        + " item=" + signal.itemKey()
                        + " type=" + signal.transactionType()
                        + " reason=" + exception.getMessage());
                // An exception from apply, including one thrown synchronously and caught in the
                // task below, ends as BUKKIT_FAILURE with no journal entry.
                finishWithoutJournal(signal, promise, MarketTradeService.TradeResult.BUKKIT_FAILURE);
                return;
            }

            if (result != MarketTradeService.TradeResult.SUCCESS) {
                // PENDING_CREDIT is reported to the caller as SUCCESS, but it skips the journal,
                // the transaction buffer and the durable event.
                if (result == MarketTradeService.TradeResult.PENDING_CREDIT) {
                    finishDeferredCredit(signal, promise);
                    return;
                }
                // Any other non-success result from apply is passed to the caller unchanged.
                finishWithoutJournal(signal, promise, result);
                return;
            }

            persistAppliedTrade(signal, promise);
        });
        boolean queued = applyBackpressure.enqueue(new ApplyBackpressure.ApplyTask(
                signal,
                System.nanoTime(),
                promise,
                () -> {
                    // A RuntimeException thrown synchronously by apply is routed into
                    // applyPromise, so it takes the same failure path as an asynchronous failure.
                    try {
                        tradeApply.apply(signal, applyPromise);
                    } catch (RuntimeException exception) {
                        applyPromise.completeExceptionally(exception);
                    }
                }
        ));
        // enqueue can still refuse after reserveSlot succeeded. In that case the slot, the
        // admission and the player lock are all undone, and the trade ends as IO_FAILURE.
        if (!queued) {
            applyBackpressure.releaseReservedSlot();
            logger.severe(LOG_TRADE + "reserved apply slot was lost before queue materialization"
                    + " operationId=" + signal.operationId()
                    + " item=" + signal.itemKey()
                    + " type=" + signal.transactionType());
            sendTransactionFailed(signal);
            tradeFeedbackPort.playError(signal.playerId());
            tradeAdmissionMetrics.recordDurabilityFailure();
            admissionRollback.rollback(signal.operationId());
            releasePlayerLock(signal);
            tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.IO_FAILURE);
            return false;
        }
        tradePipeline.dispatch(
                "after-apply-queued",
                signal.itemKey(),
                signal.transactionType(),
                signal.quantity(),
                signal.quote(),
                signal.totalPrice(),
                signal.generation(),
                signal.occurredAtEpochMillis()
        );
        // Without a repeating drain task nothing else would run the queued task, so one drainTick
        // is scheduled on the main thread.
        if (this.applyDrainTask == null) {
            this.mainThreadExecutor.execute(this.applyBackpressure::drainTick);
        }
        return true;
    }

    /**
     * Queues an apply using the caller's durableCommittedAtNanos as the task time, where
     * enqueuePreparedTrade passes the current System.nanoTime(). The caller must already hold an
     * apply slot, because the failure branches release one without reserving it here. This path
     * neither takes nor releases a player lock. tradeApply completes the caller's promise
     * directly, with no journaling step afterwards.
     */
    void enqueueApplyTask(@NotNull MarketTradeService.TradeSignal signal,
                          @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
                          long durableCommittedAtNanos) {
        if (shuttingDown.getAsBoolean()) {
            applyBackpressure.releaseReservedSlot();
            tradeLifecycleMetrics.recordDurabilityFailed(signal, "plugin-shutting-down");
            admissionRollback.rollback(signal.operationId());
            tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.IO_FAILURE);
            return;
        }
        tradeLifecycleMetrics.recordApplyEnqueued(signal);
        boolean queued = applyBackpressure.enqueue(new ApplyBackpressure.ApplyTask(
                signal,
                durableCommittedAtNanos,
                promise,
                () -> {
                    try {
                        tradeApply.apply(signal, promise);
                    } finally {
                        // The finally block runs the admission rollback as soon as apply returns
                        // or throws. An exception from apply still propagates to whatever runs the
                        // task.
                        admissionRollback.rollback(signal.operationId());
                    }
                }
        ));
        // Same recovery as in enqueuePreparedTrade, except that there is no player lock to
        // release.
        if (!queued) {
            applyBackpressure.releaseReservedSlot();
            logger.severe(LOG_TRADE + "reserved apply slot was lost before queue materialization"
                    + " operationId=" + signal.operationId()
                    + " item=" + signal.itemKey()
                    + " type=" + signal.transactionType());
            sendTransactionFailed(signal);
            tradeFeedbackPort.playError(signal.playerId());
            tradeAdmissionMetrics.recordDurabilityFailure();
            admissionRollback.rollback(signal.operationId());
            tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.IO_FAILURE);
            return;
        }
        tradePipeline.dispatch(
                "after-apply-queued",
                signal.itemKey(),
                signal.transactionType(),
                signal.quantity(),
                signal.quote(),
                signal.totalPrice(),
                signal.generation(),
                signal.occurredAtEpochMillis()
        );
        if (this.applyDrainTask == null) {
            this.mainThreadExecutor.execute(this.applyBackpressure::drainTick);
        }
    }

    /**
     * Journals with no-op hooks; used by the apply callback and by the two-argument recovery
     * entry.
     */
    private void persistAppliedTrade(@NotNull MarketTradeService.TradeSignal signal,
                                     @NotNull CompletableFuture<MarketTradeService.TradeResult> promise) {
        persistAppliedTrade(signal, promise, () -> { }, ignored -> { });
    }

    /**
     * Submits the journal entry, and the trade then finishes in one of two ways. The worker's
     * success callback records the buffer entry, publishes the event and completes SUCCESS. The
     * worker's failure callback, or any RuntimeException thrown while building or submitting the
     * entry, goes to finishAfterJournalLoss instead. In both cases the caller's hook runs first,
     * guarded so its exception cannot stop completion, and then the admission is rolled back and
     * the player lock released.
     */
    private void persistAppliedTrade(@NotNull MarketTradeService.TradeSignal signal,
                                     @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
                                     @NotNull Runnable onDurableSuccess,
                                     @NotNull Consumer<String> onDurabilityFailure) {
        try {
            durabilityWorker.submit(
                    tradeJournalAssembler.toJournalEntry(signal),
                    ignoredBatchWaitNanos -> {
                        // If shutdown began while the entry was being written, the acknowledgement
                        // is treated as a journal loss, so nothing is recorded in the buffer or
                        // published.
                        if (shuttingDown.getAsBoolean()) {
                            notifyDurabilityFailure(signal, onDurabilityFailure, "plugin-shutting-down-after-apply");
                            finishAfterJournalLoss(signal, promise, "plugin-shutting-down-after-apply");
                            return;
                        }
                        tradeLifecycleMetrics.recordDurableAck(signal);
                        // Only a durable acknowledgement reaches the transaction buffer; failed,
                        // rejected and deferred-credit trades never do.
                        transactionBuffer.record(MarketTransaction.of(
                                signal.itemKey(),
                                signal.quantity(),
                                signal.transactionType(),
                                signal.playerId()
                        ));
                        publishDurableTradeFact(signal);
                        tradePipeline.dispatch(
                                "after-durable-publish",
                                signal.itemKey(),
                                signal.transactionType(),
                                signal.quantity(),
                                signal.quote(),
                                signal.totalPrice(),
                                signal.generation(),
                                signal.occurredAtEpochMillis()
                        );
                        notifyDurableSuccess(signal, onDurableSuccess);
                        admissionRollback.rollback(signal.operationId());
                        releasePlayerLock(signal);
                        tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.SUCCESS);
                    },
                    reason -> mainThreadExecutor.execute(() -> {
                        notifyDurabilityFailure(signal, onDurabilityFailure, reason);
                        finishAfterJournalLoss(signal, promise, reason);
                    })
            );
        } catch (RuntimeException exception) {
            // For example, an IllegalStateException thrown by submit becomes the reason
            // "journal-enqueue-exception:IllegalStateException".
            String reason = "journal-enqueue-exception:" + exception.getClass().getSimpleName();
            notifyDurabilityFailure(signal, onDurabilityFailure, reason);
            finishAfterJournalLoss(signal, promise, reason);
        }
    }

    /**
     * Runs the caller's success hook and logs a RuntimeException instead of rethrowing it, so the
     * completion steps after it still run.
     */
    private void notifyDurableSuccess(@NotNull MarketTradeService.TradeSignal signal,
                                      @NotNull Runnable onDurableSuccess) {
        try {
            onDurableSuccess.run();
        } catch (RuntimeException exception) {
            logger.severe(LOG_TRADE + "durable success callback failed"
                    + " operationId=" + signal.operationId()
                    + " reason=" + exception.getClass().getSimpleName());
        }
    }

    /**
     * Same guard for the failure hook: a throwing hook is logged, and finishAfterJournalLoss still
     * runs afterwards.
     */
    private void notifyDurabilityFailure(@NotNull MarketTradeService.TradeSignal signal,
                                         @NotNull Consumer<String> onDurabilityFailure,
                                         @NotNull String reason) {
        try {
            onDurabilityFailure.accept(reason);
        } catch (RuntimeException exception) {
            logger.severe(LOG_TRADE + "durability failure callback failed"
                    + " operationId=" + signal.operationId()
                    + " reason=" + exception.getClass().getSimpleName());
        }
    }

    /**
     * Journals a trade whose effects were already applied, skipping the lock check, slot
     * reservation and apply queue. It still releases the lock for the signal's player when it
     * finishes.
     */
    void persistRecoveredAppliedTrade(@NotNull MarketTradeService.TradeSignal signal,
                                      @NotNull CompletableFuture<MarketTradeService.TradeResult> promise) {
        persistAppliedTrade(signal, promise);
    }

    /**
     * Same as the overload above, with the given hooks run before completion on success or
     * failure.
     */
    void persistRecoveredAppliedTrade(@NotNull MarketTradeService.TradeSignal signal,
                                      @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
                                      @NotNull Runnable onDurableSuccess,
                                      @NotNull Consumer<String> onDurabilityFailure) {
        persistAppliedTrade(signal, promise, onDurableSuccess, onDurabilityFailure);
    }

    /**
     * The trade's effects have already happened, so the caller still receives SUCCESS. Only the
     * metrics, the log and the after-io-failure pipeline stage record that the journal entry was
     * lost, and the transaction buffer is left unchanged.
     */
    private void finishAfterJournalLoss(@NotNull MarketTradeService.TradeSignal signal,
                                        @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
                                        @NotNull String reason) {
        tradeLifecycleMetrics.recordDurabilityFailed(signal, reason);
        logger.severe(LOG_TRADE
                + "journal append failed after trade effects; signal will not enter buffer"
                + " operationId=" + signal.operationId()
                + " item=" + signal.itemKey()
                + " type=" + signal.transactionType()
                + " reason=" + reason);
        tradePipeline.dispatch(
                "after-io-failure",
                signal.itemKey(),
                signal.transactionType(),
                signal.quantity(),
                signal.quote(),
                signal.totalPrice(),
                signal.generation(),
                signal.occurredAtEpochMillis()
        );
        tradeAdmissionMetrics.recordDurabilityFailure();
        admissionRollback.rollback(signal.operationId());
        releasePlayerLock(signal);
        tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.SUCCESS);
    }

    /**
     * Used when apply failed or was rejected; nothing was journaled, and the result is passed
     * through as given.
     */
    private void finishWithoutJournal(@NotNull MarketTradeService.TradeSignal signal,
                                      @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
                                      @NotNull MarketTradeService.TradeResult result) {
        admissionRollback.rollback(signal.operationId());
        releasePlayerLock(signal);
        tradeCompletion.complete(signal, promise, result);
    }

    /**
     * Reports SUCCESS while leaving out every durable step that persistAppliedTrade would perform.
     */
    private void finishDeferredCredit(@NotNull MarketTradeService.TradeSignal signal,
                                      @NotNull CompletableFuture<MarketTradeService.TradeResult> promise) {
        admissionRollback.rollback(signal.operationId());
        releasePlayerLock(signal);
        tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.SUCCESS);
    }

    /**
     * Removes by player id alone, not by operation, so whichever trade calls this frees the player
     * for the next one. It is also reachable from outside this class.
     */
    void releasePlayerLock(@NotNull MarketTradeService.TradeSignal signal) {
        playerLocks.remove(signal.playerId());
    }

    /**
     * Counts players currently holding a lock. ConcurrentHashMap.size is only an estimate while
     * other threads are changing the map.
     */
    int activePlayerLockCount() {
        return playerLocks.size();
    }

    /**
     * Publishing failures are logged as a warning and swallowed, so the trade still completes
     * SUCCESS. The unit price follows the direction (buy price for BUY, sell price otherwise), and
     * both prices become two-decimal strings. The server id is always the literal "local-server".
     */
    private void publishDurableTradeFact(@NotNull MarketTradeService.TradeSignal signal) {
        try {
            tradeEventPublisher.publishDurableTradeFact(new TradeEventPublisher.DurableTradeEvent(
                    signal.operationId(),
                    signal.occurredAtEpochMillis(),
                    signal.generation(),
                    signal.playerId().toString(),
                    signal.playerName(),
                    signal.itemKey(),
                    signal.transactionType(),
                    signal.quantity(),
                    TradeIdentityHelper.quotedUnitPrice(signal.quote(), signal.transactionType()),
                    TradeIdentityHelper.decimalString(signal.totalPrice()),
                    "local-server",
                    signal.worldName()
            ));
        } catch (RuntimeException exception) {
            logger.warning(LOG_TRADE + "durable trade event publish failed"
                    + " operationId=" + signal.operationId()
                    + " reason=" + exception.getMessage());
        }
    }

    /**
     * BUY gets the buy failure message; every other transaction type gets the sell one.
     */
    private void sendTransactionFailed(@NotNull MarketTradeService.TradeSignal signal) {
        tradeFeedbackPort.message(
                signal.playerId(),
                signal.transactionType() == TransactionType.BUY
                        ? MessageKey.BUY_TRANSACTION_FAILED
                        : MessageKey.SELL_TRANSACTION_FAILED
        );
    }

    /**
     * Performs a trade's effects and is expected to complete the given future. A RuntimeException
     * thrown here is converted into a failed future only on the enqueuePreparedTrade path.
     */
    @FunctionalInterface
    interface TradeApply {
        void apply(@NotNull MarketTradeService.TradeSignal signal,
                   @NotNull CompletableFuture<MarketTradeService.TradeResult> promise);
    }

    /**
     * Receives the trade's operation id on every finishing path in this class.
     */
    @FunctionalInterface
    interface AdmissionRollback {
        void rollback(@NotNull String operationId);
    }

    /**
     * Delivers a trade's final result. This class never completes a caller's promise itself; it
     * always goes through this interface.
     */
    @FunctionalInterface
    interface TradeCompletion {
        void complete(@NotNull MarketTradeService.TradeSignal signal,
                      @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
                      @NotNull MarketTradeService.TradeResult result);
    }
}
