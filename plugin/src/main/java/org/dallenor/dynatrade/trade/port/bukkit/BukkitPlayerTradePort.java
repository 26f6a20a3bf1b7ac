/*
 * Implements the player port over live Bukkit players. Every method first resolves the UUID
 * through the injected resolver, and a null player gives a neutral result: zero counts, empty
 * removals, every item as a leftover, null snapshot or location, the fallback names, or false.
 * Counting, removal, snapshot and restore work on getStorageContents. Snapshot and restore clone
 * each stack, so the saved array and the inventory share no stack objects. Removed items come back
 * as new stacks built by the item factory.
 */
package org.dallenor.dynatrade.trade.port.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.dallenor.dynatrade.trade.InventoryQuantityCounter;
import org.dallenor.dynatrade.trade.TradeItemPolicy;
import org.dallenor.dynatrade.trade.port.PlayerTradePort;

public final class BukkitPlayerTradePort implements PlayerTradePort {

    /**
     * Maps a UUID to the player to act on; a null result is treated as the player being
     * unavailable.
     */
    private final Function<UUID, Player> playerResolver;
    /**
     * Builds a stack from a material and amount; used only for the stacks that removal returns.
     */
    private final BiFunction<Material, Integer, ItemStack> itemStackFactory;

    public BukkitPlayerTradePort(
        @NotNull Function<UUID, Player> playerResolver,
        @NotNull BiFunction<Material, Integer, ItemStack> itemStackFactory
    ) {
        this.playerResolver = playerResolver;
        this.itemStackFactory = itemStackFactory;
    }

    @Override
    public int calculateFreeSpace(@NotNull final UUID playerId, @NotNull final Material material) {
        Player player = this.playerResolver.apply(playerId);
        if (player == null) return 0;
        final int maxStack = material.getMaxStackSize();
        return Arrays.stream(player.getInventory().getStorageContents())
            .mapToInt(slot -> {
                // An empty slot counts as a full stack of room, and a slot of the same material
                // counts as its remainder. For example, with a max stack of 64, one empty slot,
                // one slot holding 40 of the material and one holding something else give 64 + 24
                // + 0 = 88.
                if (slot == null || slot.getType() == Material.AIR) return maxStack;
                if (slot.getType() == material) return maxStack - slot.getAmount();
                return 0;
            })
            .sum();
    }

    @Override
    public int countInventoryItems(@NotNull final UUID playerId, @NotNull final Material material) {
        Player player = this.playerResolver.apply(playerId);
        if (player == null) return 0;
        // Counting is handed to the shared counter over the storage slots only.
        return InventoryQuantityCounter.countInventoryItems(player.getInventory().getStorageContents(), material);
    }

    @Override
    public int countSupportedInventoryItems(@NotNull final UUID playerId, @NotNull final Material material) {
        Player player = this.playerResolver.apply(playerId);
        if (player == null) return 0;
        // Unlike the plain count, stacks that the trade item policy rejects are left out of the
        // sum.
        return Arrays.stream(player.getInventory().getStorageContents())
            .filter(slot -> slot != null && slot.getType() == material)
            .filter(TradeItemPolicy::isSupported)
            .mapToInt(ItemStack::getAmount)
            .sum();
    }

