/*
 * Builds market journal records for accepted trades and writes them to the pending signal store. A
 * trade can be recorded as buy and sell volume only, or as a full TradeJournalEntry built from a
 * player, quote and price. toJournalEntry maps an existing TradeSignal to an entry without writing
 * it. Item keys are uppercased with Locale.ROOT. When the store is null, every append reports
 * success without writing anything.
 */
package org.dallenor.dynatrade.trade;

import java.util.Locale;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeJournalEntry;
import org.dallenor.dynatrade.market.TransactionType;
import org.dallenor.dynatrade.pricing.PriceQuote;

final class TradeJournalAssembler {

    /**
     * May be null, in which case every append returns true.
     */
    private final PendingSignalStore pendingSignalStore;
    /**
     * Read on each append; negative values are clamped to 0 before use.
     */
    private final LongSupplier journalGenerationSupplier;
    private final String serverId;

    TradeJournalAssembler(PendingSignalStore pendingSignalStore, @NotNull LongSupplier journalGenerationSupplier, @NotNull String serverId) {
        this.pendingSignalStore = pendingSignalStore;
        this.journalGenerationSupplier = journalGenerationSupplier;
        this.serverId = serverId;
    }

    boolean appendAcceptedTradeSignal(@NotNull String itemKey, int quantity, @NotNull TransactionType transactionType) {
        // For example, a supplier value of -3 is recorded as generation 0.
        return appendAcceptedTradeSignal(itemKey, quantity, transactionType, Math.max(0L, journalGenerationSupplier.getAsLong()));
    }

    boolean appendAcceptedTradeSignal(@NotNull String itemKey,
                                      int quantity,
                                      @NotNull TransactionType transactionType,
                                      long journalGeneration) {
        if (pendingSignalStore == null) {
            // No store configured: treat the signal as recorded.
            return true;
        }
        // At most one volume is nonzero: a SELL of 5 gives buy 0 and sell 5, and any other type
        // gives 0 and 0.
        long buyVolume = transactionType == TransactionType.BUY ? quantity : 0L;
        long sellVolume = transactionType == TransactionType.SELL ? quantity : 0L;
        // Locale.ROOT keeps the key the same whatever the server's default locale is.
        return pendingSignalStore.appendJournal(itemKey.toUpperCase(Locale.ROOT), buyVolume, sellVolume, journalGeneration);
    }

    boolean appendAcceptedTradeSignal(@NotNull Player player,
                                      @NotNull String itemKey,
                                      @NotNull PriceQuote quote,
                                      int quantity,
                                      @NotNull TransactionType transactionType,
                                      double totalPrice) {
        if (pendingSignalStore == null) {
            return true;
        }
        // Each call creates a new operation id and timestamp, so repeated calls produce distinct
        // entries.
        return pendingSignalStore.appendJournal(new TradeJournalEntry(
                TradeIdentityHelper.newOperationId(),
                System.currentTimeMillis(),
                Math.max(0L, journalGenerationSupplier.getAsLong()),
                TradeIdentityHelper.safePlayerId(player),
                MarketTradeService.safePlayerName(player),
                itemKey.toUpperCase(Locale.ROOT),
                transactionType,
                quantity,
                TradeIdentityHelper.quotedUnitPrice(quote, transactionType),
                TradeIdentityHelper.decimalString(totalPrice),
                serverId,
                TradeIdentityHelper.safeWorldName(player)
        ));
    }

    /**
     * Copies the signal's own operation id, time and generation rather than creating new ones, and
     * uses its item key unchanged.
     */
    @NotNull
    TradeJournalEntry toJournalEntry(@NotNull MarketTradeService.TradeSignal signal) {
        return new TradeJournalEntry(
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
                serverId,
                signal.worldName()
        );
    }
}
