/*
 * Takes player buy and sell requests, validates them and hands each accepted trade to a
 * TradeEnqueueOrchestrator, which calls back into applyPreparedTrade, completeTrade and
 * rollbackAdmissionReservation. Each submit runs in order: quantity range, price quote, Bukkit
 * material, then inventory or funds, then a per player, item and direction lock in inFlightTrades,
 * then the admission controller. Recovery replays persisted PENDING_RETRY records from
 * pendingRetryIndex, which is loaded lazily once and shrinks as entries resolve. Shutdown closes
 * admission, turns queued applies into PRE_APPLY retries and unconfirmed journal entries into
 * JOURNAL_PENDING, and releases every held admission reservation.
 */
package org.dallenor.dynatrade.trade;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.market.PendingRetryStage;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeJournalEntry;
import org.dallenor.dynatrade.market.TradeRuntimeState;
import org.dallenor.dynatrade.market.TradeRuntimeStateEntry;
import org.dallenor.dynatrade.market.TradeRuntimeStateStore;
import org.dallenor.dynatrade.market.TransactionType;
import org.dallenor.dynatrade.platform.PlatformScheduler;
import org.dallenor.dynatrade.pricing.PriceQuote;
import org.dallenor.dynatrade.pricing.PricingService;
import org.dallenor.dynatrade.trade.port.PlayerTradePort;
import org.dallenor.dynatrade.trade.port.TradeEconomyPort;
import org.dallenor.dynatrade.trade.port.TradeFeedbackPort;

/**
 * Market trade service for the current item catalog.
 *
 * <p>Only one trade per player + item + trade type is in flight at a time.</p>
 */
public final class MarketTradeService {

    /**
     * Inclusive upper bound on a trade's quantity, checked by both submit methods and by quote;
     * the accepted range is 1 to 1728, so 0 and 1729 are rejected.
     */
    public static final int MAX_QUANTITY = 1728;
    private static final String LOG_TRADE = "[trade] ";
    static final String DEFAULT_SERVER_ID = "local-server";

    private final PricingService pricingService;
    private final LongSupplier journalGenerationSupplier;
    private final MainThreadExecutor mainThreadExecutor;
    /**
     * May be null; shutdown returns early in that case, and otherwise stops it with shutdownNow
     * and waits up to two seconds.
     */
    private final ExecutorService ownedTradeWorker;
    private final TradeDurabilityWorker durabilityWorker;
    private final ApplyBackpressure applyBackpressure;
    /**
     * May be null; shutdown cancels it before discarding the apply queue, so the scheduled drain
     * stops running while the queue is being emptied.
     */
    private final PlatformScheduler.TaskHandle applyDrainTask;
    /**
     * Shared with the factory's other holders; the orchestrator reads it live through
     * shuttingDown::get, and once it is set reopenAdmission no longer clears admissionClosed.
     */
    private final AtomicBoolean shuttingDown;
    /**
     * Set by closeAdmission and shutdown and cleared only by reopenAdmission; the flag object
     * comes from the dependencies, so other holders see the same value.
     */
    private final AtomicBoolean admissionClosed;
    private final Logger logger;
    private final TradeMetrics tradeMetrics;
    private final TradeLifecycleMetrics tradeLifecycleMetrics;
    private final TradeAdmissionConfig tradeAdmissionConfig;
    private final TradeAdmissionMetrics tradeAdmissionMetrics;
    private final BacklogGuardState backlogGuardState;
    private final TradeAdmissionController tradeAdmissionController;
    private final TradePipeline tradePipeline;
    private final TradeRuntimeRecorder runtimeRecorder;
    /**
     * May be null; JOURNAL_PENDING replay then skips the already-durable check and always
     * resubmits through the durability path.
     */
    private final PendingSignalStore pendingSignalStore;
    private final TradeValidator tradeValidator;
    private final TradeApplyOrchestrator tradeApplyOrchestrator;
    private final PendingDeliveryService pendingDeliveryService;
    private final TradeEnqueueOrchestrator tradeEnqueueOrchestrator;
    private final PlayerTradePort playerTradePort;
    private final TradeEconomyPort tradeEconomyPort;
    private final TradeFeedbackPort tradeFeedbackPort;
    /**
     * May be null; then the retry index is never filled and completeRecoveredVaultCredit returns
     * at once.
     */
    private final TradeRuntimeStateStore runtimeStateStore;
    /**
     * Refreshed on every submit; the weak reference keeps this map from holding a Player object
     * alive after it is released elsewhere.
     */
    private final ConcurrentHashMap<UUID, WeakReference<Player>> playerRegistry;
    /**
     * Player id to operation id to PENDING_RETRY entry. Only ensurePendingRetryIndex adds to it
     * and only removePendingRetry takes from it, so records persisted after the first load are not
     * in it.
     */
    private final ConcurrentHashMap<UUID, ConcurrentHashMap<String, TradeRuntimeStateEntry>> pendingRetryIndex = new ConcurrentHashMap<>();
    /**
     * Flipped by compareAndSet in ensurePendingRetryIndex, so the store is read at most once per
     * service instance, even when the store is null.
     */
    private final AtomicBoolean pendingRetryIndexLoaded = new AtomicBoolean();

    MarketTradeService(final @NotNull MarketTradeServiceFactory.Dependencies dependencies) {
        this.pricingService = dependencies.pricingService();
        this.journalGenerationSupplier = dependencies.journalGenerationSupplier();
        this.mainThreadExecutor = dependencies.mainThreadExecutor();
        this.ownedTradeWorker = dependencies.ownedTradeWorker();
        this.durabilityWorker = dependencies.durabilityWorker();
        this.applyBackpressure = dependencies.applyBackpressure();
        this.applyDrainTask = dependencies.applyDrainTask();
        this.shuttingDown = dependencies.shuttingDown();
        this.admissionClosed = dependencies.admissionClosed();
        this.logger = dependencies.logger();
        this.tradeMetrics = dependencies.tradeMetrics();
        this.tradeLifecycleMetrics = dependencies.tradeLifecycleMetrics();
        this.tradeAdmissionConfig = dependencies.tradeAdmissionConfig();
        this.tradeAdmissionMetrics = dependencies.tradeAdmissionMetrics();
        this.backlogGuardState = dependencies.backlogGuardState();
        this.tradeAdmissionController = dependencies.tradeAdmissionController();
        this.tradePipeline = dependencies.tradePipeline();
        this.runtimeRecorder = dependencies.runtimeRecorder();
        this.pendingSignalStore = dependencies.pendingSignalStore();
        this.tradeValidator = dependencies.tradeValidator();
        this.tradeApplyOrchestrator = dependencies.tradeApplyOrchestrator();
        this.pendingDeliveryService = dependencies.pendingDeliveryService();
        this.playerTradePort = dependencies.playerTradePort();
        this.tradeEconomyPort = dependencies.tradeEconomyPort();
        this.tradeFeedbackPort = dependencies.tradeFeedbackPort();
        this.runtimeStateStore = dependencies.runtimeStateStore();
        this.playerRegistry = dependencies.playerRegistry();
        // The orchestrator gets method references back into this service for applying, completing
        // and rolling back, so those three steps run through the private methods below even though
        // the orchestrator drives the queueing.
        this.tradeEnqueueOrchestrator = new TradeEnqueueOrchestrator(
                durabilityWorker,
                mainThreadExecutor,
                applyBackpressure,
                applyDrainTask,
                runtimeRecorder,
                tradeLifecycleMetrics,
                tradePipeline,
                dependencies.tradeJournalAssembler(),
                dependencies.buffer(),
                dependencies.tradeEventPublisher(),
                tradeFeedbackPort,
                tradeAdmissionMetrics,
                shuttingDown::get,
                logger,
                this::applyPreparedTrade,
                this::completeTrade,
                this::rollbackAdmissionReservation
        );
        // Lets the delivery service run a per-player replay of this service's pending retries by
        // player id.
        this.pendingDeliveryService.configurePendingRetryJoin(this::replayPendingRetriesForPlayer);
        // Lets the delivery service report a finished Vault credit by operation id, which leads to
        // the journal and APPLIED bookkeeping in completeRecoveredVaultCredit.
        this.pendingDeliveryService.configureVaultCreditCompletion(this::completeRecoveredVaultCredit);
    }

