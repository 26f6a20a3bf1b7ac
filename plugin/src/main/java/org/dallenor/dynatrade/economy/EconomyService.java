/*
 * Wraps the Vault economy found through the server's services manager, giving balance checks,
 * withdrawals and deposits for a player. The provider is looked up once in create and held for the
 * object's lifetime, so an existing instance does not pick up a provider registered later.
 */
package org.dallenor.dynatrade.economy;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thin wrapper around the Vault economy registered on the server.
 */
public final class EconomyService {

    /**
     * Never null, because create only builds an instance after checking the provider.
     */
    private final Economy economy;

    private EconomyService(@NotNull Economy economy) {
        this.economy = economy;
    }

    /**
     * Returns null when no economy provider is registered with the server; trading is then
     * disabled.
     */
    public static @Nullable EconomyService create(@NotNull JavaPlugin plugin) {
        RegisteredServiceProvider<Economy> registration =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null || registration.getProvider() == null) {
            return null;
        }
        return new EconomyService(registration.getProvider());
    }

    public boolean has(@NotNull Player player, double amount) {
        return economy.has(player, amount);
    }

    public boolean withdraw(@NotNull Player player, double amount) {
        // Only the transaction's success flag is kept; the rest of the response is dropped.
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(@NotNull Player player, double amount) {
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    public double getBalance(@NotNull Player player) {
        return economy.getBalance(player);
    }
}
