/*
 * Sink for durable trade facts: a single-method interface that the orchestrator calls only after a
 * journal acknowledgement, together with a no-op implementation and the event record it receives.
 */
package org.dallenor.dynatrade.trade;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.TransactionType;

@FunctionalInterface
public interface TradeEventPublisher {

    void publishDurableTradeFact(@NotNull DurableTradeEvent event);

    @NotNull
    static TradeEventPublisher noOp() {
        return event -> {
        };
    }

    record DurableTradeEvent(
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
            @NotNull String worldName
    ) {
        @NotNull
        public String operationId() {
            return operationId;
        }

        @NotNull
        public String playerId() {
            return playerId;
        }

        @NotNull
        public String playerName() {
            return playerName;
        }

        @NotNull
        public String itemKey() {
            return itemKey;
        }

        @NotNull
        public TransactionType direction() {
            return direction;
        }

        @NotNull
        public String quotedUnitPrice() {
            return quotedUnitPrice;
        }

        @NotNull
        public String actualTotalValue() {
            return actualTotalValue;
        }

        @NotNull
        public String serverId() {
            return serverId;
        }

        @NotNull
        public String worldName() {
            return worldName;
        }
    }
}