    // ── Recovery ────────────────────────────────────────────────────────

    /**
     * Counts of pending retries attempted, succeeded, deferred and failed in one replay.
     */
    public record PendingRetryReplaySummary(
            int attempted,
            int succeeded,
            int deferred,
            int failed
    ) {
        static PendingRetryReplaySummary empty() {
            return new PendingRetryReplaySummary(0, 0, 0, 0);
        }
    }

    /**
     * Replays all persisted pending retries.
     */
    public @NotNull PendingRetryReplaySummary replayPendingRetries() {
        // A null player id means no filter: every indexed entry for every player is replayed.
        return replayPendingRetries(null);
    }

    /**
     * Replays persisted recovery work for a single player.
     *
     * @param playerId target player
     */
    public void replayPendingRetriesForPlayer(final @NotNull UUID playerId) {
        replayPendingRetries(playerId);
    }

    /**
     * Each entry that passes the player filter adds one to attempted and then exactly one to
     * succeeded, deferred or failed, so attempted always equals the sum of the other three. The
     * method blocks on each entry in turn through promise.join.
     */
    private @NotNull PendingRetryReplaySummary replayPendingRetries(final @Nullable UUID onlyPlayerId) {
        ensurePendingRetryIndex();
        int attempted = 0;
        int succeeded = 0;
        int deferred = 0;
        int failed = 0;
        // Both branches copy the entries into a list first, so removePendingRetry calls during the
        // loop do not change what is being iterated; an unknown player yields an empty list and a
        // zero summary.
        final List<TradeRuntimeStateEntry> pendingEntries = onlyPlayerId == null
                ? pendingRetryIndex.values().stream().flatMap(entries -> entries.values().stream()).toList()
                : List.copyOf(pendingRetryIndex.getOrDefault(onlyPlayerId, new ConcurrentHashMap<>()).values());
        for (final TradeRuntimeStateEntry entry : pendingEntries) {
            // Entries are bucketed by this same player id, so this only skips an entry whose own
            // player id differs from the bucket it was stored under.
            if (onlyPlayerId != null && !onlyPlayerId.equals(entry.pendingRetryPlayerId())) {
                continue;
            }
            attempted++;
            // JOURNAL_PENDING marks a trade whose journal write was not confirmed before shutdown;
            // the market signal must be rebuilt before anything can be persisted.
            if (entry.pendingRetryStage() == PendingRetryStage.JOURNAL_PENDING) {
                final TradeSignal signal = recoverySignal(entry);
                // Without a quote, material, player id or direction the entry cannot be rebuilt;
                // it is counted as failed and left in the index.
                if (signal == null) {
                    failed++;
                    logger.severe(LOG_TRADE + "JOURNAL_PENDING references unavailable market item operationId="
                            + entry.operationId() + " item=" + entry.pendingRetryItemKey());
                    continue;
                }
                // When the pending signal store already holds this operation, only the
                // runtime-state marker is rewritten as APPLIED and the entry leaves the index,
                // without touching the journal again.
                if (pendingSignalStore != null && pendingSignalStore.containsEntry(entry.operationId())) {
                    // Journal IS persisted; recover only the runtime-state marker.
                    runtimeRecorder.recordRuntimeStateBlocking(TradeRuntimeStateEntry.applied(
                            entry.operationId(),
                            System.currentTimeMillis(),
                            "journal-pending-recovery-already-durable"));
                    removePendingRetry(entry);
                    succeeded++;
                    continue;
                }
                // Journal is NOT confirmed — resubmit through the normal durability path.
                final CompletableFuture<TradeResult> promise = new CompletableFuture<>();
                // Written from the failure callback, which may run on another thread; it stays
                // null when the success path ran.
                final var durabilityFailure = new AtomicReference<String>();
                tradeEnqueueOrchestrator.persistRecoveredAppliedTrade(
                        signal,
                        promise,
                        () -> {
                            runtimeRecorder.recordRuntimeStateBlocking(
                                    TradeRuntimeStateEntry.applied(
                                            entry.operationId(),
                                            System.currentTimeMillis(),
                                            "journal-pending-recovery-complete"));
                            removePendingRetry(entry);
                        },
                        reason -> {
                            durabilityFailure.set(reason);
                            // Durability failed again; entry stays pending for next startup.
                            logger.severe(LOG_TRADE + "JOURNAL_PENDING recovery durability failed again operationId="
                                    + entry.operationId() + " reason=" + reason
                                    + " - will retry on next startup.");
                        });
                // Blocks the replaying thread until the orchestrator completes the promise, so the
                // failure reference is read only after the durability attempt has finished.
                promise.join();
                if (durabilityFailure.get() == null) {
                    succeeded++;
                } else {
                    // On a repeated durability failure the entry stays in the index and in the
                    // store, so it is counted as deferred rather than failed.
                    deferred++;
                }
                continue;
            }
            // VAULT_CREDIT_DUE is money owed to the player; the delivery service pays or queues it
            // depending on whether the player is online. DELIVERED counts as succeeded, QUEUED as
            // deferred and any other result as failed, and this branch itself does not touch the
            // index.
            if (entry.pendingRetryStage() == PendingRetryStage.VAULT_CREDIT_DUE) {
                final var result = pendingDeliveryService.createVaultCredit(
                        entry.pendingRetryPlayerId(),
                        entry.pendingRetryTotalPrice(),
                        entry.operationId(),
                        playerTradePort.isOnline(entry.pendingRetryPlayerId()));
                if (result == PendingDeliveryService.DeliveryResult.DELIVERED) {
                    succeeded++;
                } else if (result == PendingDeliveryService.DeliveryResult.QUEUED) {
                    deferred++;
                } else {
                    failed++;
                }
                continue;
            }
            // Remaining stages, such as PRE_APPLY written at shutdown, re-run the full inventory
            // apply, so an offline player defers the entry and it stays indexed for a later
            // replay.
            if (!playerTradePort.isOnline(entry.pendingRetryPlayerId())) {
                deferred++;
                continue;
            }
            final var quote = pricingService.getQuote(entry.pendingRetryItemKey());
            final var material = org.bukkit.Material.matchMaterial(entry.pendingRetryItemKey());
            // An item that no longer has a quote or a Bukkit material counts as failed but stays
            // in the index, so it fails again on every replay.
            if (quote.isEmpty() || material == null) {
                failed++;
                logger.severe(LOG_TRADE + "pending retry references unavailable market item operationId="
                        + entry.operationId() + " item=" + entry.pendingRetryItemKey());
                continue;
            }
            // The pending-apply marker is persisted before the apply starts; if it cannot be
            // written the entry is left indexed and counted as failed.
            if (!runtimeRecorder.recordRuntimeStateBlocking(TradeRuntimeStateEntry.pendingRuntimeApply(
                    entry.operationId(),
                    System.currentTimeMillis(),
                    "pending-retry-replay-started",
                    entry.pendingRetryItemKey(),
                    entry.pendingRetryQuantity()))) {
                failed++;
                continue;
            }
            // Rebuilt with today's unit quote but the stored total price, a fresh lock key and a
            // new creation time; the generation is clamped so a negative supplier value becomes 0.
            final TradeSignal signal = new TradeSignal(
                    entry.pendingRetryPlayerId(),
                    playerTradePort.safePlayerName(entry.pendingRetryPlayerId(), "<recovery>"),
                    playerTradePort.safeWorldName(entry.pendingRetryPlayerId(), "<recovery>"),
                    entry.pendingRetryItemKey(),
                    material,
                    quote.get(),
                    entry.pendingRetryTransactionType(),
                    entry.pendingRetryQuantity(),
                    entry.pendingRetryTotalPrice(),
                    Math.max(0L, journalGenerationSupplier.getAsLong()),
                    entry.operationId(),
                    entry.occurredAtEpochMillis(),
                    TradeIdentityHelper.lockKey(entry.pendingRetryPlayerId(), entry.pendingRetryItemKey(), entry.pendingRetryTransactionType()),
                    System.nanoTime()
            );
            final CompletableFuture<TradeResult> promise = new CompletableFuture<>();
            // The retry goes straight to apply, skipping the quantity checks, the inFlightTrades
            // lock and admission, and the thread waits for the result.
            applyPreparedTrade(signal, promise);
            final TradeResult result = promise.join();
            // The entry leaves the in-memory index whatever the result, so a failed re-apply is
            // not retried again by this service instance.
            removePendingRetry(entry);
            if (result == TradeResult.SUCCESS) {
                succeeded++;
            } else {
                failed++;
            }
        }
        return new PendingRetryReplaySummary(attempted, succeeded, deferred, failed);
    }

