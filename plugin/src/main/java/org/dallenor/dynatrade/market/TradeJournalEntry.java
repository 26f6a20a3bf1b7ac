package org.dallenor.dynatrade.market;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Completed trade event written to the append-only journal.
 *
 * @param operationId operation identifier
 * @param occurredAtEpochMillis completion timestamp
 * @param generation trade generation at completion time
 * @param playerId executing player id
 * @param playerName executing player name snapshot
 * @param itemKey item key
 * @param direction transaction direction
 * @param quantity traded amount
 * @param quotedUnitPrice quoted/effective unit price used for pricing step
 * @param actualTotalValue final total amount
 * @param serverId identifier of the producing server
 * @param worldName world context identifier captured at trade completion
 */
public record TradeJournalEntry(
        @NotNull String operationId,
        long occurredAtEpochMillis,
        long generation,
        @NotNull String playerId,
        @NotNull String playerName,
        @NotNull String itemKey,
        @NotNull TransactionType direction,
        int quantity,
        @NotNull String quotedUnitPrice,
        @NotNull String actualTotalValue,
        @NotNull String serverId,
        @NotNull String worldName) {

    /**
     * Builds and validates an immutable trade journal entry; the item key is upper-cased.
     *
     * @param operationId operation identifier
     * @param occurredAtEpochMillis completion timestamp in milliseconds
     * @param generation trade generation after completion
     * @param playerId affected player id
     * @param playerName affected player name snapshot
     * @param itemKey affected item key
     * @param direction trade direction as seen by the player
     * @param quantity traded quantity
     * @param quotedUnitPrice quoted/effective unit price used by pricing math
     * @param actualTotalValue actual total exchanged value
     * @param serverId identifier of the producing server
     * @param worldName world context identifier in the producing server
     */
    public TradeJournalEntry {
        if (operationId == null || operationId.isBlank()) {
            throw new IllegalArgumentException("operationId cannot be null or blank");
        }
        if (playerId == null || playerId.isBlank()) {
            throw new IllegalArgumentException("playerId cannot be null or blank");
        }
        // An empty name is accepted here, unlike the other string fields, so callers with no name
        // snapshot pass "" rather than null.
        if (playerName == null) {
            throw new IllegalArgumentException("playerName cannot be null (use empty string for optional)");
        }
        if (itemKey == null || itemKey.isBlank()) {
            throw new IllegalArgumentException("itemKey cannot be null or blank");
        }
        if (direction == null) {
            throw new IllegalArgumentException("direction cannot be null");
        }
        // Zero is rejected as well as negatives, so every journalled trade moves at least one
        // unit; the v2 parser relies on this to derive exactly one non-zero volume.
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be positive, got: " + quantity);
        }
        if (generation < 0) {
            throw new IllegalArgumentException("generation must be non-negative, got: " + generation);
        }
        // Prices are kept as text so the exact decimal written by the pricing step round-trips
        // unchanged; this check only requires them to be non-blank, not numeric.
        if (quotedUnitPrice == null || quotedUnitPrice.isBlank()) {
            throw new IllegalArgumentException("quotedUnitPrice cannot be null or blank");
        }
        if (actualTotalValue == null || actualTotalValue.isBlank()) {
            throw new IllegalArgumentException("actualTotalValue cannot be null or blank");
        }
        if (serverId == null || serverId.isBlank()) {
            throw new IllegalArgumentException("serverId cannot be null or blank");
        }
        if (worldName == null || worldName.isBlank()) {
            throw new IllegalArgumentException("worldName cannot be null or blank");
        }
        // Normalizing here means equals, hashCode and the serialized line see the same key whether
        // a caller passed "stone" or "STONE"; Locale.ROOT avoids locale-specific case rules.
        itemKey = itemKey.toUpperCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TradeJournalEntry that = (TradeJournalEntry) o;
        // Every component takes part in equality, including timestamp and names, so two entries
        // with the same operationId but any differing field are not equal.
        return occurredAtEpochMillis == that.occurredAtEpochMillis
                && generation == that.generation
                && quantity == that.quantity
                && operationId.equals(that.operationId)
                && playerId.equals(that.playerId)
                && playerName.equals(that.playerName)
                && itemKey.equals(that.itemKey)
                && direction == that.direction
                && quotedUnitPrice.equals(that.quotedUnitPrice)
                && actualTotalValue.equals(that.actualTotalValue)
                && serverId.equals(that.serverId)
                && worldName.equals(that.worldName);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals: the same twelve components, so equal entries hash
        // alike.
        return Objects.hash(operationId, occurredAtEpochMillis, generation, playerId, playerName, itemKey, direction,
                quantity, quotedUnitPrice, actualTotalValue, serverId, worldName);
    }
}
