/*
 * Appends trade journal batches to a pending signal store, and reports success when no store was
 * supplied.
 */
package org.dallenor.dynatrade.persistence;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TradeJournalEntry;

public final class StoreBackedTradeJournalGateway implements TradeJournalGateway {
    private final PendingSignalStore pendingSignalStore;

    public StoreBackedTradeJournalGateway(PendingSignalStore pendingSignalStore) {
        this.pendingSignalStore = pendingSignalStore;
    }

    @Override
    public @NotNull PendingSignalStore.BatchAppendResult appendJournalBatch(@NotNull List<TradeJournalEntry> entries) {
        // A null store gives a success result with both values zero, and the entries are not
        // written anywhere.
        return pendingSignalStore == null
                ? PendingSignalStore.BatchAppendResult.success(0L, 0L)
                : pendingSignalStore.appendJournalBatch(entries);
    }
}
