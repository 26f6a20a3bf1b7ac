/*
 * Static helpers that turn a player and a trade into stable strings: player ids, world names,
 * per-player lock keys, fresh operation ids and two-decimal price text. Null checks on the
 * player's UUID and world return fixed fallbacks instead of throwing.
 */
package org.dallenor.dynatrade.trade;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.TransactionType;
import org.dallenor.dynatrade.pricing.PriceQuote;

public final class TradeIdentityHelper {

    private static final String DEFAULT_WORLD_NAME = "unknown-world";

    private TradeIdentityHelper() {
    }

    @NotNull
    public static String safePlayerId(@NotNull Player player) {
        UUID playerId = player.getUniqueId();
        // A null UUID falls back to "unknown-player-" followed by the name from
        // MarketTradeService.safePlayerName.
        return playerId == null ? "unknown-player-" + MarketTradeService.safePlayerName(player) : playerId.toString();
    }

    @NotNull
    public static String safeWorldName(@NotNull Player player) {
        World world = player.getWorld();
        if (world == null) {
            return DEFAULT_WORLD_NAME;
        }
        String worldName = world.getName();
        // A null world, a null name or a blank name such as "  " all map to "unknown-world".
        return worldName == null || worldName.isBlank() ? DEFAULT_WORLD_NAME : worldName;
    }

    @NotNull
    public static String lockKey(@NotNull Player player,
                                 @NotNull String itemKey,
                                 @NotNull TransactionType transactionType) {
        UUID playerId = player.getUniqueId();
        // The key has the shape id:TYPE:ITEM, with the item key upper-cased in Locale.ROOT; for
        // example, item "diamond" with BUY gives "<uuid>:BUY:DIAMOND". The null-UUID fallback uses
        // the bare safe name, without the "unknown-player-" prefix that safePlayerId adds.
        return (playerId == null ? MarketTradeService.safePlayerName(player) : playerId.toString())
                + ":" + transactionType.name()
                + ":" + itemKey.toUpperCase(Locale.ROOT);
    }

    @NotNull
    public static String lockKey(@NotNull UUID playerId,
                                 @NotNull String itemKey,
                                 @NotNull TransactionType transactionType) {
        // Same shape as the Player overload, so both overloads produce equal keys for the same
        // UUID.
        return playerId
                + ":" + transactionType.name()
                + ":" + itemKey.toUpperCase(Locale.ROOT);
    }

    @NotNull
    public static String newOperationId() {
        return UUID.randomUUID().toString();
    }

    @NotNull
    public static String decimalString(double amount) {
        // Locale.ROOT keeps the decimal separator a '.' whatever the default locale; for example,
        // 3.5 becomes "3.50".
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    @NotNull
    public static String quotedUnitPrice(@NotNull PriceQuote quote,
                                         @NotNull TransactionType transactionType) {
        // Picks the buy price for BUY and the sell price for every other type, then formats it
        // with two decimals.
        return decimalString(transactionType == TransactionType.BUY ? quote.getBuyPrice() : quote.getSellPrice());
    }
}
