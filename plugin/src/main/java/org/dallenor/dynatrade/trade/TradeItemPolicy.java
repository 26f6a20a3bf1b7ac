/*
 * Decides whether an item stack is plain enough to trade: it must not be air, its amount must be
 * positive, and any item meta it carries must hold nothing beyond its type marker. isSupported
 * runs the checks from cheapest to most thorough. It first tests the shared meta flags, then walks
 * the meta class's type hierarchy for specialized meta interfaces, then checks damage and repair
 * cost. It finishes with a full serialization check. Any exception raised along the way is treated
 * as a rejection rather than passed to the caller.
 */
package org.dallenor.dynatrade.trade;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.Repairable;
import org.jetbrains.annotations.NotNull;

public final class TradeItemPolicy {

    private TradeItemPolicy() {
    }

    /**
     * Returns false at the first sign of customization, so the order of the checks only affects
     * cost, not the result.
     */
    public static boolean isSupported(@NotNull ItemStack itemStack) {
        if (itemStack.getType() == Material.AIR || itemStack.getAmount() <= 0) {
            return false;
        }
        try {
            // A stack without meta is a plain stack, so it is accepted without the costlier checks
            // below.
            if (!itemStack.hasItemMeta()) {
                return true;
            }
        } catch (IllegalStateException | NullPointerException exception) {
            return false;
        }

        // The itemMeta helper turns a failing getItemMeta into null, and null is rejected here.
        ItemMeta meta = itemMeta(itemStack);
        if (meta == null) {
            return false;
        }

        try {
            // A meta class that implements any other interface from the Bukkit meta package is
            // rejected even when that meta is empty.
            if (hasCommonCustomization(meta) || hasSpecializedMeta(meta.getClass())) {
                return false;
            }
            // Damageable and Repairable are excluded from the specialized check, so plain tools
            // can still pass here when undamaged and without a repair cost.
            if (meta instanceof Damageable damageable && (damageable.hasDamage() || damageable.hasMaxDamage())) {
                return false;
            }
            if (meta instanceof Repairable repairable && repairable.hasRepairCost()) {
                return false;
            }
            // Fail closed for any data not covered by the checks above.
            return meta.serialize().keySet().stream().allMatch("meta-type"::equals);
        } catch (RuntimeException exception) {
            // Any runtime failure from a meta accessor or from serialization rejects the item.
            return false;
        }
    }

    /**
     * True if any shared ItemMeta property is set, persistent data included.
     */
    private static boolean hasCommonCustomization(@NotNull ItemMeta meta) {
        return meta.hasDisplayName()
                || meta.hasItemName()
                || meta.hasLocalizedName()
                || meta.hasLore()
                || meta.hasCustomModelData()
                || meta.hasEnchantable()
                || meta.hasEnchants()
                || !meta.getItemFlags().isEmpty()
                || meta.isHideTooltip()
                || meta.hasTooltipStyle()
                || meta.hasItemModel()
                || meta.isUnbreakable()
                || meta.hasEnchantmentGlintOverride()
                || meta.isGlider()
                || meta.isFireResistant()
                || meta.hasDamageResistant()
                || meta.hasMaxStackSize()
                || meta.hasRarity()
                || meta.hasUseRemainder()
                || meta.hasUseCooldown()
                || meta.hasFood()
                || meta.hasConsumable()
                || meta.hasTool()
                || meta.hasEquippable()
                || meta.hasJukeboxPlayable()
                || meta.hasAttributeModifiers()
                || !meta.getPersistentDataContainer().isEmpty();
    }

    private static boolean hasSpecializedMeta(@NotNull Class<?> type) {
        // Climbs superclasses because getInterfaces reports only the interfaces that each class
        // declares directly.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Class<?> implemented : current.getInterfaces()) {
                if (isSpecializedMetaInterface(implemented)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSpecializedMetaInterface(@NotNull Class<?> type) {
        Package interfacePackage = type.getPackage();
        if (interfacePackage != null
                && "org.bukkit.inventory.meta".equals(interfacePackage.getName())
                && type != ItemMeta.class
                && type != Damageable.class
                && type != Repairable.class) {
            return true;
        }
        // Recurses into superinterfaces, so an interface outside the package that extends a meta
        // interface still counts as specialized.
        for (Class<?> parent : type.getInterfaces()) {
            if (isSpecializedMetaInterface(parent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Catches only these two exception types; any other exception propagates to the caller.
     */
    private static ItemMeta itemMeta(@NotNull ItemStack itemStack) {
        try {
            return itemStack.getItemMeta();
        } catch (IllegalStateException | NullPointerException exception) {
            return null;
        }
    }
}
