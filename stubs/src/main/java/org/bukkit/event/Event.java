// Stand-in for the Bukkit API (not Minecraft): something that happened on the server.
package org.bukkit.event;

public abstract class Event {
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
