// Stand-in (not Minecraft): the one item meta of the stand-in server. The GUI library looks its fields
// displayName and lore up by reflection, by this class name under the server's package.
package org.bukkit.standin.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class CraftMetaItem implements ItemMeta, PersistentDataContainer {
    private String displayName;
    private List<String> lore;
    private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private boolean unbreakable;
    private Integer customModelData;
    private HashMap<NamespacedKey, Object> data = new HashMap<>();

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public Set<ItemFlag> getItemFlags() {
        return EnumSet.copyOf(flags);
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public boolean hasEnchants() {
        // Enchantments are never held: this gives false and getEnchants an empty map, unlike
        // Bukkit's item meta, which reports the enchantments added to it.
        return false;
    }

    @Override
    public Map<Object, Integer> getEnchants() {
        return Map.of();
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return this;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The value is stored as given rather than converted to its primitive form as Bukkit does,
        // so a type's conversion code never runs.
        data.put(key, value);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = data.get(key);
        // A value stored under another type gives null here, whereas Bukkit throws an
        // IllegalArgumentException when the stored primitive does not match the requested type.
        return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
    }

    @Override
    public void remove(NamespacedKey key) {
        data.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override public boolean hasItemName() { return false; }
    @Override public boolean hasLocalizedName() { return false; }
    @Override public boolean hasEnchantable() { return false; }
    @Override public boolean isHideTooltip() { return false; }
    @Override public boolean hasTooltipStyle() { return false; }
    @Override public boolean hasItemModel() { return false; }
    @Override public boolean hasEnchantmentGlintOverride() { return false; }
    @Override public boolean isGlider() { return false; }
    @Override public boolean isFireResistant() { return false; }
    @Override public boolean hasDamageResistant() { return false; }
    @Override public boolean hasMaxStackSize() { return false; }
    @Override public boolean hasRarity() { return false; }
    @Override public boolean hasUseRemainder() { return false; }
    @Override public boolean hasUseCooldown() { return false; }
    @Override public boolean hasFood() { return false; }
    @Override public boolean hasConsumable() { return false; }
    @Override public boolean hasTool() { return false; }
    @Override public boolean hasEquippable() { return false; }
    @Override public boolean hasJukeboxPlayable() { return false; }
    @Override public boolean hasAttributeModifiers() { return false; }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("meta-type", "UNSPECIFIC");
        if (displayName != null) result.put("display-name", displayName);
        if (hasLore()) result.put("lore", getLore());
        if (!flags.isEmpty()) result.put("ItemFlags", getItemFlags());
        if (unbreakable) result.put("Unbreakable", true);
        if (customModelData != null) result.put("custom-model-data", customModelData);
        if (!data.isEmpty()) result.put("PublicBukkitValues", new HashMap<>(data));
        return result;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CraftMetaItem meta && serialize().equals(meta.serialize());
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, flags, unbreakable, customModelData, data);
    }

    @Override
    public CraftMetaItem clone() {
        try {
            CraftMetaItem copy = (CraftMetaItem) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = new HashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }
}
