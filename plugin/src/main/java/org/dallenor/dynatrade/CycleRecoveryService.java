/*
 * Startup recovery steps for the trading runtime, all static. They mark unresolved runtime
 * operations as APPLY_UNKNOWN and remove the buffered market signal for the item of each such
 * operation when one exists. They also recover or clear a prepared pricing-cycle checkpoint and
 * restore pending signals into the transaction buffer. The result from
 * recoverPreparedCycleIfNeeded decides whether restorePendingSignalsIfNeeded reads the pending
 * payload plus the journal, only the journal, or nothing. A null store or buffer makes a step
 * return a neutral value instead of failing.
 */
package org.dallenor.dynatrade;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.MarketSignal;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeRuntimeState;
import org.dallenor.dynatrade.market.TradeRuntimeStateEntry;
import org.dallenor.dynatrade.market.TradeRuntimeStateStore;
import org.dallenor.dynatrade.market.TransactionBuffer;
import org.dallenor.dynatrade.pricing.CycleCheckpoint;
import org.dallenor.dynatrade.pricing.CycleCheckpointStore;
import org.dallenor.dynatrade.pricing.MarketStateStore;
import org.dallenor.dynatrade.pricing.PricingService;

public final class CycleRecoveryService {

    private CycleRecoveryService() {
    }

    /**
     * A null store means runtime state is not tracked, so nothing is promoted. Otherwise the store
     * chooses which operations to promote, with nowSupplier passed through. The count is returned
     * and logged only when positive.
     */
    public static int promotePendingRuntimeApplyToUnknown(TradeRuntimeStateStore runtimeStateStore,
                                                           @NotNull Logger logger,
                                                           @NotNull LongSupplier nowSupplier) {
        if (runtimeStateStore == null) {
            return 0;
        }
        int promoted = runtimeStateStore.promotePendingRuntimeApplyToUnknown(nowSupplier);
        if (promoted > 0) {
            logger.warning("[startup] promoted unresolved runtime operations to APPLY_UNKNOWN count=" + promoted + ".");
        }
        return promoted;
    }