    /**
     * Completes a persisted Vault-credit obligation after the ledger has been credited.
     *
     * <p>A failure to persist final {@link org.dallenor.dynatrade.market.TradeRuntimeState#APPLIED} state cannot be
     * compensated because the player has already received funds; the durable ledger entry remains the recovery source
     * and the operator must inspect the journal-applied/runtime-state mismatch.</p>
     */
    private void completeRecoveredVaultCredit(final @NotNull String operationId) {
        // Without a store there is neither an index nor a fallback lookup, so nothing is recorded.
        if (runtimeStateStore == null) {
            return;
        }
        // Checks the in-memory index of every player first and falls back to the latest persisted
        // record for the operation when no bucket holds it.
        final var entry = pendingRetryIndex.values().stream()
                .map(entries -> entries.get(operationId))
                .filter(Objects::nonNull)
                .findFirst()
                .orElseGet(() -> runtimeStateStore.loadLatest(operationId).orElse(null));
        // Only a latest state of PENDING_RETRY at the VAULT_CREDIT_DUE stage proceeds; a call for
        // an operation already recorded as APPLIED returns here.
        if (entry == null
                || entry.state() != TradeRuntimeState.PENDING_RETRY
                || entry.pendingRetryStage() != PendingRetryStage.VAULT_CREDIT_DUE) {
            return;
        }
        final TradeSignal signal = recoverySignal(entry);
        if (signal == null) {
            logger.severe(LOG_TRADE + "credited pending Vault obligation but could not rebuild market signal operationId=" + operationId);
            // The credit has already been paid, so failing to rebuild the signal is raised to the
            // caller instead of returning silently.
            throw new IllegalStateException("credited Vault obligation could not rebuild market signal");
        }
        // Success metrics and feedback come before the journal write because the funds are already
        // in the player's balance; an offline player gets a completion-failed metric instead of a
        // message.
        tradeLifecycleMetrics.recordApplySuccess(signal);
        tradeLifecycleMetrics.recordPlayerCompletionStarted(signal);
        if (playerTradePort.isOnline(signal.playerId())) {
            tradeFeedbackPort.message(signal.playerId(), MessageKey.SELL_SUCCESS,
                    "quantity", String.valueOf(signal.quantity()),
                    "item", signal.quote().getDisplayName(),
                    "price", String.format("%.2f", signal.totalPrice()));
            tradeFeedbackPort.playSellSuccess(signal.playerId(), signal.quantity());
            tradeLifecycleMetrics.recordPlayerCompletionSent(signal);
        } else {
            tradeLifecycleMetrics.recordPlayerCompletionFailed(signal, "player-offline-after-vault-credit");
        }
        final CompletableFuture<TradeResult> promise = new CompletableFuture<>();
        // The promise is not joined here, so this method returns before durability completes;
        // success records APPLIED and then clears the index, and failure re-persists the retry
        // marker.
        tradeEnqueueOrchestrator.persistRecoveredAppliedTrade(
                signal,
                promise,
                () -> {
                    // Journal is durable. Record APPLIED before removing PENDING_RETRY.
                    if (!runtimeRecorder.recordRuntimeStateBlocking(TradeRuntimeStateEntry.applied(
                            operationId, System.currentTimeMillis(), "pending-vault-credit-delivered"))) {
                        logger.severe(LOG_TRADE + "journal confirmed but APPLIED state could not be persisted operationId="
                                + operationId + " - market signal is correct; audit state requires manual review.");
                    }
                    removePendingRetry(entry);
                },
                reason -> retainPendingRetryAfterRecoveredCreditDurabilityFailure(entry, operationId, reason));
    }

