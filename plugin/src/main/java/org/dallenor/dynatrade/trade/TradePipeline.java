/*
 * Fans a trade event out to every registered trade feature. The two parameter-list dispatch
 * overloads build a TradeContext and pass it to the context overload. The context overload runs
 * each feature's onTrade through FeatureIsolation.runIsolated together with the shared failure
 * sink. The overload that takes a PriceQuote picks the unit price from the quote according to the
 * transaction type.
 */
package org.dallenor.dynatrade.trade;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.feature.FeatureFailureSink;
import org.dallenor.dynatrade.feature.FeatureIsolation;
import org.dallenor.dynatrade.feature.FeatureRegistry;
import org.dallenor.dynatrade.feature.TradeContext;
import org.dallenor.dynatrade.market.TransactionType;
import org.dallenor.dynatrade.pricing.PriceQuote;

final class TradePipeline {

    private final FeatureRegistry featureRegistry;
    private final FeatureFailureSink featureFailureSink;

    TradePipeline(@NotNull FeatureRegistry featureRegistry,
                  @NotNull FeatureFailureSink featureFailureSink) {
        this.featureRegistry = featureRegistry;
        this.featureFailureSink = featureFailureSink;
    }

    /**
     * BUY takes the quote's buy price; any other transaction type takes the sell price.
     */
    void dispatch(@NotNull String phase,
                  @NotNull String itemKey,
                  @NotNull TransactionType transactionType,
                  int quantity,
                  @NotNull PriceQuote quote,
                  double totalPrice,
                  long targetGeneration,
                  long occurredAtEpochMillis) {
        dispatch(new TradeContext(
                phase,
                itemKey,
                transactionType,
                quantity,
                transactionType == TransactionType.BUY ? quote.getBuyPrice() : quote.getSellPrice(),
                totalPrice,
                targetGeneration,
                occurredAtEpochMillis
        ));
    }

    /**
     * For callers that already have the unit price, so no quote lookup is done.
     */
    void dispatch(@NotNull String phase,
                  @NotNull String itemKey,
                  @NotNull TransactionType transactionType,
                  int quantity,
                  double unitPrice,
                  double totalPrice,
                  long targetGeneration,
                  long occurredAtEpochMillis) {
        dispatch(new TradeContext(
                phase,
                itemKey,
                transactionType,
                quantity,
                unitPrice,
                totalPrice,
                targetGeneration,
                occurredAtEpochMillis
        ));
    }

    void dispatch(@NotNull TradeContext context) {
        // Returns before iterating when no trade features are registered; the caller has already
        // built the context by then.
        if (featureRegistry.tradeFeatures().isEmpty()) {
            return;
        }
        // Each feature gets its own runIsolated call with the same context instance and the sink,
        // so isolation is applied per feature rather than around the whole loop.
        featureRegistry.tradeFeatures().forEach(feature -> FeatureIsolation.runIsolated(
                feature,
                context,
                () -> feature.onTrade(context),
                featureFailureSink
        ));
    }
}