    /**
     * For each APPLY_UNKNOWN entry whose item still has a pending signal, this first persists a
     * COMPENSATED state and only then removes the signal. If that write fails, the signal stays in
     * the buffer. Entries with no item key or no signal count as noSignal and are left for manual
     * review. Failures to persist or to remove count only toward total.
     */
    @NotNull
    public static ApplyUnknownCompensationResult compensateUnknownAppliesIfNeeded(TradeRuntimeStateStore runtimeStateStore,
                                                                                    TransactionBuffer transactionBuffer,
                                                                                    @NotNull Logger logger) {
        if (runtimeStateStore == null || transactionBuffer == null) {
            return ApplyUnknownCompensationResult.empty();
        }
        List<TradeRuntimeStateEntry> unknownApplies = runtimeStateStore.loadByState(TradeRuntimeState.APPLY_UNKNOWN);
        if (unknownApplies.isEmpty()) {
            return ApplyUnknownCompensationResult.empty();
        }

        // Total buy plus sell volume in the buffer, taken before any removal. It is the baseline
        // for the impact warning at the end.
        long cycleVolume = transactionBuffer.snapshotPendingSignals().values().stream()
                .mapToLong(signal -> signal.buyVolume() + signal.sellVolume())
                .sum();

        int compensated = 0;
        int noSignal = 0;
        long removedVolume = 0L;
        for (TradeRuntimeStateEntry entry : unknownApplies) {
            String itemKey = entry.pendingRetryItemKey();
            // A missing or blank key cannot be matched to a buffered signal, so the entry is
            // reported like one without a signal.
            if (itemKey == null || itemKey.isBlank()) {
                noSignal++;
                logger.warning("[startup] APPLY_UNKNOWN requires manual review operationId=" + entry.operationId()
                        + " itemKey=unknown no market signal found; verify economy manually");
                continue;
            }
            if (!transactionBuffer.hasPendingSignal(itemKey)) {
                noSignal++;
                logger.warning("[startup] APPLY_UNKNOWN requires manual review operationId=" + entry.operationId()
                        + " itemKey=" + itemKey + " no market signal found; verify economy manually");
                continue;
            }

            boolean persisted = runtimeStateStore.append(TradeRuntimeStateEntry.compensated(
                    entry.operationId(),
                    System.currentTimeMillis(),
                    "startup-market-signal-compensation"
            ));
            if (!persisted) {
                logger.severe("[startup] failed to persist COMPENSATED runtime state operationId="
                        + entry.operationId() + " itemKey=" + itemKey
                        + "; signal retained in buffer to avoid data loss.");
                continue;
            }

            Optional<MarketSignal> removed = transactionBuffer.removePendingSignal(itemKey);
            // Removal can come back empty even though hasPendingSignal was true above. The
            // COMPENSATED record is already written, so this case is only logged and is not
            // counted.
            if (removed.isEmpty()) {
                logger.severe("[startup] COMPENSATED persisted but market signal was not removable operationId="
                        + entry.operationId() + " itemKey=" + itemKey);
                continue;
            }

            long quantity = removed.get().buyVolume() + removed.get().sellVolume();
            removedVolume += quantity;
            compensated++;
            logger.warning("[startup] removed market signal for APPLY_UNKNOWN operationId=" + entry.operationId()
                    + " itemKey=" + itemKey + " qty=" + quantity);
        }

        if (compensated > 0) {
            logger.warning("[startup] compensated APPLY_UNKNOWN market signals total=" + compensated + ".");
        }
        // Warns when removals exceed 10% of the starting volume. Example: cycleVolume 500 and
        // removedVolume 60 is above 50 and logs impactPercent=12.00. A zero baseline skips the
        // check, which avoids dividing by zero.
        if (cycleVolume > 0L && removedVolume > (cycleVolume / 10.0)) {
            logger.severe("[startup] APPLY_UNKNOWN compensation removed significant cycle volume removedVolume="
                    + removedVolume + " cycleVolume=" + cycleVolume + " impactPercent="
                    + String.format(Locale.ROOT, "%.2f", removedVolume * 100.0 / cycleVolume) + ".");
        }

        return new ApplyUnknownCompensationResult(compensated, noSignal, unknownApplies.size());
    }

    /**
     * Counts from one compensation pass. compensated plus noSignal falls short of total when a
     * state write or a signal removal failed.
     */
    public record ApplyUnknownCompensationResult(
            int compensated,
            int noSignal,
            int total
    ) {

        @NotNull
        public static ApplyUnknownCompensationResult empty() {
            return new ApplyUnknownCompensationResult(0, 0, 0);
        }
    }