    /**
     * Writes a fresh PENDING_RETRY record at the VAULT_CREDIT_DUE stage with the current time, so
     * the latest-state check in completeRecoveredVaultCredit still matches on a later attempt; the
     * in-memory index entry is left untouched.
     */
    private void retainPendingRetryAfterRecoveredCreditDurabilityFailure(
            final @NotNull TradeRuntimeStateEntry entry,
            final @NotNull String operationId,
            final @NotNull String reason) {
        logger.severe(LOG_TRADE + "recovered vault credit durability failed before APPLIED could be recorded operationId="
                + operationId + " reason=" + reason + "; PENDING_RETRY retained for retry.");
        // Preserve the recovery marker if journal confirmation could not be persisted.
        if (!runtimeRecorder.recordRuntimeStateBlocking(TradeRuntimeStateEntry.pendingRetry(
                entry.operationId(),
                System.currentTimeMillis(),
                entry.pendingRetryPlayerId(),
                entry.pendingRetryItemKey(),
                entry.pendingRetryQuantity(),
                entry.pendingRetryTransactionType(),
                entry.pendingRetryTotalPrice(),
                PendingRetryStage.VAULT_CREDIT_DUE))) {
            logger.severe(LOG_TRADE + "failed to re-persist PENDING_RETRY after recovered vault durability failure operationId="
                    + operationId);
        }
    }

    /**
     * Loads every PENDING_RETRY record from the store on the first call only; later calls return
     * at once.
     */
    private void ensurePendingRetryIndex() {
        if (pendingRetryIndexLoaded.compareAndSet(false, true) && runtimeStateStore != null) {
            for (final TradeRuntimeStateEntry entry : runtimeStateStore.loadByState(TradeRuntimeState.PENDING_RETRY)) {
                // Entries without a player id are never indexed, so neither replay method ever
                // reaches them.
                if (entry.pendingRetryPlayerId() != null) {
                    pendingRetryIndex.computeIfAbsent(entry.pendingRetryPlayerId(), ignored -> new ConcurrentHashMap<>())
                            .put(entry.operationId(), entry);
                }
            }
        }
    }

    /**
     * Entries without a player id were never indexed, so there is nothing to remove.
     */
    private void removePendingRetry(final @NotNull TradeRuntimeStateEntry entry) {
        final UUID playerId = entry.pendingRetryPlayerId();
        if (playerId == null) {
            return;
        }
        final ConcurrentHashMap<String, TradeRuntimeStateEntry> entries = pendingRetryIndex.get(playerId);
        if (entries == null) {
            return;
        }
        entries.remove(entry.operationId());
        if (entries.isEmpty()) {
            // The two-argument remove drops the player's bucket only if the map is still the same
            // instance, so it cannot remove a different bucket put under that player meanwhile.
            pendingRetryIndex.remove(playerId, entries);
        }
    }

    /**
     * Returns null when the quote, material, player id or direction is missing. Names fall back to
     * "<recovery>", the stored total price is kept, and the generation is clamped at 0.
     */
    private @Nullable TradeSignal recoverySignal(final @NotNull TradeRuntimeStateEntry entry) {
        final var quote = pricingService.getQuote(entry.pendingRetryItemKey());
        final var material = org.bukkit.Material.matchMaterial(entry.pendingRetryItemKey());
        if (quote.isEmpty() || material == null || entry.pendingRetryPlayerId() == null || entry.pendingRetryTransactionType() == null) {
            return null;
        }
        return new TradeSignal(
                entry.pendingRetryPlayerId(),
                playerTradePort.safePlayerName(entry.pendingRetryPlayerId(), "<recovery>"),
                playerTradePort.safeWorldName(entry.pendingRetryPlayerId(), "<recovery>"),
                entry.pendingRetryItemKey(),
                material,
                quote.get(),
                entry.pendingRetryTransactionType(),
                entry.pendingRetryQuantity(),
                entry.pendingRetryTotalPrice(),
                Math.max(0L, journalGenerationSupplier.getAsLong()),
                entry.operationId(),
                entry.occurredAtEpochMillis(),
                TradeIdentityHelper.lockKey(entry.pendingRetryPlayerId(), entry.pendingRetryItemKey(), entry.pendingRetryTransactionType()),
                System.nanoTime()
        );
    }

    // ── Trade Handling ──────────────────────────────────────────────────