    @Override
    @NotNull
    public Map<Integer, ItemStack> addItems(@NotNull final UUID playerId, @NotNull final ItemStack... items) {
        Player player = this.playerResolver.apply(playerId);
        // With no player nothing can be added. Each non-null input is reported back as a leftover
        // under its argument index, the same shape Bukkit's addItem returns, and cloning keeps the
        // caller's stacks out of the map.
        if (player == null) {
            final Map<Integer, ItemStack> leftovers = new LinkedHashMap<>();
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    leftovers.put(i, items[i].clone());
                }
            }
            return leftovers;
        }
        return player.getInventory().addItem(items);
    }

    @Override
    @NotNull
    public List<ItemStack> removeByType(@NotNull final UUID playerId, @NotNull final Material material, final int quantity) {
        return this.removeByType(playerId, material, quantity, false);
    }

    @Override
    @NotNull
    public List<ItemStack> removeSupportedByType(@NotNull final UUID playerId, @NotNull final Material material, final int quantity) {
        return this.removeByType(playerId, material, quantity, true);
    }

    /**
     * Walks the storage slots in index order, taking from each matching slot until the quantity is
     * met. If the inventory holds less, the returned stacks add up to less than the quantity, so
     * callers must check the total. With supportedOnly set, slots the trade item policy rejects
     * are skipped.
     */
    @NotNull
    private List<ItemStack> removeByType(
        @NotNull final UUID playerId,
        @NotNull final Material material,
        final int quantity,
        final boolean supportedOnly
    ) {
        Player player = this.playerResolver.apply(playerId);
        // A missing player or a quantity of zero or less removes nothing.
        if (player == null || quantity <= 0) return List.of();

        final List<ItemStack> removed = new ArrayList<>();
        int remaining = quantity;
        final ItemStack[] contents = player.getInventory().getStorageContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack slot = contents[i];
            if (slot == null || slot.getType() != material) continue;
            if (supportedOnly && !TradeItemPolicy.isSupported(slot)) continue;

            // For example, asking for 30 with matching slots of 10 and 64: the first slot gives 10
            // and is cleared, leaving 20; the second gives 20 and drops to 44; the result holds
            // stacks of 10 and 20.
            final int take = Math.min(slot.getAmount(), remaining);
            // The returned stack is new, made from material and count only, not a copy of the
            // slot.
            removed.add(this.itemStackFactory.apply(material, take));
            remaining -= take;

            // A slot that is fully taken is emptied through the inventory; a slot that is partly
            // taken has its amount lowered on the stack itself.
            if (take == slot.getAmount()) {
                player.getInventory().setItem(i, null);
            } else {
                slot.setAmount(slot.getAmount() - take);
            }
        }
        return removed;
    }

    @Override
    @Nullable
    public ItemStack[] snapshotStorageContents(@NotNull final UUID playerId) {
        Player player = this.playerResolver.apply(playerId);
        if (player == null) return null;
        ItemStack[] contents = player.getInventory().getStorageContents();
        final ItemStack[] snapshot = new ItemStack[contents.length];
        for (int i = 0; i < contents.length; i++) {
            // Each stack is cloned so that later inventory changes do not alter the snapshot.
            snapshot[i] = contents[i] == null ? null : contents[i].clone();
        }
        return snapshot;
    }

    @Override
    public boolean restoreStorageContents(@NotNull final UUID playerId, @NotNull final ItemStack[] snapshot) {
        Player player = this.playerResolver.apply(playerId);
        if (player == null) return false;
        final ItemStack[] restored = new ItemStack[snapshot.length];
        for (int i = 0; i < snapshot.length; i++) {
            // Cloning again lets one snapshot be restored more than once without the inventory
            // holding its stacks.
            restored[i] = snapshot[i] == null ? null : snapshot[i].clone();
        }
        // All storage slots are replaced at once; true is returned after this, and false only when
        // the player is not resolved.
        player.getInventory().setStorageContents(restored);
        return true;
    }

    @Override
    public boolean isOnline(@NotNull final UUID playerId) {
        Player player = this.playerResolver.apply(playerId);
        // A resolved player can still be offline, so both conditions are checked.
        return player != null && player.isOnline();
    }

    @Override
    @NotNull
    public String safePlayerName(@NotNull final UUID playerId, @NotNull final String fallbackName) {
        Player player = this.playerResolver.apply(playerId);
        if (player == null) return fallbackName;
        String name = player.getName();
        // A null or blank name also falls back.
        return name == null || name.isBlank() ? fallbackName : name;
    }

    @Override
    @NotNull
    public String safeWorldName(@NotNull final UUID playerId, @NotNull final String safeFallbackWorldName) {
        Player player = this.playerResolver.apply(playerId);
        // Falls back when there is no player or no world, and below when the world name is null or
        // blank.
        if (player == null || player.getWorld() == null) return safeFallbackWorldName;
        String name = player.getWorld().getName();
        return name == null || name.isBlank() ? safeFallbackWorldName : name;
    }

    @Override
    @Nullable
    public Location currentLocation(@NotNull final UUID playerId) {
        Player player = this.playerResolver.apply(playerId);
        if (player == null) return null;
        return player.getLocation();
    }

    @Override
    public void closeInventory(@NotNull final UUID playerId) {
        Player player = this.playerResolver.apply(playerId);
        if (player != null) {
            // Does nothing for an unresolved player.
            player.closeInventory();
        }
    }
}
