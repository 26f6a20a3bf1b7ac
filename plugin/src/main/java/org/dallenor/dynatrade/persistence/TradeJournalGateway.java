/*
 * Declares appending a list of trade journal entries in one batch, returning the outcome as a
 * BatchAppendResult.
 */
package org.dallenor.dynatrade.persistence;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeJournalEntry;

public interface TradeJournalGateway {
    @NotNull PendingSignalStore.BatchAppendResult appendJournalBatch(@NotNull List<TradeJournalEntry> entries);
}
