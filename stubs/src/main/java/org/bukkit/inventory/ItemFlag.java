// Stand-in for the Bukkit API (not Minecraft): parts of an item's tooltip that can be hidden.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
