/*
 * Sends player feedback by UUID: a message chosen by key with string arguments, and sounds for buy
 * success, sell success and errors.
 */
package org.dallenor.dynatrade.trade.port;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.MessageKey;

public interface TradeFeedbackPort {

    void message(@NotNull UUID playerId, @NotNull MessageKey key, @NotNull String... pairs);

    void playBuySuccess(@NotNull UUID playerId, int quantity);

    void playSellSuccess(@NotNull UUID playerId, int quantity);

    void playError(@NotNull UUID playerId);
}
