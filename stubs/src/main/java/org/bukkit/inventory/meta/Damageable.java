// Stand-in for the Bukkit API (not Minecraft): meta of an item that wears down.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();

    boolean hasMaxDamage();
}
