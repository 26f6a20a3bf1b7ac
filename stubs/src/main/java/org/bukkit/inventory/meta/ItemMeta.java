// Stand-in for the Bukkit API (not Minecraft): an item's name, lore, flags and data beside its type.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    void addItemFlags(ItemFlag... flags);

    Set<ItemFlag> getItemFlags();

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    boolean hasCustomModelData();

    void setCustomModelData(Integer data);

    boolean hasEnchants();

    /**
     * Keys are plain Object here, where Bukkit's getEnchants maps each Enchantment to its level.
     */
    Map<Object, Integer> getEnchants();

    PersistentDataContainer getPersistentDataContainer();

    // Item components of 1.21 that the stand-in never sets.
    boolean hasItemName();

    boolean hasLocalizedName();

    boolean hasEnchantable();

    boolean isHideTooltip();

    boolean hasTooltipStyle();

    boolean hasItemModel();

    boolean hasEnchantmentGlintOverride();

    boolean isGlider();

    boolean isFireResistant();

    boolean hasDamageResistant();

    boolean hasMaxStackSize();

    boolean hasRarity();

    boolean hasUseRemainder();

    boolean hasUseCooldown();

    boolean hasFood();

    boolean hasConsumable();

    boolean hasTool();

    boolean hasEquippable();

    boolean hasJukeboxPlayable();

    boolean hasAttributeModifiers();

    Map<String, Object> serialize();

    ItemMeta clone();
}
