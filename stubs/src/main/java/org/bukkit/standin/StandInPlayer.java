// Stand-in (not Minecraft): a player of the stand-in server, driven from its console lines.
package org.bukkit.standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final StandInInventory inventory;
    private InventoryView openView;
    boolean op;
    boolean online;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // The player's inventory has 36 slots and no holder in this stub, while Bukkit's player
        // inventory has 41 slots, including armor and off-hand, and the player as its holder.
        this.inventory = new StandInInventory(null, InventoryType.PLAYER, 36, name);
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || server.isGrantedByDefault(permission);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Closes the menu in front of the player first, as opening another one does. */
    @Override
    public InventoryView openInventory(Inventory menu) {
        closeInventory();
        openView = new InventoryView(this, menu);
        menu.getViewers().add(this);
        server.getPluginManager().callEvent(new InventoryOpenEvent(openView));
        return openView;
    }

    /** The open menu, or the player's own inventory when none is open. */
    @Override
    public InventoryView getOpenInventory() {
        // With no menu open, Bukkit's top inventory is the player's crafting grid, but here it is
        // the player's own inventory.
        return openView != null ? openView : new InventoryView(this, inventory);
    }

    public boolean hasMenuOpen() {
        return openView != null;
    }

    @Override
    public void closeInventory() {
        InventoryView closing = openView;
        if (closing == null) {
            return;
        }
        openView = null;
        closing.getTopInventory().getViewers().remove(this);
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
    }

    @Override
    public boolean isSleeping() {
        return false;
    }

    @Override
    public World getWorld() {
        return server.world();
    }

    @Override
    public Location getLocation() {
        return new Location(server.world(), 0, 64, 0);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[" + name + "] sound " + sound + " volume=" + volume + " pitch=" + pitch);
    }
}
