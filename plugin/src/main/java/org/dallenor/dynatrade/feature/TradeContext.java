/*
 * Immutable record of one trade observation passed to trade hooks. The constructor rejects a blank
 * phase, a blank item key and a quantity that is not positive.
 */
package org.dallenor.dynatrade.feature;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.TransactionType;

/** Minimal read-only trade observation context. */
public record TradeContext(
    @NotNull String phase,
    @NotNull String itemKey,
    @NotNull TransactionType transactionType,
    int quantity,
    double unitPrice,
    double totalPrice,
    long targetGeneration,
    long occurredAtEpochMillis) implements RuntimeFeatureContext {

    public TradeContext {
        // There are no explicit null checks, so a null phase or item key throws
        // NullPointerException from isBlank, and a null transactionType is accepted. The prices
        // and targetGeneration are not checked.
        if (phase.isBlank()) {
            throw new IllegalArgumentException("phase cannot be blank");
        }
        if (itemKey.isBlank()) {
            throw new IllegalArgumentException("itemKey cannot be blank");
        }
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be positive");
        }
    }

    @Override
    public @NotNull String phase() {
        return phase;
    }

    public @NotNull String itemKey() {
        return itemKey;
    }

    public @NotNull TransactionType transactionType() {
        return transactionType;
    }
}
