/*
 * Gives trade code, by player UUID, inventory counting, adding and removing, storage snapshots,
 * names, location and closing the open inventory, so it never handles a player object directly.
 * The two "Supported" methods fall back by default to the plain count and removal, and only differ
 * where an implementation overrides them.
 */
package org.dallenor.dynatrade.trade.port;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlayerTradePort {

    int calculateFreeSpace(@NotNull UUID playerId, @NotNull Material material);

    int countInventoryItems(@NotNull UUID playerId, @NotNull Material material);

    default int countSupportedInventoryItems(@NotNull UUID playerId, @NotNull Material material) {
        return countInventoryItems(playerId, material);
    }

    /**
     * In the Bukkit implementation the result maps each argument index to the part that did not
     * fit, and is empty when all items were added.
     */
    @NotNull
    Map<Integer, ItemStack> addItems(@NotNull UUID playerId, @NotNull ItemStack... items);

    @NotNull
    List<ItemStack> removeByType(@NotNull UUID playerId, @NotNull Material material, int quantity);

    @NotNull
    default List<ItemStack> removeSupportedByType(@NotNull UUID playerId, @NotNull Material material, int quantity) {
        return removeByType(playerId, material, quantity);
    }

    /**
     * Null means no snapshot could be taken; a non-null array is what restoreStorageContents
     * expects back.
     */
    @Nullable
    ItemStack[] snapshotStorageContents(@NotNull UUID playerId);

    boolean restoreStorageContents(@NotNull UUID playerId, @NotNull ItemStack[] snapshot);

    boolean isOnline(@NotNull UUID playerId);

    @NotNull
    String safePlayerName(@NotNull UUID playerId, @NotNull String fallbackName);

    @NotNull
    String safeWorldName(@NotNull UUID playerId, @NotNull String safeFallbackWorldName);

    @Nullable
    Location currentLocation(@NotNull UUID playerId);

    void closeInventory(@NotNull UUID playerId);
}