    /**
     * Processes an item purchase.
     *
     * @param player   buying player
     * @param itemKey  catalog key of the item
     * @param quantity requested quantity
     */
    public @NotNull CompletableFuture<TradeResult> submitBuy(final @NotNull Player player, final @NotNull String itemKey, final int quantity) {
        // Registered before any check, so even rejected requests refresh the player's entry.
        final UUID playerId = player.getUniqueId();
        playerRegistry.put(playerId, new WeakReference<>(player));
        // A new operation id is created for every call, rejected ones included, so lifecycle
        // metrics can follow each attempt.
        final String operationId = TradeIdentityHelper.newOperationId();
        // Upper-cased with Locale.ROOT for the signal and lock key, so "stone" and "Stone" share
        // one lock; the quote and material lookups below get the raw key.
        final String normalizedItemKey = itemKey.toUpperCase(Locale.ROOT);
        tradeLifecycleMetrics.recordCommandReceived(operationId, playerId, safePlayerName(player), normalizedItemKey, TransactionType.BUY, quantity);

        // Checked here as well as in quote so an out-of-range amount gets a range message instead
        // of the unknown-item one.
        if (quantity <= 0 || quantity > MAX_QUANTITY) {
            tradeLifecycleMetrics.recordServerRejected(operationId, "quantity-range");
            tradeFeedbackPort.message(playerId, MessageKey.BUY_QUANTITY_RANGE, "max", String.valueOf(MAX_QUANTITY));
            tradeFeedbackPort.playError(playerId);
            return CompletableFuture.completedFuture(TradeResult.VALIDATION_FAILED);
        }

        final var tradeQuoteResult = quote(itemKey, quantity, TransactionType.BUY);
        if (tradeQuoteResult.isEmpty()) {
            tradeLifecycleMetrics.recordServerRejected(operationId, "unknown-item");
            tradeFeedbackPort.message(playerId, MessageKey.BUY_UNKNOWN_ITEM, "item", itemKey);
            tradeFeedbackPort.message(playerId, MessageKey.BUY_UNKNOWN_HINT);
            tradeFeedbackPort.playError(playerId);
            return CompletableFuture.completedFuture(TradeResult.VALIDATION_FAILED);
        }

        // Runs after the quote, so an item with a price but no Bukkit material is reported as
        // non-tradeable.
        final Material material = Material.matchMaterial(itemKey);
        if (material == null) {
            tradeLifecycleMetrics.recordServerRejected(operationId, "material-not-tradeable");
            tradeFeedbackPort.message(playerId, MessageKey.BUY_NON_TRADEABLE, "item", itemKey);
            tradeFeedbackPort.playError(playerId);
            return CompletableFuture.completedFuture(TradeResult.VALIDATION_FAILED);
        }

        // Synchronously validate inventory space and funds before charging.
        final int freeSpace = playerTradePort.calculateFreeSpace(playerId, material);
        tradeValidator.validateBuyInventorySpace(freeSpace, quantity);

        final var tradeQuote = tradeQuoteResult.get();
        final double totalCost = tradeQuote.totalPrice();
        // Dispatched before the funds check, so the after-quote stage also sees requests that are
        // rejected for funds or lock.
        tradePipeline.dispatch("after-quote", normalizedItemKey, TransactionType.BUY,
                quantity, tradeQuote.quote(), totalCost,
                Math.max(0L, journalGenerationSupplier.getAsLong()), System.currentTimeMillis());
        final boolean hasFunds = tradeEconomyPort.has(playerId, totalCost);
        // The balance is read only when has() is false; otherwise the validator receives 0.0 and
        // the balance is never shown.
        final double currentBalance = hasFunds ? 0.0 : tradeEconomyPort.getBalance(playerId);
        final TradeValidator.FundsValidation fundsValidation = tradeValidator.validateBuyFunds(hasFunds, currentBalance, totalCost);
        if (!fundsValidation.valid()) {
            tradeLifecycleMetrics.recordServerRejected(operationId, "insufficient-funds");
            tradeFeedbackPort.message(playerId, MessageKey.BUY_INSUFFICIENT_FUNDS,
                    "needed", String.format("%.2f", fundsValidation.requiredAmount()),
                    "balance", String.format("%.2f", fundsValidation.currentBalance()));
            tradeFeedbackPort.playError(playerId);
            return CompletableFuture.completedFuture(TradeResult.VALIDATION_FAILED);
        }

        final String lockKey = TradeIdentityHelper.lockKey(playerId, normalizedItemKey, TransactionType.BUY);
        // Set.add is atomic on the concurrent key set, so a second buy of the same item by the
        // same player while the first is in flight returns LOCKED; a sell of that item uses a
        // different key.
        if (!inFlightTrades.add(lockKey)) {
            tradeLifecycleMetrics.recordServerRejected(operationId, "lock-held");
            tradeFeedbackPort.message(playerId, MessageKey.TRADE_ALREADY_PROCESSING);
            tradeFeedbackPort.playError(playerId);
            return CompletableFuture.completedFuture(TradeResult.LOCKED);
        }
        // Admission runs after the lock is taken, so a rejection must remove the lock before
        // returning, as the next line does.
        final var admissionDecision = tradeAdmissionController.tryAdmit(new TradeRequest(playerId));
        if (admissionDecision != AdmissionDecision.ACCEPTED) {
            inFlightTrades.remove(lockKey);
            tradeLifecycleMetrics.recordAdmissionRejected(operationId, admissionDecision.name());
            notifyAdmissionRejected(playerId, admissionDecision);
            return CompletableFuture.completedFuture(TradeResult.VALIDATION_FAILED);
        }
        tradeLifecycleMetrics.recordAdmissionAccepted(operationId);

        final CompletableFuture<TradeResult> promise = new CompletableFuture<>();
        final TradeSignal signal = new TradeSignal(
                playerId,
                safePlayerName(player),
                TradeIdentityHelper.safeWorldName(player),
                normalizedItemKey,
                material,
                tradeQuote.quote(),
                TransactionType.BUY,
                quantity,
                totalCost,
                Math.max(0L, journalGenerationSupplier.getAsLong()),
                operationId,
                System.currentTimeMillis(),
                lockKey,
                System.nanoTime()
        );
        // Reservations are tracked only when admission is enabled, so rollback and shutdown
        // release capacity only for operations recorded here.
        if (tradeAdmissionConfig.enabled()) {
            admittedByOperation.put(signal.operationId(), playerId);
        }
        tradePipeline.dispatch("after-validation", signal.itemKey(), signal.transactionType(),
                signal.quantity(), signal.quote(), signal.totalPrice(),
                signal.generation(), signal.occurredAtEpochMillis());
        // The processing message is sent only when enqueueing reports true; the same promise is
        // returned in both cases.
        if (tradeEnqueueOrchestrator.enqueuePreparedTrade(signal, promise)) {
            tradeFeedbackPort.message(playerId, MessageKey.BUY_PROCESSING);
        }
        return promise;
    }

    /**
     * Processes an item sale.
     *
     * @param player   selling player
     * @param itemKey  catalog key of the item
     * @param quantity requested quantity
     */
    public @NotNull CompletableFuture<TradeResult> submitSell(final @NotNull Player player, final @NotNull String itemKey, final int quantity) {
        // Mirrors submitBuy except for the inventory count check in place of the space and funds
        // checks.
        final UUID playerId = player.getUniqueId();
        playerRegistry.put(playerId, new WeakReference<>(player));
        final String operationId = TradeIdentityHelper.newOperationId();
        final String normalizedItemKey = itemKey.toUpperCase(Locale.ROOT);
        tradeLifecycleMetrics.recordCommandReceived(operationId, playerId, safePlayerName(player), normalizedItemKey, TransactionType.SELL, quantity);

        // Same 1 to 1728 range as buys, with sell-specific messages.
        if (quantity <= 0 || quantity > MAX_QUANTITY) {
            tradeLifecycleMetrics.recordServerRejected(operationId, "quantity-range");
            tradeFeedbackPort.message(playerId, MessageKey.SELL_QUANTITY_RANGE, "max", String.valueOf(MAX_QUANTITY));
            tradeFeedbackPort.playError(playerId);
            return CompletableFuture.completedFuture(TradeResult.VALIDATION_FAILED);
        }

        final var tradeQuoteResult = quote(itemKey, quantity, TransactionType.SELL);
        if (tradeQuoteResult.isEmpty()) {
            tradeLifecycleMetrics.recordServerRejected(operationId, "unknown-item");
            tradeFeedbackPort.message(playerId, MessageKey.SELL_UNKNOWN_ITEM, "item", itemKey);
            tradeFeedbackPort.message(playerId, MessageKey.SELL_UNKNOWN_HINT);
            tradeFeedbackPort.playError(playerId);
            return CompletableFuture.completedFuture(TradeResult.VALIDATION_FAILED);
        }

        final Material material = Material.matchMaterial(itemKey);
        if (material == null) {
            tradeLifecycleMetrics.recordServerRejected(operationId, "material-not-tradeable");
            tradeFeedbackPort.message(playerId, MessageKey.SELL_NON_TRADEABLE, "item", itemKey);
            tradeFeedbackPort.playError(playerId);
            return CompletableFuture.completedFuture(TradeResult.VALIDATION_FAILED);
        }

        // Counts only items that the port treats as supported; the raw count below is taken only
        // when this check fails.
        final int inInventory = playerTradePort.countSupportedInventoryItems(playerId, material);
        final TradeValidator.InventoryQuantityValidation inventoryQuantityValidation =
                tradeValidator.validateSellInventoryQuantity(inInventory, quantity);
        if (!inventoryQuantityValidation.valid()) {
            // Distinguish ITEM_NOT_SUPPORTED from shortage:
            // if the raw inventory would be sufficient, the items are present but not supported.
            final int rawInventory = playerTradePort.countInventoryItems(playerId, material);
            // With 10 requested, 6 supported and 12 raw items the items exist but are unsupported,
            // giving ITEM_NOT_SUPPORTED; with 6 supported and 8 raw it is a plain shortage.
            if (rawInventory >= quantity) {
                tradeLifecycleMetrics.recordServerRejected(operationId, "item-not-supported");
                tradeFeedbackPort.message(playerId, MessageKey.TRADE_ITEM_NOT_SUPPORTED);
                tradeFeedbackPort.playError(playerId);
                return CompletableFuture.completedFuture(TradeResult.ITEM_NOT_SUPPORTED);
            }
            tradeLifecycleMetrics.recordServerRejected(operationId, "inventory-quantity");
            tradeFeedbackPort.message(playerId, MessageKey.SELL_NOT_ENOUGH_ITEMS,
                    "available", String.valueOf(inventoryQuantityValidation.availableQuantity()),
                    "item", itemKey,
                    "quantity", String.valueOf(inventoryQuantityValidation.requiredQuantity()));
            tradeFeedbackPort.playError(playerId);
            return CompletableFuture.completedFuture(TradeResult.VALIDATION_FAILED);
        }

        final var tradeQuote = tradeQuoteResult.get();
        // Sells are dispatched after the inventory check, so rejected shortages never reach the
        // after-quote stage.
        tradePipeline.dispatch("after-quote", normalizedItemKey, TransactionType.SELL,
                quantity, tradeQuote.quote(), tradeQuote.totalPrice(),
                Math.max(0L, journalGenerationSupplier.getAsLong()), System.currentTimeMillis());
        final String lockKey = TradeIdentityHelper.lockKey(playerId, normalizedItemKey, TransactionType.SELL);
        // Same lock rule as buys, keyed on the SELL direction.
        if (!inFlightTrades.add(lockKey)) {
            tradeLifecycleMetrics.recordServerRejected(operationId, "lock-held");
            tradeFeedbackPort.message(playerId, MessageKey.TRADE_ALREADY_PROCESSING);
            tradeFeedbackPort.playError(playerId);
            return CompletableFuture.completedFuture(TradeResult.LOCKED);
        }
        final var admissionDecision = tradeAdmissionController.tryAdmit(new TradeRequest(playerId));
        if (admissionDecision != AdmissionDecision.ACCEPTED) {
            inFlightTrades.remove(lockKey);
            tradeLifecycleMetrics.recordAdmissionRejected(operationId, admissionDecision.name());
            notifyAdmissionRejected(playerId, admissionDecision);
            return CompletableFuture.completedFuture(TradeResult.VALIDATION_FAILED);
        }
        tradeLifecycleMetrics.recordAdmissionAccepted(operationId);

        final CompletableFuture<TradeResult> promise = new CompletableFuture<>();
        final TradeSignal signal = new TradeSignal(
                playerId,
                safePlayerName(player),
                TradeIdentityHelper.safeWorldName(player),
                normalizedItemKey,
                material,
                tradeQuote.quote(),
                TransactionType.SELL,
                quantity,
                tradeQuote.totalPrice(),
                Math.max(0L, journalGenerationSupplier.getAsLong()),
                operationId,
                System.currentTimeMillis(),
                lockKey,
                System.nanoTime()
        );
        if (tradeAdmissionConfig.enabled()) {
            admittedByOperation.put(signal.operationId(), playerId);
        }
        tradePipeline.dispatch("after-validation", signal.itemKey(), signal.transactionType(),
                signal.quantity(), signal.quote(), signal.totalPrice(),
                signal.generation(), signal.occurredAtEpochMillis());
        if (tradeEnqueueOrchestrator.enqueuePreparedTrade(signal, promise)) {
            tradeFeedbackPort.message(playerId, MessageKey.SELL_PROCESSING);
        }
        return promise;
    }

