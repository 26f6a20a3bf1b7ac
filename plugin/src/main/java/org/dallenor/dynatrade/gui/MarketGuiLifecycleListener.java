/*
 * Keeps the open-menu registry in line with what players actually have open: closing the tracked
 * inventory or leaving the server removes the player's entry, and leaving also clears their list
 * sort mode.
 */
package org.dallenor.dynatrade.gui;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.NotNull;

public final class MarketGuiLifecycleListener implements Listener {

    private final OpenMarketGuiRegistry registry;

    public MarketGuiLifecycleListener(@NotNull final OpenMarketGuiRegistry registry) {
        this.registry = registry;
    }

    @EventHandler
    public void onInventoryClose(@NotNull final InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        // Only closing the inventory the registry holds for this player untracks it, so closing an
        // unrelated inventory leaves the entry in place.
        if (registry.isTracked(player, event.getInventory())) {
            registry.untrack(player);
        }
    }

    @EventHandler
    public void onPlayerQuit(@NotNull final PlayerQuitEvent event) {
        registry.untrack(event.getPlayer());
        // Clear any in-session sort mode so it does not persist across reconnects.
        MarketListGui.clearSortMode(event.getPlayer().getUniqueId());
    }
}
