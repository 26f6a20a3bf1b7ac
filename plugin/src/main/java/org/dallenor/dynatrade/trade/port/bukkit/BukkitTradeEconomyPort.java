/*
 * Adapts the economy port to the plugin's EconomyService, which works on player objects, so each
 * call resolves the UUID first. If the player is not resolved, has, withdraw and deposit return
 * false and getBalance returns 0, without calling the service.
 */
package org.dallenor.dynatrade.trade.port.bukkit;

import java.util.UUID;
import java.util.function.Function;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.economy.EconomyService;
import org.dallenor.dynatrade.trade.port.TradeEconomyPort;

public final class BukkitTradeEconomyPort implements TradeEconomyPort {

    private final Function<UUID, Player> playerResolver;
    private final EconomyService economyService;

    public BukkitTradeEconomyPort(@NotNull Function<UUID, Player> playerResolver, @NotNull EconomyService economyService) {
        this.playerResolver = playerResolver;
        this.economyService = economyService;
    }

    @Override
    public boolean has(@NotNull final UUID playerId, final double amount) {
        Player player = this.playerResolver.apply(playerId);
        // The short-circuit keeps the service from ever receiving a null player.
        return player != null && this.economyService.has(player, amount);
    }

    @Override
    public boolean withdraw(@NotNull final UUID playerId, final double amount) {
        Player player = this.playerResolver.apply(playerId);
        // A false result can come from an unresolved player or from the service refusing, and the
        // two cannot be told apart here.
        return player != null && this.economyService.withdraw(player, amount);
    }

    @Override
    public boolean deposit(@NotNull final UUID playerId, final double amount) {
        Player player = this.playerResolver.apply(playerId);
        return player != null && this.economyService.deposit(player, amount);
    }

    @Override
    public double getBalance(@NotNull final UUID playerId) {
        Player player = this.playerResolver.apply(playerId);
        // An unresolved player reads as a zero balance, the same value as an empty account.
        return player == null ? 0D : this.economyService.getBalance(player);
    }
}