    /**
     * Removed synchronous buy API. Kept only to fail callers fast instead of silently redirecting.
     */
    @Deprecated
    public boolean buy(final @NotNull Player player, final @NotNull String itemKey, final int quantity) {
        // Always throws; only submitBuy performs purchases.
        throw new UnsupportedOperationException("[DynaTrade] buy() was removed. Use MarketTradeService.submitBuy() instead. Removal: DynaTrade 1.0.0.");
    }

    /**
     * Removed synchronous sell API. Kept only to fail callers fast instead of silently redirecting.
     */
    @Deprecated
    public boolean sell(final @NotNull Player player, final @NotNull String itemKey, final int quantity) {
        // Always throws; only submitSell performs sales.
        throw new UnsupportedOperationException("[DynaTrade] sell() was removed. Use MarketTradeService.submitSell() instead. Removal: DynaTrade 1.0.0.");
    }

    /**
     * Any direction other than BUY goes to the sell path. A RuntimeException from either apply is
     * turned into a BUKKIT_FAILURE result instead of propagating.
     */
    private void applyPreparedTrade(final @NotNull TradeSignal signal, final @NotNull CompletableFuture<TradeResult> promise) {
        try {
            if (signal.transactionType() == TransactionType.BUY) {
                tradeApplyOrchestrator.applyPreparedBuy(signal, promise, this::completeApplyAttempt);
            } else {
                tradeApplyOrchestrator.applyPreparedSell(signal, promise, this::completeApplyAttempt);
            }
        } catch (final RuntimeException exception) {
            logger.severe(LOG_TRADE + "prepared trade failed during Bukkit application item=" + signal.itemKey()
                    + " type=" + signal.transactionType() + " quantity=" + signal.quantity()
                    + " reason=" + exception.getMessage());
            tradeLifecycleMetrics.recordApplyFailed(
                    signal,
                    "exception:" + exception.getClass().getSimpleName(),
                    playerTradePort.isOnline(signal.playerId()),
                    false
            );
            // The catch path performs no compensation, so compensation is recorded as failed.
            tradeLifecycleMetrics.recordCompensationFailed(signal);
            // Completion counts as sent only if the player is still online to receive the failure
            // message; otherwise it is recorded as failed with the exception name.
            tradeLifecycleMetrics.recordPlayerCompletionStarted(signal);
            runtimeRecorder.appendTradeAuditAsync(signal, TradeResult.BUKKIT_FAILURE, exception.getClass().getSimpleName());
            runtimeRecorder.recordRuntimeFailure(signal, "exception:" + exception.getClass().getSimpleName());
            tradePipeline.dispatch("after-apply-failure", signal.itemKey(), signal.transactionType(),
                    signal.quantity(), signal.quote(), signal.totalPrice(),
                    signal.generation(), signal.occurredAtEpochMillis());
            sendTransactionFailed(signal);
            if (playerTradePort.isOnline(signal.playerId())) {
                tradeLifecycleMetrics.recordPlayerCompletionSent(signal);
            } else {
                tradeLifecycleMetrics.recordPlayerCompletionFailed(signal, exception.getClass().getSimpleName());
            }
            tradeFeedbackPort.playError(signal.playerId());
            // completeApplyAttempt only completes the promise; releasing the lock and recording
            // terminal metrics belong to completeTrade.
            completeApplyAttempt(signal, promise, TradeResult.BUKKIT_FAILURE);
        }
    }

    private void completeApplyAttempt(final @NotNull TradeSignal signal,
                                      final @NotNull CompletableFuture<TradeResult> promise,
                                      final @NotNull TradeResult result) {
        // A promise that is already complete is left as it is.
        promise.complete(result);
    }

