// Stand-in for the Bukkit API (not Minecraft): a service registered with the server.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(Class<T> getService, T getProvider, Plugin getPlugin, ServicePriority getPriority) {
}
