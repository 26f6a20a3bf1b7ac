// Stand-in for the Bukkit API (not Minecraft): a world, known here by its name only.
package org.bukkit;

public interface World {
    String getName();
}