    @Deprecated
    private void enqueueApplyTask(final @NotNull TradeSignal signal,
                                  final @NotNull CompletableFuture<TradeResult> promise,
                                  final long durableCommittedAtNanos) {
        // Forwards to the orchestrator with the durable-commit timestamp unchanged.
        tradeEnqueueOrchestrator.enqueueApplyTask(signal, promise, durableCommittedAtNanos);
    }

    private void sendTransactionFailed(final @NotNull TradeSignal signal) {
        // Chooses the failure message by direction: buy for BUY, sell for anything else.
        tradeFeedbackPort.message(signal.playerId(), signal.transactionType() == TransactionType.BUY
                ? MessageKey.BUY_TRANSACTION_FAILED
                : MessageKey.SELL_TRANSACTION_FAILED);
    }

    private void notifyAdmissionRejected(final @NotNull UUID playerId, final @NotNull AdmissionDecision decision) {
        // A full per-player queue gets its own message; global queue, backlog guard and shutdown
        // share the global one. ACCEPTED returns without the error sound, and any other decision
        // plays only the sound.
        switch (decision) {
            case ACCEPTED -> {
                return;
            }
            case REJECTED_PLAYER_QUEUE_FULL -> tradeFeedbackPort.message(playerId, MessageKey.TRADE_ADMISSION_PLAYER_FULL);
            case REJECTED_GLOBAL_QUEUE_FULL,
                    REJECTED_BACKLOG_GUARD_OPEN,
                    REJECTED_PLUGIN_SHUTTING_DOWN -> tradeFeedbackPort.message(playerId, MessageKey.TRADE_ADMISSION_GLOBAL_FULL);
            default -> {
            }
        }
        tradeFeedbackPort.playError(playerId);
    }

    private void rollbackAdmissionReservation(final @NotNull String operationId) {
        // remove returns null when admission was disabled or the reservation was already released,
        // so each operation's capacity is released at most once.
        final UUID playerId = admittedByOperation.remove(operationId);
        if (playerId != null) {
            tradeAdmissionMetrics.releaseAccepted(playerId);
        }
    }

    private void completeTrade(final @NotNull TradeSignal signal,
                               final @NotNull CompletableFuture<TradeResult> promise,
                               final @NotNull TradeResult result) {
        // Frees the lock taken in submitBuy or submitSell so the same player, item and direction
        // can trade again.
        inFlightTrades.remove(signal.lockKey());
        tradeMetrics.recordRuntimeApplyTerminal(result == TradeResult.SUCCESS);
        // Latency from signal creation to completion in nanoseconds; for a recovered signal this
        // starts at rebuild time.
        tradeMetrics.recordRuntimePlayerCompletion(System.nanoTime() - signal.createdAtNanos());
        promise.complete(result);
    }

    // ── Internal helpers ─────────────────────────────────────────────────

    @NotNull
    Optional<TradeQuote> quote(final @NotNull String itemKey, final int quantity) {
        // Prices with the buy total when no direction is given.
        return quote(itemKey, quantity, TransactionType.BUY);
    }

    @NotNull
    Optional<TradeQuote> quote(final @NotNull String itemKey, final int quantity, final @NotNull TransactionType transactionType) {
        // Returns empty both for an out-of-range quantity and for an item without a quote, so
        // callers cannot tell the two apart from the result.
        if (quantity <= 0 || quantity > MAX_QUANTITY) {
            return Optional.empty();
        }
        // The unit quote is kept alongside a total priced by direction, so a buy and a sell of the
        // same quantity can have different totals.
        return pricingService.getQuote(itemKey).map(priceQuote -> new TradeQuote(
                priceQuote,
                transactionType,
                quantity,
                transactionType == TransactionType.BUY
                        ? pricingService.quoteBuyTotal(priceQuote, quantity)
                        : pricingService.quoteSellTotal(priceQuote, quantity)
        ));
    }

    public int countSellableItems(final @NotNull Player player, final @NotNull Material material) {
        // Counts directly on the Player object rather than through the player port used by
        // submitSell.
        return LegacyInventoryHelper.countSupportedInventoryItems(player, material);
    }

    /**
     * A unit price quote together with the direction, quantity and total it was priced for.
     */
    record TradeQuote(
            @NotNull PriceQuote quote,
            @NotNull TransactionType transactionType,
            int quantity,
            double totalPrice
    ) {
    }

    private enum DurabilityBenchmarkMode {
        STRICT_SYNC,
        ADAPTIVE_BATCH
    }

    public enum TradeResult {
        SUCCESS,
        VALIDATION_FAILED,
        LOCKED,
        IO_FAILURE,
        BUKKIT_FAILURE,
        ITEM_NOT_SUPPORTED,
        /** Transaction completed successfully but Vault credit was queued for later delivery. */
        PENDING_CREDIT
    }

    /**
     * Concurrent set of lock keys, one per player, item and direction; entries are added in the
     * submit methods and removed by completeTrade or on admission rejection.
     */
    private final Set<String> inFlightTrades = ConcurrentHashMap.newKeySet();
    /** Maps operationId → playerId for admitted requests whose admission reservation is still held. */
    private final ConcurrentHashMap<String, UUID> admittedByOperation = new ConcurrentHashMap<>();

