// Stand-in for the Bukkit API (not Minecraft): a player's own inventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);
}
