/*
 * Marks whether a market transaction is a buy or a sell.
 */
package org.dallenor.dynatrade.market;

public enum TransactionType {
    BUY,
    SELL
}
