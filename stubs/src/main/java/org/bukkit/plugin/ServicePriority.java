// Stand-in for the Bukkit API (not Minecraft): the rank of a registered service.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
