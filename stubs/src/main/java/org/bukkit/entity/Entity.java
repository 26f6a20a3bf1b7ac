// Stand-in for the Bukkit API (not Minecraft): something in a world; the GUI library looks it up.
package org.bukkit.entity;

public interface Entity {
}
