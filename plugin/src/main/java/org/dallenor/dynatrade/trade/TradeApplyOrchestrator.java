/*
 * Carries out the side effects of a trade that has already been prepared, either a buy or a sell,
 * and always ends by handing a TradeResult to the caller's TradeCompletion. A buy reserves a
 * pending-delivery slot, checks and withdraws funds, then delivers or queues the item, and refunds
 * when delivery cannot be persisted. A sell removes supported items, persists a Vault credit
 * obligation, then creates the credit, and hands removed items back through refund delivery if a
 * step before the credit fails. Failure paths share handleApplyFailureWithoutCompensation, which
 * records metrics and an audit, dispatches "after-apply-failure", notifies the player and
 * completes with BUKKIT_FAILURE.
 */
package org.dallenor.dynatrade.trade;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.MessageKey;
import org.dallenor.dynatrade.market.MarketTransaction;
import org.dallenor.dynatrade.market.PendingRetryStage;
import org.dallenor.dynatrade.market.TradeRuntimeStateEntry;
import org.dallenor.dynatrade.market.TransactionBuffer;
import org.dallenor.dynatrade.market.TransactionType;
import org.dallenor.dynatrade.trade.port.PlayerTradePort;
import org.dallenor.dynatrade.trade.port.TradeEconomyPort;
import org.dallenor.dynatrade.trade.port.TradeFeedbackPort;

/**
 * Side-effect orchestration after a trade has been prepared.
 */
final class TradeApplyOrchestrator {

  /**
   * Prefix placed before every log line written by this class.
   */
  private static final String LOG_TRADE = "[trade] ";

  private final TradeExecutor tradeExecutor;
  private final TradeCompensator tradeCompensator;
  private final TradeRuntimeRecorder runtimeRecorder;
  private final TradeLifecycleMetrics tradeLifecycleMetrics;
  private final PlayerTradePort playerTradePort;
  private final TradeEconomyPort tradeEconomyPort;
  private final TradeFeedbackPort tradeFeedbackPort;
  private final TransactionBuffer buffer;
  private final PendingDeliveryService pendingDeliveryService;
  private final TradePipeline tradePipeline;
  private final Logger logger;
  /**
   * Builds the stack delivered for a buy from the signal's material and quantity.
   */
  private final BiFunction<Material, Integer, ItemStack> itemStackFactory;

  TradeApplyOrchestrator(
      @NotNull TradeExecutor tradeExecutor,
      @NotNull TradeCompensator tradeCompensator,
      @NotNull TradeRuntimeRecorder runtimeRecorder,
      @NotNull TradeLifecycleMetrics tradeLifecycleMetrics,
      @NotNull PlayerTradePort playerTradePort,
      @NotNull TradeEconomyPort tradeEconomyPort,
      @NotNull TradeFeedbackPort tradeFeedbackPort,
      @NotNull TransactionBuffer buffer,
      @NotNull PendingDeliveryService pendingDeliveryService,
      @NotNull TradePipeline tradePipeline,
      @NotNull Logger logger,
      @NotNull BiFunction<Material, Integer, ItemStack> itemStackFactory) {
    this.tradeExecutor = tradeExecutor;
    this.tradeCompensator = tradeCompensator;
    this.runtimeRecorder = runtimeRecorder;
    this.tradeLifecycleMetrics = tradeLifecycleMetrics;
    this.playerTradePort = playerTradePort;
    this.tradeEconomyPort = tradeEconomyPort;
    this.tradeFeedbackPort = tradeFeedbackPort;
    this.buffer = buffer;
    this.pendingDeliveryService = pendingDeliveryService;
    this.tradePipeline = tradePipeline;
    this.logger = logger;
    this.itemStackFactory = itemStackFactory;
  }