    /**
     * Compares the prepared checkpoint's generation with the market state's persisted generation.
     * An older or equal checkpoint is stale and cleared. A newer one is persisted through the
     * caller's callback, applied to pricing, and then followed by cleanup. The returned generation
     * is the current one when nothing was recovered, and otherwise the larger of the current and
     * checkpoint generations.
     */
    @NotNull
    public static DynaTrade.PreparedCycleRecoveryOutcome recoverPreparedCycleIfNeeded(CycleCheckpointStore checkpointStore,
                                                                                       MarketStateStore marketStateStore,
                                                                                       PricingService pricingService,
                                                                                       PendingSignalStore pendingSignalStore,
                                                                                       @NotNull Logger logger,
                                                                                       long currentCycleGeneration,
                                                                                       @NotNull DynaTrade.PreparedCheckpointPersistence persistRecoveredState) {
        if (checkpointStore == null || marketStateStore == null || pricingService == null) {
            return new DynaTrade.PreparedCycleRecoveryOutcome(
                    DynaTrade.PreparedCycleRecoveryResult.NO_CHECKPOINT,
                    currentCycleGeneration
            );
        }

        Optional<CycleCheckpoint> preparedCheckpoint = checkpointStore.loadPrepared();
        if (preparedCheckpoint.isEmpty()) {
            return new DynaTrade.PreparedCycleRecoveryOutcome(
                    DynaTrade.PreparedCycleRecoveryResult.NO_CHECKPOINT,
                    currentCycleGeneration
            );
        }

        CycleCheckpoint checkpoint = preparedCheckpoint.get();
        long persistedGeneration = marketStateStore.loadGeneration();
        // Equal counts as stale: checkpoint 7 against persisted 7 is cleared, while checkpoint 8
        // goes on to recovery.
        if (checkpoint.generation() <= persistedGeneration) {
            logger.info("[startup] cleaning stale prepared checkpoint generation=" + checkpoint.generation()
                    + " persistedGeneration=" + persistedGeneration + ".");
            // A failed clear is only logged. The result is still STALE_CHECKPOINT_CLEARED.
            if (!checkpointStore.clear()) {
                logger.warning("[startup] failed to fully clear stale prepared checkpoint generation="
                        + checkpoint.generation() + ".");
            }
            return new DynaTrade.PreparedCycleRecoveryOutcome(
                    DynaTrade.PreparedCycleRecoveryResult.STALE_CHECKPOINT_CLEARED,
                    currentCycleGeneration
            );
        }

        if (!persistRecoveredState.persist(checkpoint)) {
            // Do not clear checkpoint on persistence failure: it is our recovery source for retry.
            logger.warning("[startup] failed to recover prepared cycle generation=" + checkpoint.generation()
                    + " because market state persistence failed; checkpoint retained.");
            // The generation still advances on failure. Example: current 5 and checkpoint 8 yield
            // 8 even though nothing was persisted.
            long nextGeneration = Math.max(currentCycleGeneration, checkpoint.generation());
            return new DynaTrade.PreparedCycleRecoveryOutcome(
                    DynaTrade.PreparedCycleRecoveryResult.RECOVERED_BUT_NOT_PERSISTED,
                    nextGeneration
            );
        }

        long nextGeneration = Math.max(currentCycleGeneration, checkpoint.generation());
        // Pricing is updated only after the callback reports success, so a failed write leaves
        // in-memory prices untouched.
        pricingService.applyRecoveredCheckpoint(checkpoint);
        logger.info("[startup] recovered prepared cycle generation=" + checkpoint.generation() + ".");

        // Cleanup failure does not change the outcome. It stays RECOVERED_AND_PERSISTED, and only
        // a warning is logged.
        if (!finalizeRecoveryPersistence(pendingSignalStore, checkpointStore, checkpoint.generation(), logger)) {
            logger.warning("[startup] recovered prepared cycle generation=" + checkpoint.generation()
                    + " with cleanup-incomplete state.");
        }

        return new DynaTrade.PreparedCycleRecoveryOutcome(
                DynaTrade.PreparedCycleRecoveryResult.RECOVERED_AND_PERSISTED,
                nextGeneration
        );
    }

    /**
     * Startup form of finalizePersistenceArtifacts, with the log prefix fixed to "[startup] ".
     */
    public static boolean finalizeRecoveryPersistence(PendingSignalStore pendingSignalStore,
                                                       CycleCheckpointStore checkpointStore,
                                                       long persistedGeneration,
                                                       @NotNull Logger logger) {
        return finalizePersistenceArtifacts(
                pendingSignalStore,
                checkpointStore,
                persistedGeneration,
                logger,
                "[startup] "
        );
    }

