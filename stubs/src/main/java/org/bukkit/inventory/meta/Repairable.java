// Stand-in for the Bukkit API (not Minecraft): meta of an item with an anvil repair cost.
package org.bukkit.inventory.meta;

public interface Repairable extends ItemMeta {
    boolean hasRepairCost();
}
