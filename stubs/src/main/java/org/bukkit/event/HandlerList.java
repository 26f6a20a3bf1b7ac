// Stand-in for the Bukkit API (not Minecraft): removes a listener's handlers from the server.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.standin.StandInPluginManager;

public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        ((StandInPluginManager) Bukkit.getPluginManager()).unregister(listener);
    }
}
