// Stand-in for the Bukkit API (not Minecraft): a player clicks a slot of the open menu.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int slot;
    private final ClickType click;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int slot, ClickType click, InventoryAction action) {
        super(view);
        this.slot = slot;
        this.click = click;
        this.action = action;
    }

    /** The slot within the clicked inventory: raw slots past the menu are the player's own slots. */
    public int getSlot() {
        // This only subtracts the menu size, while Bukkit also reorders the slots so the hotbar is
        // 0-8.
        int menuSize = view.getTopInventory().getSize();
        return slot < menuSize ? slot : slot - menuSize;
    }

    public InventoryAction getAction() {
        return action;
    }

    public boolean isShiftClick() {
        return click.isShiftClick();
    }

    public Inventory getClickedInventory() {
        return slot < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory();
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory().getItem(getSlot());
    }
}
