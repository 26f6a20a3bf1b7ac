/*
 * Keeps one record per player, keyed by UUID, of the market inventory that player was last shown,
 * with optional timed and market refresh callbacks. Screens call track after opening;
 * refreshTrackedTimedData and refreshTrackedMarketData then run the matching callback only for
 * online players whose top inventory is still the tracked one. An entry stays until untrack,
 * closeAllTracked or a later track call replaces it, so the checks compare inventories rather than
 * relying on presence in the map.
 */
package org.dallenor.dynatrade.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OpenMarketGuiRegistry {

    private static final String LOG_GUI = "[gui] ";

    /**
     * ConcurrentHashMap lets the loops below iterate while entries are added or removed without
     * ConcurrentModificationException.
     */
    private final Map<UUID, TrackedGui> openInventories = new ConcurrentHashMap<>();
    private final Logger logger;

    public OpenMarketGuiRegistry(@NotNull Logger logger) {
        this.logger = logger;
    }

    /**
     * Tracks an inventory with no refresh actions, so both refresh passes skip it.
     */
    public void track(@NotNull Player player, @NotNull Inventory inventory) {
        track(player, inventory, null, null);
    }

    public void track(
            @NotNull Player player,
            @NotNull Inventory inventory,
            @Nullable Consumer<Player> timedRefreshAction,
            @Nullable Consumer<Player> marketRefreshAction
    ) {
        openInventories.put(
                player.getUniqueId(),
                new TrackedGui(inventory, timedRefreshAction, marketRefreshAction)
        );
    }

    public void untrack(@NotNull Player player) {
        openInventories.remove(player.getUniqueId());
    }

    /**
     * Checks only the stored record, not what the player has open now; isViewingMarket adds that
     * check.
     */
    public boolean isTracked(@NotNull Player player, @NotNull Inventory inventory) {
        TrackedGui trackedGui = openInventories.get(player.getUniqueId());
        return trackedGui != null && inventory.equals(trackedGui.inventory());
    }

    public boolean isViewingMarket(@NotNull Player player) {
        TrackedGui trackedGui = openInventories.get(player.getUniqueId());
        if (trackedGui == null) {
            return false;
        }

        if (!player.isOnline()) {
            return false;
        }

        return trackedGui.inventory().equals(player.getOpenInventory().getTopInventory());
    }

    /**
     * Closes only the inventories players are still viewing, then drops every entry, including
     * those of offline players the loop skipped.
     */
    public void closeAllTracked() {
        for (Map.Entry<UUID, TrackedGui> entry : openInventories.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) {
                continue;
            }

            TrackedGui trackedGui = entry.getValue();
            if (trackedGui.inventory().equals(player.getOpenInventory().getTopInventory())) {
                player.closeInventory();
            }
        }
        openInventories.clear();
    }

    public void refreshTrackedMarketData() {
        refreshTrackedData(TrackedGui::marketRefreshAction, "market");
    }

    public void refreshTrackedTimedData() {
        refreshTrackedData(TrackedGui::timedRefreshAction, "timed");
    }

    /**
     * isViewingMarket rejects offline players and any player whose top inventory is not the
     * tracked one.
     */
    public void forEachActiveViewer(@NotNull Consumer<Player> playerAction) {
        for (Map.Entry<UUID, TrackedGui> entry : openInventories.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            if (!isViewingMarket(player)) {
                continue;
            }
            playerAction.accept(player);
        }
    }

    /**
     * Shared loop for both refresh kinds: the resolver picks which callback to run, and players
     * who are offline, have no callback of that kind or now have another top inventory are
     * skipped.
     */
    private void refreshTrackedData(
            @NotNull Function<TrackedGui, Consumer<Player>> refreshActionResolver,
            @NotNull String refreshKind
    ) {
        for (Map.Entry<UUID, TrackedGui> entry : openInventories.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.isOnline()) {
                continue;
            }

            TrackedGui trackedGui = entry.getValue();
            Consumer<Player> refreshAction = refreshActionResolver.apply(trackedGui);
            if (refreshAction == null) {
                continue;
            }
            if (!trackedGui.inventory().equals(player.getOpenInventory().getTopInventory())) {
                continue;
            }

            // A failing callback is logged with the refresh kind and player name, and the loop
            // goes on to the next player.
            try {
                refreshAction.accept(player);
            } catch (RuntimeException exception) {
                logger.warning(LOG_GUI + "failed to refresh tracked " + refreshKind + " gui for player '"
                        + player.getName() + "' reason=" + exception.getMessage());
            }
        }
    }

    private record TrackedGui(
            @NotNull Inventory inventory,
            @Nullable Consumer<Player> timedRefreshAction,
            @Nullable Consumer<Player> marketRefreshAction
    ) {
    }
}
