// Stand-in for the Bukkit API (not Minecraft): a service registered with the server.
package org.bukkit.plugin;

public record RegisteredServiceProvider<T>(T getProvider) {
}