  /**
   * Completes the promise exactly once on every path: ITEM_NOT_SUPPORTED, VALIDATION_FAILED when
   * the pending-delivery cap is full, BUKKIT_FAILURE on payment or delivery problems, otherwise
   * SUCCESS. Funds are only withdrawn after a delivery slot is held, so a failed reservation never
   * touches the player's balance.
   */
  void applyPreparedBuy(
      @NotNull MarketTradeService.TradeSignal signal,
      @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
      @NotNull TradeCompletion tradeCompletion) {
    // The stack is built first so the support check runs on exactly what would be delivered.
    ItemStack purchasedItem = itemStackFactory.apply(signal.material(), signal.quantity());
    if (!TradeItemPolicy.isSupported(purchasedItem)) {
      tradeLifecycleMetrics.recordApplyFailed(
          signal, "item-not-supported", playerTradePort.isOnline(signal.playerId()), false);
      tradeFeedbackPort.message(signal.playerId(), MessageKey.TRADE_ITEM_NOT_SUPPORTED);
      tradeFeedbackPort.playError(signal.playerId());
      tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.ITEM_NOT_SUPPORTED);
      return;
    }
    // Only REJECTED_CAP stops the buy here; when it is returned no slot is held, so there is
    // nothing to release before returning.
    if (pendingDeliveryService.tryReserveNormalSlot()
        == PendingDeliveryService.QueueResult.REJECTED_CAP) {
      tradeLifecycleMetrics.recordApplyFailed(
          signal, "pending-delivery-cap", playerTradePort.isOnline(signal.playerId()), false);
      tradeFeedbackPort.message(signal.playerId(), MessageKey.TRADE_ADMISSION_GLOBAL_FULL);
      tradeFeedbackPort.playError(signal.playerId());
      tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.VALIDATION_FAILED);
      return;
    }
    // These two flags drive the cleanup below: reservationHandedOff decides whether finally
    // releases the slot, and fundsWithdrawn decides whether an exception must refund the money.
    boolean reservationHandedOff = false;
    boolean fundsWithdrawn = false;
    PendingDeliveryService.DeliveryResult deliveryResult;
    try {
      // A balance check ahead of the withdrawal; both failing cases use the same "withdraw-failed"
      // reason, and the slot is released by finally because reservationHandedOff is still false.
      if (!tradeEconomyPort.has(signal.playerId(), signal.totalPrice())) {
        handleApplyFailureWithoutCompensation(
            signal, promise, tradeCompletion, "withdraw-failed", false);
        return;
      }
      if (!tradeExecutor.withdrawPreparedBuyFunds(
          tradeEconomyPort, signal.playerId(), signal.totalPrice())) {
        handleApplyFailureWithoutCompensation(
            signal, promise, tradeCompletion, "withdraw-failed", false);
        return;
      }
      fundsWithdrawn = true;
      // Set before the delivery call, so from here on finally leaves the slot to
      // deliverReservedOrQueue, even if that call throws.
      reservationHandedOff = true;
      deliveryResult =
          pendingDeliveryService.deliverReservedOrQueue(
              signal.playerId(),
              purchasedItem,
              signal.totalPrice());
    } catch (RuntimeException exception) {
      // A refund is due only when money has already left the account; an exception thrown by has()
      // or by the withdrawal skips it.
      if (fundsWithdrawn) {
        refundAfterBuyDeliveryFailure(
            signal, "unexpected-delivery-exception:" + exception.getClass().getSimpleName());
      }
      handleApplyFailureWithoutCompensation(
          signal,
          promise,
          tradeCompletion,
          "unexpected-delivery-exception:" + exception.getClass().getSimpleName(),
          false);
      return;
    } finally {
      if (!reservationHandedOff) {
        pendingDeliveryService.releaseNormalReservation();
      }
    }
    // Neither FAILED nor REJECTED_CAP leaves a persisted delivery, so the withdrawn price is
    // deposited back before the failure is reported.
    if (deliveryResult == PendingDeliveryService.DeliveryResult.FAILED
        || deliveryResult == PendingDeliveryService.DeliveryResult.REJECTED_CAP) {
      refundAfterBuyDeliveryFailure(signal, "pending-delivery-persist-failed");
      handleApplyFailureWithoutCompensation(
          signal, promise, tradeCompletion, "pending-delivery-persist-failed", false);
      return;
    }
    // Here the delivery state is unknown, so no refund is issued; the audit entry carries a
    // manual-review marker and the trade still completes as a failure.
    if (deliveryResult == PendingDeliveryService.DeliveryResult.MANUAL_REVIEW_REQUIRED) {
      runtimeRecorder.appendTradeAuditAsync(
          signal, MarketTradeService.TradeResult.BUKKIT_FAILURE, "MANUAL_REVIEW:BUY_DELIVERY_STATE_UNKNOWN");
      handleApplyFailureWithoutCompensation(
          signal, promise, tradeCompletion, "buy-delivery-state-unknown", false);
      return;
    }

    // Reached for any other delivery result, for example an item delivered now or queued for
    // later, and marks the operation as applied.
    runtimeRecorder.recordRuntimeState(
        signal,
        TradeRuntimeStateEntry.applied(
            signal.operationId(), System.currentTimeMillis(), "buy-applied"));
    tradeLifecycleMetrics.recordApplySuccess(signal);
    tradeLifecycleMetrics.recordPlayerCompletionStarted(signal);
    tradePipeline.dispatch(
        "after-apply-success",
        signal.itemKey(),
        signal.transactionType(),
        signal.quantity(),
        signal.quote(),
        signal.totalPrice(),
        signal.generation(),
        signal.occurredAtEpochMillis());
    // Being offline here does not undo the trade: the item is already delivered or queued, so only
    // the confirmation is recorded as failed and the result is still SUCCESS.
    if (playerTradePort.isOnline(signal.playerId())) {
      tradeFeedbackPort.message(
          signal.playerId(),
          MessageKey.BUY_SUCCESS,
          "quantity",
          String.valueOf(signal.quantity()),
          "item",
          signal.quote().getDisplayName(),
          "price",
          String.format("%.2f", signal.totalPrice()));
      tradeFeedbackPort.playBuySuccess(signal.playerId(), signal.quantity());
      tradeLifecycleMetrics.recordPlayerCompletionSent(signal);
    } else {
      tradeLifecycleMetrics.recordPlayerCompletionFailed(
          signal, "player-disconnected-before-buy-confirmation");
    }
    tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.SUCCESS);
  }

  /**
   * Completes with PENDING_CREDIT when the Vault credit is delivered or queued. The obligation is
   * persisted before the credit is created, and removed items are handed back only when a step
   * before credit creation fails.
   */
  void applyPreparedSell(
      @NotNull MarketTradeService.TradeSignal signal,
      @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
      @NotNull TradeCompletion tradeCompletion) {
    // Selling needs the live inventory, so an offline player fails at once before any item is
    // touched.
    if (!playerTradePort.isOnline(signal.playerId())) {
      handleApplyFailureWithoutCompensation(
          signal, promise, tradeCompletion, "player-offline", false);
      return;
    }
    var inInventory =
        playerTradePort.countSupportedInventoryItems(signal.playerId(), signal.material());
    // Tells unsupported items apart from a shrinking inventory. For 10 requested with 6 supported,
    // a raw count of 12 means unsupported stacks fill the gap and gives ITEM_NOT_SUPPORTED, while
    // a raw count of 8 means items went missing and gives "inventory-changed-before-journal".
    if (inInventory < signal.quantity()) {
      int rawInventory = playerTradePort.countInventoryItems(signal.playerId(), signal.material());
      if (rawInventory >= signal.quantity()) {
        tradeLifecycleMetrics.recordApplyFailed(signal, "item-not-supported", true, false);
        tradeFeedbackPort.message(signal.playerId(), MessageKey.TRADE_ITEM_NOT_SUPPORTED);
        tradeFeedbackPort.playError(signal.playerId());
        tradeCompletion.complete(
            signal, promise, MarketTradeService.TradeResult.ITEM_NOT_SUPPORTED);
        return;
      }
      handleApplyFailureWithoutCompensation(
          signal, promise, tradeCompletion, "inventory-changed-before-journal", false);
      return;
    }
    var removed =
        tradeExecutor.removePreparedSupportedSellItems(
            playerTradePort, signal.playerId(), signal.material(), signal.quantity());
    // The player can leave while items are being removed; the items then go back through refund
    // delivery, which already sends the failure message, hence messageAlreadySent is true.
    if (!playerTradePort.isOnline(signal.playerId())) {
      restorePreparedRemovedItems(signal, removed);
      handleApplyFailureWithoutCompensation(
          signal, promise, tradeCompletion, "player-went-offline-during-sell", true);
      return;
    }
    // The VAULT_CREDIT_DUE obligation must be stored before the credit is created; if it cannot be
    // stored, the sale is undone instead of paying without a record.
    if (!runtimeRecorder.recordPendingRetryBlocking(
        signal, PendingRetryStage.VAULT_CREDIT_DUE)) {
      restorePreparedRemovedItems(signal, removed);
      handleApplyFailureWithoutCompensation(
          signal, promise, tradeCompletion, "vault-credit-obligation-persist-failed", true);
      return;
    }
    var creditResult =
        pendingDeliveryService.createVaultCredit(
            signal.playerId(),
            signal.totalPrice(),
            signal.operationId(),
            playerTradePort.isOnline(signal.playerId()));
    // Any result other than DELIVERED or QUEUED is logged as severe and the items stay removed, so
    // the failure reason is built from the result name, for example "vault-credit-failed".
    if (creditResult != PendingDeliveryService.DeliveryResult.DELIVERED
        && creditResult != PendingDeliveryService.DeliveryResult.QUEUED) {
      logger.severe(
          LOG_TRADE
              + "sell Vault credit requires manual resolution operationId="
              + signal.operationId()
              + " playerId="
              + signal.playerId()
              + " amount="
              + signal.totalPrice()
              + " result="
              + creditResult
              + "; removed items will not be restored");
      handleApplyFailureWithoutCompensation(
          signal,
          promise,
          tradeCompletion,
          "vault-credit-" + creditResult.name().toLowerCase(Locale.ROOT),
          false);
      return;
    }
    tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.PENDING_CREDIT);
  }

  /**
   * Each removed stack is passed separately to refund delivery tagged "SELL_ROLLBACK:" plus the
   * operation id, so one stack that cannot be persisted does not stop the others. Failed stacks
   * are logged one by one, a single audit entry is added when any fails, and the sell-failed
   * message is always sent.
   */
  private void restorePreparedRemovedItems(
      @NotNull MarketTradeService.TradeSignal signal, @NotNull List<ItemStack> removed) {
    UUID playerId = signal.playerId();
    boolean persistenceFailed = false;
    for (var removedItem : removed) {
      var result =
          pendingDeliveryService.deliverRefundOrQueue(
              playerId, removedItem, "SELL_ROLLBACK:" + signal.operationId());
      if (result == PendingDeliveryService.DeliveryResult.FAILED
          || result == PendingDeliveryService.DeliveryResult.REJECTED_CAP
          || result == PendingDeliveryService.DeliveryResult.MANUAL_REVIEW_REQUIRED) {
        persistenceFailed = true;
        logger.severe(
            LOG_TRADE
                + "REFUND_FAILED sell rollback delivery could not be persisted operationId="
                + signal.operationId()
                + " playerId="
                + playerId
                + " item="
                + removedItem.getType()
                + " quantity="
                + removedItem.getAmount()
                + " result="
                + result);
      }
    }
    if (persistenceFailed) {
      runtimeRecorder.appendTradeAuditAsync(
          signal, MarketTradeService.TradeResult.BUKKIT_FAILURE, "REFUND_FAILED:SELL_ROLLBACK_DELIVERY_PERSIST_FAILED");
    }
    tradeFeedbackPort.message(playerId, MessageKey.SELL_TRANSACTION_FAILED);
  }

  /**
   * BUY gets the buy message and every other transaction type gets the sell message.
   */
  private void sendTransactionFailed(@NotNull MarketTradeService.TradeSignal signal) {
    tradeFeedbackPort.message(
        signal.playerId(),
        signal.transactionType() == TransactionType.BUY
            ? MessageKey.BUY_TRANSACTION_FAILED
            : MessageKey.SELL_TRANSACTION_FAILED);
  }

  /**
   * Deposits the price back; only when that deposit fails are an audit entry and a severe log
   * written, so a successful refund leaves no extra record here.
   */
  private void refundAfterBuyDeliveryFailure(
      @NotNull MarketTradeService.TradeSignal signal, @NotNull String reason) {
    if (tradeCompensator.refundPreparedBuy(
        tradeEconomyPort, signal.playerId(), signal.totalPrice())) {
      return;
    }
    runtimeRecorder.appendTradeAuditAsync(
        signal, MarketTradeService.TradeResult.BUKKIT_FAILURE, "REFUND_FAILED:" + reason);
    logger.severe(
        LOG_TRADE
            + "REFUND_FAILED after buy delivery failure playerId="
            + signal.playerId()
            + " amount="
            + signal.totalPrice()
            + " item="
            + signal.itemKey()
            + " timestamp="
            + System.currentTimeMillis()
            + " reason="
            + reason);
  }

  /**
   * Shared failure ending used when no market compensation is wanted. The messageAlreadySent flag
   * stops a second failure message after the rollback path has already sent one, yet the
   * completion metrics still record whether the player was reachable.
   */
  private void handleApplyFailureWithoutCompensation(
      @NotNull MarketTradeService.TradeSignal signal,
      @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
      @NotNull TradeCompletion tradeCompletion,
      @NotNull String reason,
      boolean messageAlreadySent) {
    // The last argument, false, marks this failure as one without compensation; handleApplyFailure
    // passes true.
    tradeLifecycleMetrics.recordApplyFailed(
        signal, reason, playerTradePort.isOnline(signal.playerId()), false);
    runtimeRecorder.appendTradeAuditAsync(
        signal, MarketTradeService.TradeResult.BUKKIT_FAILURE, reason);
    tradePipeline.dispatch(
        "after-apply-failure",
        signal.itemKey(),
        signal.transactionType(),
        signal.quantity(),
        signal.quote(),
        signal.totalPrice(),
        signal.generation(),
        signal.occurredAtEpochMillis());
    tradeLifecycleMetrics.recordPlayerCompletionStarted(signal);
    if (!messageAlreadySent) {
      if (playerTradePort.isOnline(signal.playerId())) {
        sendTransactionFailed(signal);
        tradeLifecycleMetrics.recordPlayerCompletionSent(signal);
      } else {
        tradeLifecycleMetrics.recordPlayerCompletionFailed(signal, reason);
      }
    } else if (!playerTradePort.isOnline(signal.playerId())) {
      tradeLifecycleMetrics.recordPlayerCompletionFailed(signal, reason);
    } else {
      tradeLifecycleMetrics.recordPlayerCompletionSent(signal);
    }
    // The error sound is played whether or not the player is online.
    tradeFeedbackPort.playError(signal.playerId());
    tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.BUKKIT_FAILURE);
  }

  /**
   * Failure ending that also offsets the market: it records the inverse transaction in the buffer
   * and marks the runtime state as compensated before notifying the player, using the caller's
   * online flag for the failure metric instead of querying it again.
   */
  private void handleApplyFailure(
      @NotNull MarketTradeService.TradeSignal signal,
      @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
      @NotNull TradeCompletion tradeCompletion,
      @NotNull String reason,
      boolean messageAlreadySent,
      boolean playerOnlineAtApply) {
    tradeLifecycleMetrics.recordApplyFailed(signal, reason, playerOnlineAtApply, true);
    tradeLifecycleMetrics.recordCompensationStarted(signal);
    runtimeRecorder.appendTradeAuditAsync(
        signal, MarketTradeService.TradeResult.BUKKIT_FAILURE, reason);
    runtimeRecorder.recordRuntimeFailure(signal, reason);
    // Records the same item and quantity with the opposite type, so a failed BUY of 5 puts a SELL
    // of 5 into the buffer.
    buffer.record(compensationTransaction(signal));
    tradeLifecycleMetrics.recordCompensationSuccess(signal);
    runtimeRecorder.recordRuntimeState(
        signal,
        TradeRuntimeStateEntry.compensated(
            signal.operationId(), System.currentTimeMillis(), "system-compensation:" + reason));
    logger.warning(
        LOG_TRADE
            + "apply failed after durability; generated compensation signal operationId="
            + signal.operationId()
            + " compensationType=system:compensation"
            + " item="
            + signal.itemKey()
            + " quantity="
            + signal.quantity()
            + " originalType="
            + signal.transactionType()
            + " compensationTypeTx="
            + compensationTransactionType(signal.transactionType())
            + " reason="
            + reason);
    tradePipeline.dispatch(
        "after-apply-failure",
        signal.itemKey(),
        signal.transactionType(),
        signal.quantity(),
        signal.quote(),
        signal.totalPrice(),
        signal.generation(),
        signal.occurredAtEpochMillis());
    tradeLifecycleMetrics.recordPlayerCompletionStarted(signal);
    if (!messageAlreadySent) {
      if (playerTradePort.isOnline(signal.playerId())) {
        sendTransactionFailed(signal);
        tradeLifecycleMetrics.recordPlayerCompletionSent(signal);
      } else {
        tradeLifecycleMetrics.recordPlayerCompletionFailed(signal, reason);
      }
    } else if (!playerTradePort.isOnline(signal.playerId())) {
      tradeLifecycleMetrics.recordPlayerCompletionFailed(signal, reason);
    } else {
      tradeLifecycleMetrics.recordPlayerCompletionSent(signal);
    }
    tradeFeedbackPort.playError(signal.playerId());
    tradeCompletion.complete(signal, promise, MarketTradeService.TradeResult.BUKKIT_FAILURE);
  }

  /**
   * Builds the offsetting market transaction for the same item, quantity and player.
   */
  @NotNull
  private MarketTransaction compensationTransaction(@NotNull MarketTradeService.TradeSignal signal) {
    return MarketTransaction.of(
        signal.itemKey(),
        signal.quantity(),
        compensationTransactionType(signal.transactionType()),
        signal.playerId());
  }

  @NotNull
  private TransactionType compensationTransactionType(@NotNull TransactionType originalType) {
    // BUY maps to SELL and every other type maps to BUY.
    return originalType == TransactionType.BUY ? TransactionType.SELL : TransactionType.BUY;
  }

  /**
   * Callback that finishes a trade by resolving the given promise with the chosen result.
   */
  @FunctionalInterface
  interface TradeCompletion {
    void complete(
        @NotNull MarketTradeService.TradeSignal signal,
        @NotNull CompletableFuture<MarketTradeService.TradeResult> promise,
        @NotNull MarketTradeService.TradeResult result);
  }
}
