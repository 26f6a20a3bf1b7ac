/*
 * Thin wrappers over the economy and inventory calls a trade performs, in two sets. The legacy
 * methods act on a Player and an EconomyService directly. The prepared methods address the player
 * by UUID through TradeEconomyPort and PlayerTradePort. Most methods forward one call and return
 * its result unchanged; the class holds no state, and ordering and undoing steps are left to the
 * caller.
 */
package org.dallenor.dynatrade.trade;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.economy.EconomyService;
import org.dallenor.dynatrade.trade.port.PlayerTradePort;
import org.dallenor.dynatrade.trade.port.TradeEconomyPort;

public final class TradeExecutor {

    /**
     * Amounts are passed as doubles with no rounding or sign check here; the same holds for every
     * money method in this class.
     */
    public boolean withdrawLegacyBuyFunds(@NotNull EconomyService economyService,
                                          @NotNull Player player,
                                          double totalCost) {
        return economyService.withdraw(player, totalCost);
    }

    /**
     * The snapshot is taken before the add, so the returned array reflects the inventory as it was
     * before the purchase. The leftover map from Bukkit's addItem is discarded, so items that did
     * not fit are not reported by this method.
     */
    @NotNull
    public ItemStack[] snapshotInventoryAndAddBoughtItems(@NotNull Player player,
                                                          @NotNull ItemStack purchasedItem) {
        ItemStack[] snapshot = LegacyInventoryHelper.snapshotInventory(player);
        player.getInventory().addItem(purchasedItem);
        return snapshot;
    }

    /**
     * Differs from removeLegacySupportedSellItems only in which helper method it calls; both pass
     * the ItemStack constructor reference along with the material and quantity.
     */
    @NotNull
    public List<ItemStack> removeLegacySellItems(@NotNull Player player,
                                                 @NotNull Material material,
                                                 int quantity) {
        return LegacyInventoryHelper.removeByType(player, material, quantity, ItemStack::new);
    }

    @NotNull
    public List<ItemStack> removeLegacySupportedSellItems(@NotNull Player player,
                                                          @NotNull Material material,
                                                          int quantity) {
        return LegacyInventoryHelper.removeSupportedByType(player, material, quantity, ItemStack::new);
    }

    public boolean depositLegacySellProceeds(@NotNull EconomyService economyService,
                                             @NotNull Player player,
                                             double totalEarned) {
        return economyService.deposit(player, totalEarned);
    }

    public boolean withdrawPreparedBuyFunds(@NotNull TradeEconomyPort tradeEconomyPort,
                                            @NotNull UUID playerId,
                                            double totalPrice) {
        return tradeEconomyPort.withdraw(playerId, totalPrice);
    }

    /**
     * Returns the port's map, unlike the legacy path, which drops addItem's result.
     */
    @NotNull
    public Map<Integer, ItemStack> addPreparedBoughtItems(@NotNull PlayerTradePort playerTradePort,
                                                          @NotNull UUID playerId,
                                                          @NotNull ItemStack purchasedItem) {
        return playerTradePort.addItems(playerId, purchasedItem);
    }

    /**
     * The prepared counterparts of the two legacy remove methods, keyed by UUID instead of a
     * Player.
     */
    @NotNull
    public List<ItemStack> removePreparedSellItems(@NotNull PlayerTradePort playerTradePort,
                                                   @NotNull UUID playerId,
                                                   @NotNull Material material,
                                                   int quantity) {
        return playerTradePort.removeByType(playerId, material, quantity);
    }

    @NotNull
    public List<ItemStack> removePreparedSupportedSellItems(@NotNull PlayerTradePort playerTradePort,
                                                            @NotNull UUID playerId,
                                                            @NotNull Material material,
                                                            int quantity) {
        return playerTradePort.removeSupportedByType(playerId, material, quantity);
    }

    public boolean depositPreparedSellProceeds(@NotNull TradeEconomyPort tradeEconomyPort,
                                               @NotNull UUID playerId,
                                               double totalPrice) {
        return tradeEconomyPort.deposit(playerId, totalPrice);
    }
}