    /**
     * Attempts every cleanup step even after an earlier one fails. Returns true only if all
     * attempted steps succeed. Steps for a null store are skipped and count as success.
     */
    public static boolean finalizePersistenceArtifacts(PendingSignalStore pendingSignalStore,
                                                        CycleCheckpointStore checkpointStore,
                                                        long persistedGeneration,
                                                        @NotNull Logger logger,
                                                        @NotNull String logPrefix) {
        boolean cleanupOk = true;
        if (pendingSignalStore != null) {
            if (!pendingSignalStore.clear(persistedGeneration)) {
                logger.warning(logPrefix + "failed to clear pending payload after generation="
                        + persistedGeneration + ".");
                cleanupOk = false;
            }
            // Keep only journal entries newer than persisted generation.
            if (!pendingSignalStore.pruneJournalUpToGeneration(persistedGeneration)) {
                logger.warning(logPrefix + "failed to prune pending journal after generation="
                        + persistedGeneration + ".");
                cleanupOk = false;
            }
        }
        if (checkpointStore != null && !checkpointStore.clear()) {
            logger.warning(logPrefix + "failed to clear prepared checkpoint after generation="
                    + persistedGeneration + ".");
            cleanupOk = false;
        }
        return cleanupOk;
    }

    /**
     * True only when no newer checkpoint was applied, either because there was none or because a
     * stale one was cleared. restorePendingSignalsIfNeeded uses this to decide whether to read the
     * pending payload as well as the journal.
     */
    public static boolean shouldRestorePendingSignals(@NotNull DynaTrade.PreparedCycleRecoveryResult recoveryResult) {
        return recoveryResult == DynaTrade.PreparedCycleRecoveryResult.NO_CHECKPOINT
                || recoveryResult == DynaTrade.PreparedCycleRecoveryResult.STALE_CHECKPOINT_CLEARED;
    }

    @NotNull
    public static Predicate<String> knownItemForPendingRestore(@NotNull Predicate<String> knownCurrentItem,
                                                                @NotNull LegacyPendingCatalogSnapshot legacyPendingCatalogSnapshot) {
        // Upper-cases the key with the root locale before testing, so "stone" is checked as
        // "STONE" against both the current catalog and the legacy snapshot.
        return itemKey -> {
            String normalizedItemKey = itemKey.toUpperCase(Locale.ROOT);
            return knownCurrentItem.test(normalizedItemKey) || legacyPendingCatalogSnapshot.contains(normalizedItemKey);
        };
    }

    /**
     * Returns the buffer's tracked item count after restoring, rather than the number of signals
     * restored. Returns 0 when nothing was restored or a required argument is null.
     */
    public static int restorePendingSignalsIfNeeded(@NotNull DynaTrade.PreparedCycleRecoveryResult recoveryResult,
                                                     PendingSignalStore pendingSignalStore,
                                                     TransactionBuffer transactionBuffer,
                                                     Predicate<String> knownItem,
                                                     long cycleGeneration) {
        if (pendingSignalStore == null || transactionBuffer == null || knownItem == null) {
            return 0;
        }
        // When a checkpoint was recovered but its state was not persisted, neither the payload nor
        // the journal is restored.
        if (recoveryResult == DynaTrade.PreparedCycleRecoveryResult.RECOVERED_BUT_NOT_PERSISTED) {
            return 0;
        }
        int restoredSignals = 0;
        // The journal minimum starts at cycleGeneration. Only a non-negative payload generation
        // raises it. Example: cycleGeneration 4 and payloadGeneration 6 pass 6 to
        // restoreJournalInto.
        long journalMinimumGeneration = cycleGeneration;
        if (shouldRestorePendingSignals(recoveryResult)) {
            PendingSignalStore.RestorePayloadResult payloadResult =
                    pendingSignalStore.restorePayloadInto(transactionBuffer, knownItem, cycleGeneration);
            restoredSignals += payloadResult.restoredCount();
            if (payloadResult.payloadGeneration() >= 0L) {
                // Avoid re-adding journal entries that are already represented by the restored payload.
                journalMinimumGeneration = Math.max(journalMinimumGeneration, payloadResult.payloadGeneration());
            }
        }
        // The journal is replayed for every result that reaches this point, including
        // RECOVERED_AND_PERSISTED, where the payload is skipped.
        restoredSignals += pendingSignalStore.restoreJournalInto(transactionBuffer, knownItem, journalMinimumGeneration);
        return restoredSignals == 0 ? 0 : transactionBuffer.trackedItemCount();
    }
}
