/*
 * Identifies the player a trade is for by UUID only.
 */
package org.dallenor.dynatrade.trade;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public record TradeRequest(@NotNull UUID playerId) {

}
