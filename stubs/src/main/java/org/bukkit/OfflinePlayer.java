// Stand-in for the Bukkit API (not Minecraft): a player known by id and name.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
