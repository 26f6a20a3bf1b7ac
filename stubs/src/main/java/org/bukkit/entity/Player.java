// Stand-in for the Bukkit API (not Minecraft): an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    World getWorld();

    Location getLocation();

    void playSound(Location location, String sound, float volume, float pitch);
}
