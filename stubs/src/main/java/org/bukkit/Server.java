// Stand-in for the Bukkit API (not Minecraft): the server a plug-in runs in.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getBukkitVersion();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    ItemFactory getItemFactory();

    Inventory createInventory(InventoryHolder holder, int size, String title);

    Player getPlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    boolean isPrimaryThread();

    ConsoleCommandSender getConsoleSender();
}