    public void shutdown() {
        // Both flags are set first so no new trade is admitted and reopenAdmission cannot reopen
        // during or after shutdown.
        this.admissionClosed.set(true);
        this.shuttingDown.set(true);
        final List<TradeRuntimeStateEntry> retryEntries = new ArrayList<>();
        final List<ApplyBackpressure.ApplyTask> discardedTasks = new ArrayList<>();
        if (applyDrainTask != null) {
            applyDrainTask.cancel();
        }
        // Flush pending runtime state before discarding work.
        runtimeRecorder.flushPendingRuntimeStateBlocking();
        // Each queued apply task is collected and turned into a PRE_APPLY retry record, which
        // replay later re-applies once the player is online.
        final int discarded = applyBackpressure.discardAll(task -> {
            discardedTasks.add(task);
            retryEntries.add(TradeRuntimeStateEntry.pendingRetry(
                task.signal().operationId(),
                System.currentTimeMillis(),
                task.signal().playerId(),
                task.signal().itemKey(),
                task.signal().quantity(),
                task.signal().transactionType(),
                task.signal().totalPrice(),
                PendingRetryStage.PRE_APPLY
            ));
        });
        if (discarded > 0) {
            // Written as one batch; if the batch fails, every operation is logged individually
            // because none of them is known to have been persisted.
            final boolean persisted = runtimeRecorder.recordRuntimeStateBatchBlocking(retryEntries);
            if (!persisted) {
                for (final TradeRuntimeStateEntry entry : retryEntries) {
                    logger.severe(LOG_TRADE + "failed to persist pending retry during shutdown operationId="
                            + entry.operationId() + " item=" + entry.pendingRetryItemKey()
                            + " type=" + entry.pendingRetryTransactionType());
                }
            }
            logger.warning(LOG_TRADE + "persisted pending apply tasks during shutdown count="
                    + (persisted ? retryEntries.size() : 0)
                    + " failed=" + (persisted ? 0 : retryEntries.size())
                    + " discarded=" + discarded + ".");
            // Each discarded task gives back its admission capacity, releases the orchestrator's
            // player lock, and is completed with IO_FAILURE, which also removes its inFlightTrades
            // key.
            for (final ApplyBackpressure.ApplyTask task : discardedTasks) {
                rollbackAdmissionReservation(task.signal().operationId());
                tradeEnqueueOrchestrator.releasePlayerLock(task.signal());
                completeTrade(task.signal(), task.promise(), TradeResult.IO_FAILURE);
            }
        }
        // Waits up to two seconds; an incomplete flush only logs a warning and shutdown continues.
        if (!durabilityWorker.flushWithTimeout(2_000L)) {
            logger.warning(LOG_TRADE + "durability worker did not flush completely before shutdown close.");
        }
        // Journal entries the worker never persisted become JOURNAL_PENDING records so replay can
        // finish them; entries that cannot be converted are dropped after logging.
        final List<TradeJournalEntry> journalAbandoned = durabilityWorker.closeAndReturnAbandoned();
        if (!journalAbandoned.isEmpty()) {
            final List<TradeRuntimeStateEntry> journalPendingEntries = journalAbandoned.stream()
                    .map(this::journalPendingEntry)
                    .flatMap(java.util.Optional::stream)
                    .toList();
            if (!journalPendingEntries.isEmpty()) {
                final boolean persisted = runtimeRecorder.recordRuntimeStateBatchBlocking(journalPendingEntries);
                if (!persisted) {
                    journalPendingEntries.forEach(pendingEntry -> logger.severe(
                            LOG_TRADE + "failed to persist JOURNAL_PENDING during shutdown operationId="
                                    + pendingEntry.operationId() + " item=" + pendingEntry.pendingRetryItemKey()));
                } else {
                    logger.warning(LOG_TRADE + "persisted journal-abandoned trades as JOURNAL_PENDING count="
                            + journalPendingEntries.size());
                }
            }
        }
        // Any still-admitted operations must return their queue capacity on shutdown.
        if (!admittedByOperation.isEmpty()) {
            // Releases capacity for operations not covered by the discarded-task loop, then clears
            // the map so nothing is released twice.
            admittedByOperation.forEach((operationId, playerId) -> tradeAdmissionMetrics.releaseAccepted(playerId));
            admittedByOperation.clear();
        }
        if (this.ownedTradeWorker == null) {
            return;
        }
        // Interrupts running tasks and waits two seconds; an interrupt during the wait is restored
        // on the current thread instead of being swallowed.
        this.ownedTradeWorker.shutdownNow();
        try {
            if (!this.ownedTradeWorker.awaitTermination(2, TimeUnit.SECONDS)) {
                logger.warning(LOG_TRADE + "trade worker did not terminate cleanly within 2s.");
            }
        } catch (final InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Both UUID.fromString and Double.parseDouble signal bad input with IllegalArgumentException
     * subtypes, so one catch covers a malformed player id and a malformed total.
     */
    private @NotNull java.util.Optional<TradeRuntimeStateEntry> journalPendingEntry(final @NotNull TradeJournalEntry journalEntry) {
        try {
            return java.util.Optional.of(TradeRuntimeStateEntry.journalPending(
                    journalEntry.operationId(),
                    journalEntry.occurredAtEpochMillis(),
                    UUID.fromString(journalEntry.playerId()),
                    journalEntry.itemKey(),
                    journalEntry.quantity(),
                    journalEntry.direction(),
                    Double.parseDouble(journalEntry.actualTotalValue())
            ));
        } catch (final IllegalArgumentException exception) {
            logger.severe(LOG_TRADE + "failed to rebuild JOURNAL_PENDING from abandoned journal entry operationId="
                    + journalEntry.operationId() + " item=" + journalEntry.itemKey() + " reason=" + exception.getMessage());
            return java.util.Optional.empty();
        }
    }

    public int drainPendingAppliesBeforeCycle() {
        // Flushes runtime state first, then applies at most DEFAULT_PRE_CYCLE_DRAIN_LIMIT queued
        // tasks and returns the number drainAll reports.
        runtimeRecorder.flushPendingRuntimeStateBlocking();
        return applyBackpressure.drainAll(ApplyBackpressure.DEFAULT_PRE_CYCLE_DRAIN_LIMIT);
    }

    public @NotNull TradeMetrics.Snapshot snapshotTradeMetrics() {
        return tradeMetrics.snapshot();
    }

    public void closeAdmission() {
        this.admissionClosed.set(true);
    }

    /**
     * Has no effect once shutdown has started, so a closed service stays closed.
     */
    public void reopenAdmission() {
        if (!this.shuttingDown.get()) {
            this.admissionClosed.set(false);
        }
    }

    public int pendingApplyCount() {
        return applyBackpressure.pendingCount();
    }

    public int pendingDurabilityCount() {
        return durabilityWorker.pendingCount();
    }

    public @NotNull PendingDeliveryService pendingDeliveryService() {
        return pendingDeliveryService;
    }

    /** Number of held in-memory player trade locks. */
    int activePlayerTradeLockCount() {
        // Counts the orchestrator's player locks, which are separate from the keys in
        // inFlightTrades.
        return tradeEnqueueOrchestrator.activePlayerLockCount();
    }

    public @NotNull TradeLifecycleMetrics.Snapshot snapshotTradeLifecycleMetrics() {
        return tradeLifecycleMetrics.snapshot();
    }

    public @NotNull TradeAdmissionStatusView snapshotTradeAdmissionStatus() {
        // Combines the backlog guard state, the apply queue and current trade metrics into one
        // admission view.
        return tradeAdmissionMetrics.snapshot(
                backlogGuardState.currentState(),
                applyBackpressure,
                tradeMetrics.snapshot()
        );
    }

    static @NotNull String safePlayerName(final org.bukkit.entity.@NotNull Player player) {
        final String name = player.getName();
        // A null or blank name becomes "<unknown>", so log and metric text always carries a name.
        return name == null || name.isBlank() ? "<unknown>" : name;
    }

    @FunctionalInterface
    interface MainThreadExecutor {
        @NotNull CompletableFuture<Void> execute(@NotNull Runnable runnable);
    }

    record TradeSignal(
            @NotNull UUID playerId,
            @NotNull String playerName,
            @NotNull String worldName,
            @NotNull String itemKey,
            @NotNull Material material,
            @NotNull PriceQuote quote,
            @NotNull TransactionType transactionType,
            int quantity,
            double totalPrice,
            long generation,
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull String lockKey,
            long createdAtNanos
    ) {
        /**
         * Counts a signal toward buy volume only for BUY and toward sell volume only for SELL,
         * widened to long, so summing both gives each trade's quantity exactly once.
         */
        long buyVolume() {
            return this.transactionType == TransactionType.BUY ? this.quantity : 0L;
        }

        long sellVolume() {
            return this.transactionType == TransactionType.SELL ? this.quantity : 0L;
        }
    }
}
