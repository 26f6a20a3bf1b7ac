package dev.triumphteam.gui.components;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.shaded.net.kyori.adventure.text.Component;

/**
 * Special provider used to open inventories using the Adventure API.
 */
@SuppressWarnings("unused")
public final class InventoryProvider {

    /**
     * Creates a new chest inventory with the given parameters.
     */
    @FunctionalInterface
    public interface Chest {
        /**
         * Custom adventure inventory provider which will return an {@link Inventory}
         * for given title, holder and rows parameters.
         *
         * @param title Inventory title
         * @param holder The {@link InventoryHolder} of the inventory to set to
         * @param rows The chest inventory rows
         *
         * @return The created inventory
         *
         * @see InventoryHolder
         */
        @NotNull Inventory getInventory(@NotNull Component title, @NotNull InventoryHolder holder, int rows);
    }

    /**
     * Creates a new typed inventory with the given parameters.
     */
    @FunctionalInterface
    public interface Typed {
        /**
         * Custom adventure inventory provider which will return an {@link Inventory}
         * for given title, holder and type parameters.
         *
         * @param title Inventory title
         * @param holder The {@link InventoryHolder} of the inventory to set to
         * @param type The inventory type
         *
         * @return The created inventory
         *
         * @see InventoryHolder
         */
        @NotNull Inventory getInventory(@NotNull Component title, @NotNull InventoryHolder holder, @NotNull InventoryType type);
    }
}
