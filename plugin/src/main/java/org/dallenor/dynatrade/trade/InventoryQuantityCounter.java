package org.dallenor.dynatrade.trade;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Counts items of one material in inventory contents.
 */
public final class InventoryQuantityCounter {

    /**
     * Static helper only; it has no instances.
     */
    private InventoryQuantityCounter() {
    }

    /**
     * Sums the amounts of every stack of the material, whatever its meta; null slots are skipped.
     */
    public static int countInventoryItems(@NotNull final ItemStack[] contents, @NotNull final Material material) {
        // An empty array or one holding only nulls gives 0.
        return Arrays.stream(contents)
            .filter(slot -> slot != null && slot.getType() == material)
            .mapToInt(ItemStack::getAmount)
            .sum();
    }
}
