/*
 * Applies the reverse money and inventory changes that undo a buy or a sell. Each method makes a
 * single change, a deposit, a withdrawal, or adding or replacing items, either on a Bukkit Player
 * through EconomyService or on a player id through the trade ports, and it reports success as a
 * boolean or returns the leftover items.
 */
package org.dallenor.dynatrade.trade;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.economy.EconomyService;
import org.dallenor.dynatrade.trade.port.PlayerTradePort;
import org.dallenor.dynatrade.trade.port.TradeEconomyPort;

/**
 * Compensating Vault and inventory mutations for reversal and rollback flows.
 */
public final class TradeCompensator {

    /**
     * The deposit is made first, and the inventory is rolled back only when it succeeds, so a
     * failed refund leaves the inventory as it is.
     */
    public boolean refundLegacyBuyAndRestoreInventory(
            @NotNull EconomyService economyService,
            @NotNull Player player,
            double totalCost,
            @NotNull ItemStack[] inventoryBeforeBuy) {
        if (!economyService.deposit(player, totalCost)) {
            return false;
        }
        restoreLegacyInventory(player, inventoryBeforeBuy);
        return true;
    }

    public boolean withdrawLegacySellProceeds(
            @NotNull EconomyService economyService,
            @NotNull Player player,
            double totalEarned) {
        return economyService.withdraw(player, totalEarned);
    }

    @NotNull
    public Map<Integer, ItemStack> restoreLegacyRemovedItems(
            @NotNull Player player,
            @NotNull List<ItemStack> removed) {
        // Bukkit's addItem returns, by argument index, the stacks that did not fit; an empty map
        // means every removed item went back.
        return player.getInventory().addItem(removed.toArray(ItemStack[]::new));
    }

    public boolean refundPreparedBuy(
            @NotNull TradeEconomyPort tradeEconomyPort,
            @NotNull UUID playerId,
            double totalPrice) {
        return tradeEconomyPort.deposit(playerId, totalPrice);
    }

    @NotNull
    public Map<Integer, ItemStack> restorePreparedRemovedItems(
            @NotNull PlayerTradePort playerTradePort,
            @NotNull UUID playerId,
            @NotNull List<ItemStack> removed) {
        return playerTradePort.addItems(playerId, removed.toArray(ItemStack[]::new));
    }

    /**
     * Each slot is cloned so the restored inventory does not share stack objects with the
     * snapshot, and null slots stay empty. Only the storage slots are replaced.
     */
    private void restoreLegacyInventory(@NotNull Player player, @NotNull ItemStack[] snapshot) {
        ItemStack[] restored = new ItemStack[snapshot.length];
        for (int i = 0; i < snapshot.length; i++) {
            restored[i] = snapshot[i] == null ? null : snapshot[i].clone();
        }
        player.getInventory().setStorageContents(restored);
    }
}
