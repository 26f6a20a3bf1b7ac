/*
 * Checks, withdraws, deposits and reads money by player UUID; each change reports success as a
 * boolean.
 */
package org.dallenor.dynatrade.trade.port;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public interface TradeEconomyPort {

    boolean has(@NotNull UUID playerId, double amount);

    boolean withdraw(@NotNull UUID playerId, double amount);

    boolean deposit(@NotNull UUID playerId, double amount);

    double getBalance(@NotNull UUID playerId);
}
