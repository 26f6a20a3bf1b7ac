/*
 * Holds one immutable runtime transition for a trade operation, checked by the compact constructor
 * and usually built through static factories that fix each state's notification state, message key
 * and retry payload. The nine-argument constructor and most factories leave the six pending-retry
 * components empty. runtimeApplyEntry fills only item key and quantity. pendingRetry fills all six
 * and derives the reason from the stage. equals and hashCode cover all fifteen components.
 */
package org.dallenor.dynatrade.market;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single append-only runtime transition row bound to one operation id.
 *
 * @param pendingRetryPlayerId player id for {@link TradeRuntimeState#PENDING_RETRY} (null otherwise)
 * @param pendingRetryItemKey item key for {@link TradeRuntimeState#PENDING_RETRY} and for runtime-apply rows that carry one (null otherwise)
 * @param pendingRetryQuantity quantity for {@link TradeRuntimeState#PENDING_RETRY}; 0 when unused
 * @param pendingRetryTransactionType transaction type for {@link TradeRuntimeState#PENDING_RETRY} (null otherwise)
 * @param pendingRetryTotalPrice total price for {@link TradeRuntimeState#PENDING_RETRY}; 0.0 when unused, negative values are clamped to 0.0
 * @param pendingRetryStage {@link PendingRetryStage} for {@link TradeRuntimeState#PENDING_RETRY} (null otherwise)
 */
public record TradeRuntimeStateEntry(
        @NotNull String operationId,
        @NotNull TradeRuntimeState state,
        long occurredAtEpochMillis,
        @NotNull String reason,
        boolean compensationRequired,
        int retryCount,
        @NotNull TradePlayerNotificationState playerNotificationState,
        long playerNotificationLastAttemptEpochMillis,
        @NotNull String playerNotificationMessageKey,
        @Nullable UUID pendingRetryPlayerId,
        @Nullable String pendingRetryItemKey,
        int pendingRetryQuantity,
        @Nullable TransactionType pendingRetryTransactionType,
        double pendingRetryTotalPrice,
        @Nullable PendingRetryStage pendingRetryStage) {

    /**
     * Shorter form for rows without a retry payload: it passes null for player id, item key,
     * transaction type and stage, 0 for quantity and 0.0 for total price, then runs the same
     * checks as the canonical constructor.
     */
    public TradeRuntimeStateEntry(
            @NotNull String operationId,
            @NotNull TradeRuntimeState state,
            long occurredAtEpochMillis,
            @NotNull String reason,
            boolean compensationRequired,
            int retryCount,
            @NotNull TradePlayerNotificationState playerNotificationState,
            long playerNotificationLastAttemptEpochMillis,
            @NotNull String playerNotificationMessageKey
    ) {
        this(
                operationId,
                state,
                occurredAtEpochMillis,
                reason,
                compensationRequired,
                retryCount,
                playerNotificationState,
                playerNotificationLastAttemptEpochMillis,
                playerNotificationMessageKey,
                null,
                null,
                0,
                null,
                0.0d,
                null
        );
    }

    /**
     * Compact constructor, run by every other constructor and factory. It throws
     * IllegalArgumentException on the first broken rule. The price clamp reassigns the parameter
     * before the implicit field assignment, so a total price of -5.0 is stored as 0.0 rather than
     * rejected. NaN is not below 0.0, so it is kept as is.
     */
    public TradeRuntimeStateEntry {
        // isBlank rejects whitespace-only ids such as "  " as well as the empty string.
        if (operationId == null || operationId.isBlank()) {
            throw new IllegalArgumentException("operationId cannot be null or blank");
        }
        if (state == null) {
            throw new IllegalArgumentException("state cannot be null");
        }
        if (occurredAtEpochMillis < 0L) {
            throw new IllegalArgumentException("occurredAtEpochMillis must be non-negative");
        }
        // An empty reason is allowed and is what callers pass when no reason applies.
        if (reason == null) {
            throw new IllegalArgumentException("reason cannot be null (use empty string when absent)");
        }
        if (retryCount < 0) {
            throw new IllegalArgumentException("retryCount must be non-negative");
        }
        if (playerNotificationState == null) {
            throw new IllegalArgumentException("playerNotificationState cannot be null");
        }
        // Every factory here passes -1, so -1 is the lowest accepted value, while 0 and any later
        // timestamp also pass.
        if (playerNotificationLastAttemptEpochMillis < -1L) {
            throw new IllegalArgumentException("playerNotificationLastAttemptEpochMillis must be >= -1");
        }
        // Empty is accepted. The DISABLED-notification factories all store "" here.
        if (playerNotificationMessageKey == null) {
            throw new IllegalArgumentException("playerNotificationMessageKey cannot be null");
        }
        // Factories that forward a caller's quantity, such as runtimeApplyEntry and pendingRetry,
        // throw here on a negative quantity.
        if (pendingRetryQuantity < 0) {
            throw new IllegalArgumentException("pendingRetryQuantity must be non-negative");
        }
        if (pendingRetryTotalPrice < 0.0d) {
            pendingRetryTotalPrice = 0.0d;
        }
    }

    /**
     * Marks an operation as waiting for runtime apply with notification DISABLED and no item data.
     * A later restart promotion turns such a row into a plain applyUnknown.
     */
    @NotNull
    public static TradeRuntimeStateEntry pendingRuntimeApply(
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull String reason
    ) {
        return new TradeRuntimeStateEntry(
                operationId,
                TradeRuntimeState.PENDING_RUNTIME_APPLY,
                occurredAtEpochMillis,
                reason,
                false,
                0,
                TradePlayerNotificationState.DISABLED,
                -1L,
                ""
        );
    }

    /**
     * Same state, but it keeps the item key and quantity in the pending-retry slots.
     * TradeRuntimeStateStore copies them into the APPLY_UNKNOWN row it appends on promotion.
     */
    @NotNull
    public static TradeRuntimeStateEntry pendingRuntimeApply(
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull String reason,
            @NotNull String itemKey,
            int quantity
    ) {
        return runtimeApplyEntry(
                operationId,
                TradeRuntimeState.PENDING_RUNTIME_APPLY,
                occurredAtEpochMillis,
                reason,
                TradePlayerNotificationState.DISABLED,
                "",
                itemKey,
                quantity
        );
    }

    /**
     * Success row: notification DISABLED with an empty message key, no compensation flag and no
     * retry payload.
     */
    @NotNull
    public static TradeRuntimeStateEntry applied(
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull String reason
    ) {
        return new TradeRuntimeStateEntry(
                operationId,
                TradeRuntimeState.APPLIED,
                occurredAtEpochMillis,
                reason,
                false,
                0,
                TradePlayerNotificationState.DISABLED,
                -1L,
                ""
        );
    }

    /**
     * Failure row queued for player delivery with message key "trade.apply_failed".
     * compensationRequired stays false; only compensationRequired() sets it.
     */
    @NotNull
    public static TradeRuntimeStateEntry applyFailed(
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull String reason
    ) {
        return new TradeRuntimeStateEntry(
                operationId,
                TradeRuntimeState.APPLY_FAILED,
                occurredAtEpochMillis,
                reason,
                false,
                0,
                TradePlayerNotificationState.PENDING_DELIVERY,
                -1L,
                "trade.apply_failed"
        );
    }

    /**
     * Outcome-unknown row, queued for delivery with key "trade.apply_unknown" and without item
     * data.
     */
    @NotNull
    public static TradeRuntimeStateEntry applyUnknown(
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull String reason
    ) {
        return new TradeRuntimeStateEntry(
                operationId,
                TradeRuntimeState.APPLY_UNKNOWN,
                occurredAtEpochMillis,
                reason,
                false,
                0,
                TradePlayerNotificationState.PENDING_DELIVERY,
                -1L,
                "trade.apply_unknown"
        );
    }

    /**
     * Outcome-unknown row that also carries item key and quantity, built through
     * runtimeApplyEntry.
     */
    @NotNull
    public static TradeRuntimeStateEntry applyUnknown(
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull String reason,
            @NotNull String itemKey,
            int quantity
    ) {
        return runtimeApplyEntry(
                operationId,
                TradeRuntimeState.APPLY_UNKNOWN,
                occurredAtEpochMillis,
                reason,
                TradePlayerNotificationState.PENDING_DELIVERY,
                "trade.apply_unknown",
                itemKey,
                quantity
        );
    }

    /**
     * Shared builder for runtime-apply rows. Only item key and quantity of the pending-retry group
     * are set, while player id, transaction type and stage stay null and price 0.0. A row can
     * therefore have a non-null pendingRetryItemKey without being in PENDING_RETRY state.
     */
    @NotNull
    private static TradeRuntimeStateEntry runtimeApplyEntry(
            @NotNull String operationId,
            @NotNull TradeRuntimeState state,
            long occurredAtEpochMillis,
            @NotNull String reason,
            @NotNull TradePlayerNotificationState notificationState,
            @NotNull String notificationMessageKey,
            @NotNull String itemKey,
            int quantity
    ) {
        return new TradeRuntimeStateEntry(
                operationId,
                state,
                occurredAtEpochMillis,
                reason,
                false,
                0,
                notificationState,
                -1L,
                notificationMessageKey,
                null,
                itemKey,
                quantity,
                null,
                0.0d,
                null
        );
    }

    /**
     * The only factory that sets compensationRequired to true. The row is queued for delivery with
     * key "trade.compensation_required".
     */
    @NotNull
    public static TradeRuntimeStateEntry compensationRequired(
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull String reason
    ) {
        return new TradeRuntimeStateEntry(
                operationId,
                TradeRuntimeState.COMPENSATION_REQUIRED,
                occurredAtEpochMillis,
                reason,
                true,
                0,
                TradePlayerNotificationState.PENDING_DELIVERY,
                -1L,
                "trade.compensation_required"
        );
    }

    /**
     * Compensation-finished row. The flag goes back to false, and delivery is queued with key
     * "trade.compensated".
     */
    @NotNull
    public static TradeRuntimeStateEntry compensated(
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull String reason
    ) {
        return new TradeRuntimeStateEntry(
                operationId,
                TradeRuntimeState.COMPENSATED,
                occurredAtEpochMillis,
                reason,
                false,
                0,
                TradePlayerNotificationState.PENDING_DELIVERY,
                -1L,
                "trade.compensated"
        );
    }

    /**
     * The only public path that fills player id, transaction type, total price and stage. The
     * reason is not supplied by the caller but chosen from the stage.
     */
    @NotNull
    public static TradeRuntimeStateEntry pendingRetry(
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull UUID playerId,
            @NotNull String itemKey,
            int quantity,
            @NotNull TransactionType transactionType,
            double totalPrice,
            @NotNull PendingRetryStage stage
    ) {
        // The switch expression has no default, so every PendingRetryStage constant needs its own
        // case here or the code does not compile. For example, VAULT_CREDIT_DUE gives
        // "sell-items-removed-credit-due".
        String reason = switch (stage) {
            case PRE_APPLY -> "shutdown-pending-apply";
            case VAULT_CREDIT_DUE -> "sell-items-removed-credit-due";
            case JOURNAL_PENDING -> "journal-pending";
        };
        // JOURNAL_PENDING rows get notification DISABLED and an empty key. PRE_APPLY and
        // VAULT_CREDIT_DUE get PENDING_DELIVERY with "trade.pending_retry". A negative totalPrice
        // passed here is stored as 0.0 by the compact constructor.
        return new TradeRuntimeStateEntry(
                operationId,
                TradeRuntimeState.PENDING_RETRY,
                occurredAtEpochMillis,
                reason,
                false,
                0,
                stage == PendingRetryStage.JOURNAL_PENDING
                        ? TradePlayerNotificationState.DISABLED
                        : TradePlayerNotificationState.PENDING_DELIVERY,
                -1L,
                stage == PendingRetryStage.JOURNAL_PENDING ? "" : "trade.pending_retry",
                playerId,
                itemKey,
                quantity,
                transactionType,
                totalPrice,
                stage
        );
    }

    /** Pending-retry entry at the {@link PendingRetryStage#JOURNAL_PENDING} stage, without player notification. */
    @NotNull
    public static TradeRuntimeStateEntry journalPending(
            @NotNull String operationId,
            long occurredAtEpochMillis,
            @NotNull UUID playerId,
            @NotNull String itemKey,
            int quantity,
            @NotNull TransactionType transactionType,
            double totalPrice
    ) {
        // Shorthand for pendingRetry at stage JOURNAL_PENDING, so the reason becomes
        // "journal-pending".
        return pendingRetry(
                operationId,
                occurredAtEpochMillis,
                playerId,
                itemKey,
                quantity,
                transactionType,
                totalPrice,
                PendingRetryStage.JOURNAL_PENDING
        );
    }

    /**
     * Compares all fifteen components. Double.compare makes NaN equal to NaN and 0.0 differ from
     * -0.0. Objects.equals allows the nullable retry fields to be null on both sides.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TradeRuntimeStateEntry that = (TradeRuntimeStateEntry) o;
        return occurredAtEpochMillis == that.occurredAtEpochMillis
                && compensationRequired == that.compensationRequired
                && retryCount == that.retryCount
                && playerNotificationLastAttemptEpochMillis == that.playerNotificationLastAttemptEpochMillis
                && pendingRetryQuantity == that.pendingRetryQuantity
                && Double.compare(pendingRetryTotalPrice, that.pendingRetryTotalPrice) == 0
                && operationId.equals(that.operationId)
                && state == that.state
                && reason.equals(that.reason)
                && playerNotificationState == that.playerNotificationState
                && playerNotificationMessageKey.equals(that.playerNotificationMessageKey)
                && Objects.equals(pendingRetryPlayerId, that.pendingRetryPlayerId)
                && Objects.equals(pendingRetryItemKey, that.pendingRetryItemKey)
                && pendingRetryTransactionType == that.pendingRetryTransactionType
                && pendingRetryStage == that.pendingRetryStage;
    }

    @Override
    public int hashCode() {
        // Hashes the same fifteen components that equals compares. Boxed Double hashing keeps 0.0
        // and -0.0 apart, consistent with Double.compare in equals.
        return Objects.hash(
                operationId,
                state,
                occurredAtEpochMillis,
                reason,
                compensationRequired,
                retryCount,
                playerNotificationState,
                playerNotificationLastAttemptEpochMillis,
                playerNotificationMessageKey,
                pendingRetryPlayerId,
                pendingRetryItemKey,
                pendingRetryQuantity,
                pendingRetryTransactionType,
                pendingRetryTotalPrice,
                pendingRetryStage
        );
    }
}
