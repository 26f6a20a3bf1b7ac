package org.dallenor.dynatrade.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.i18n.MessageService;

/**
 * Tops up the data folder's files with keys the bundled copies gained since they were written.
 * Runs outside the runtime's error handling, so every I/O failure is logged here and never thrown.
 */
public final class ConfigMigrationService {

    /**
     * Prefix on every log line from this class, so migration messages can be grepped together.
     */
    private static final String LOG_CONFIG = "[config] ";

    private final Plugin plugin;

    public ConfigMigrationService(@NotNull Plugin plugin) {
        this.plugin = plugin;
    }

    public void migrateConfig() {
        addMissingBundledKeys("config.yml");
    }

    public void migrateItems() {
        addMissingBundledKeys("items.yml");
    }

    /**
     * Message files are handed to MessageService rather than to the merge below.
     */
    public void migrateMessages() {
        MessageService.saveDefaults(plugin);
    }

    /**
     * Same merge as MessageService.syncBundledLanguage: a missing file is copied verbatim, an
     * existing one only gains absent paths, shallow paths first, and a path under a scalar on disk
     * is skipped so no user value is overwritten. The file is saved only when a path was added.
     */
    private void addMissingBundledKeys(@NotNull String fileName) {
        YamlConfiguration bundled;
        // getResource gives null when the jar has no such entry. A null resource is not closed by
        // try-with-resources, so reaching the null check is safe.
        try (InputStream in = plugin.getResource(fileName)) {
            if (in == null) {
                plugin.getLogger().warning(LOG_CONFIG + "bundled " + fileName + " not found; migration skipped.");
                return;
            }
            // loadConfiguration does not throw on bad YAML; it logs and returns an empty config. A
            // broken bundled file therefore adds nothing.
            bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, LOG_CONFIG + "failed to read bundled " + fileName + ".", exception);
            return;
        }

        File file = new File(plugin.getDataFolder(), fileName);
        // saveResource with false never overwrites an existing file.
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
            return;
        }

        // load instead of loadConfiguration: a file that fails to parse must not be read as empty
        // and then rewritten with only the bundled keys.
        YamlConfiguration external = new YamlConfiguration();
        try {
            external.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            plugin.getLogger().log(Level.WARNING, LOG_CONFIG + "failed to read " + fileName + "; migration skipped.", exception);
            return;
        }

        List<String> added = new ArrayList<>();
        // getKeys(true) lists sections and leaves alike, e.g. "a", "a.b", "a.b.c".
        List<String> paths = new ArrayList<>(bundled.getKeys(true));
        // Parents come before their children, so a section is created before its keys.
        paths.sort(Comparator.comparingInt(path -> path.split("\\.", -1).length));
        for (String path : paths) {
            // isSet is true for a user value and for a section the user already has. Either way
            // the path is left alone.
            if (external.isSet(path) || hasScalarAncestor(external, path)) {
                continue;
            }
            if (bundled.isConfigurationSection(path)) {
                // Only an empty section is created here. Its keys come later as their own paths,
                // because the sort puts deeper paths after it.
                external.createSection(path);
            } else {
                external.set(path, bundled.get(path));
            }
            added.add(path);
        }
        if (added.isEmpty()) {
            return;
        }

        try {
            external.save(file);
            plugin.getLogger().info(LOG_CONFIG + "added missing keys to " + fileName + " count=" + added.size() + " keys=" + added);
        } catch (IOException exception) {
            // Logged and not thrown, as the class requires. The additions are lost and nothing is
            // retried.
            plugin.getLogger().log(Level.SEVERE, LOG_CONFIG + "failed to save " + fileName + ".", exception);
        }
    }

    /**
     * Example: disk "a: text" blocks bundled "a.b".
     */
    private static boolean hasScalarAncestor(@NotNull YamlConfiguration external, @NotNull String path) {
        // Walks the parents from the deepest up: for "a.b.c" it checks "a.b", then "a". The dot >
        // 0 bound means a leading dot never yields an empty parent.
        for (int dot = path.lastIndexOf('.'); dot > 0; dot = path.lastIndexOf('.', dot - 1)) {
            String parent = path.substring(0, dot);
            if (external.isSet(parent) && !external.isConfigurationSection(parent)) {
                return true;
            }
        }
        return false;
    }
}
