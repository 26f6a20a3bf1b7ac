// Stand-in for the Bukkit API (not Minecraft): what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {
    private final YamlConfiguration yaml;

    public PluginDescriptionFile(YamlConfiguration yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    public String getVersion() {
        return yaml.getString("version", "");
    }

    /** Each command's plugin.yml entry (usage, permission, ...), by command name. */
    public Map<String, ConfigurationSection> getCommands() {
        Map<String, ConfigurationSection> commands = new LinkedHashMap<>();
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        if (section != null) {
            section.getKeys(false).forEach(name -> commands.put(name.toLowerCase(Locale.ROOT),
                    section.isConfigurationSection(name) ? section.getConfigurationSection(name) : new ConfigurationSection()));
        }
        return commands;
    }

    /** A permission's default for players who are not op: "true" and "not op" grant it. */
    public boolean isGrantedByDefault(String permission) {
        String value = yaml.getString("permissions." + permission + ".default", "op").toLowerCase(Locale.ROOT);
        // Bukkit also takes "!op" and "notoperator"; here those grant nothing.
        return value.equals("true") || value.equals("not op") || value.equals("notop");
    }
}
