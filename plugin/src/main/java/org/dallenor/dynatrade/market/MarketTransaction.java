package org.dallenor.dynatrade.market;

import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a single market transaction.
 *
 * <p>{@link #of(String, int, TransactionType)} creates one with the current system time
 * and an upper-cased item key.
 *
 * @param itemKey   item key used as the market identifier; must not be blank
 * @param amount    number of items traded; must be positive (greater than zero)
 * @param type      buy or sell direction
 * @param timestamp epoch millis when the transaction was created
 * @param playerId  trading player, or {@code null} if unknown
 */
public record MarketTransaction(
        @NotNull String itemKey,
        int amount,
        @NotNull TransactionType type,
        long timestamp,
        @Nullable UUID playerId
) {

    /** Validates itemKey is non-blank and amount is positive. */
    public MarketTransaction {
        // Blank means empty or whitespace only, so "  " is rejected while a key with inner spaces
        // is not.
        if (itemKey.isBlank()) {
            throw new IllegalArgumentException("itemKey cannot be blank");
        }
        if (amount <= 0) {
            throw new IllegalArgumentException("amount must be positive, got: " + amount);
        }
    }

    /**
     * Transaction without a known player; playerId is null.
     */
    public MarketTransaction(@NotNull String itemKey,
                             int amount,
                             @NotNull TransactionType type,
                             long timestamp) {
        this(itemKey, amount, type, timestamp, null);
    }

    /**
     * Convenience factory that creates an immutable transaction with the current system time.
     *
     * @param itemKey item key; upper-cased with {@link Locale#ROOT}
     * @param amount number of items traded; must be positive
     * @param type buy or sell direction
     * @return transaction with {@link System#currentTimeMillis()} as its timestamp
     */
    public static MarketTransaction of(@NotNull String itemKey,
                                       int amount,
                                       @NotNull TransactionType type) {
        return of(itemKey, amount, type, null);
    }

    public static MarketTransaction of(@NotNull String itemKey,
                                       int amount,
                                       @NotNull TransactionType type,
                                       @Nullable UUID playerId) {
        // Only the factories upper-case the key; the canonical constructor keeps it as given, so
        // "stone" and "STONE" differ unless created through of.
        return new MarketTransaction(itemKey.toUpperCase(java.util.Locale.ROOT), amount, type, System.currentTimeMillis(), playerId);
    }
}
