package org.dallenor.dynatrade.trade;

import java.util.List;
import java.util.function.BiFunction;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.trade.port.bukkit.BukkitPlayerTradePort;

/**
 * Inventory operations on a live Player. Each call goes through a BukkitPlayerTradePort whose
 * resolver always returns that player, so the legacy and port paths share one implementation.
 */
final class LegacyInventoryHelper {

    /**
     * Static helper only; it has no instances.
     */
    private LegacyInventoryHelper() {
    }

    /**
     * The read-only calls pass ItemStack::new as the stack factory. The remove methods pass the
     * caller's factory through instead.
     */
    static int countSupportedInventoryItems(@NotNull final Player player, @NotNull final Material material) {
        return portFor(player, ItemStack::new).countSupportedInventoryItems(player.getUniqueId(), material);
    }

    /**
     * Clones every storage slot; never null, because the port always resolves the player.
     */
    @NotNull
    static ItemStack[] snapshotInventory(@NotNull final Player player) {
        return portFor(player, ItemStack::new).snapshotStorageContents(player.getUniqueId());
    }

    @NotNull
    static List<ItemStack> removeByType(
        @NotNull final Player player,
        @NotNull final Material material,
        final int quantity,
        @NotNull final BiFunction<Material, Integer, ItemStack> itemStackFactory
    ) {
        // The player's own id is passed, but the resolver ignores it and always returns the
        // captured player.
        return portFor(player, itemStackFactory).removeByType(player.getUniqueId(), material, quantity);
    }

    @NotNull
    static List<ItemStack> removeSupportedByType(
        @NotNull final Player player,
        @NotNull final Material material,
        final int quantity,
        @NotNull final BiFunction<Material, Integer, ItemStack> itemStackFactory
    ) {
        return portFor(player, itemStackFactory).removeSupportedByType(player.getUniqueId(), material, quantity);
    }

    @NotNull
    private static BukkitPlayerTradePort portFor(
        @NotNull final Player player,
        @NotNull final BiFunction<Material, Integer, ItemStack> itemStackFactory
    ) {
        // A new port is built on each call and nothing is cached, so no Player reference is kept
        // between calls.
        return new BukkitPlayerTradePort(ignored -> player, itemStackFactory);
    }
}
