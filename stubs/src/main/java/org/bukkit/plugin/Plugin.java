// Stand-in for the Bukkit API (not Minecraft): a plug-in as the server and other code see it.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    Server getServer();

    Logger getLogger();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    FileConfiguration getConfig();

    void reloadConfig();

    void saveDefaultConfig();

    InputStream getResource(String name);

    void saveResource(String resourcePath, boolean replace);

    boolean isEnabled();
}
