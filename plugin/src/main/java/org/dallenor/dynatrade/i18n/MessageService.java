/*
 * Loads chat messages for one language from two YAML sources and renders them with color codes and
 * named placeholders. load reads the "language" setting and narrows it to en or pt. It then reads
 * the matching file from the plugin's languages folder and the matching copy packed in the plugin
 * jar. get and getRaw look a key up in the disk file first and fall back to the jar copy.
 * saveDefaults is a separate static step that writes absent jar language files to disk, or merges
 * new bundled keys and a newer version number into existing ones; running it before load lets load
 * read the merged files.
 */
package org.dallenor.dynatrade.i18n;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class MessageService {
    private static final String VERSION_PATH = "version";
    /**
     * Lowest version a disk file is expected to declare. load only warns when the file is older;
     * it still uses the file.
     */
    private static final int FILE_VERSION = 1;
    private static final String LOG_I18N = "[i18n] ";

    /**
     * Paths copied from the jar into the disk file, and paths skipped because the disk file holds
     * a plain value where the jar has a section or an ancestor section. syncBundledLanguage writes
     * the file only if either list is non-empty or the version was raised.
     */
    private record MergeResult(@NotNull List<String> addedKeys, @NotNull List<String> conflictedKeys) {
    }

    private final YamlConfiguration external;
    private final YamlConfiguration bundled;
    private final String prefix;
    private final Logger logger;

    private MessageService(
            @NotNull YamlConfiguration external,
            @NotNull YamlConfiguration bundled,
            @NotNull Logger logger
    ) {
        this.external = external;
        this.bundled = bundled;
        this.logger = logger;
        // Only a prefix absent from the disk file falls back to the jar copy, and then to the
        // hard-coded default.
        String prefixRaw = external.getString("prefix");
        if (prefixRaw == null) {
            prefixRaw = bundled.getString("prefix", "&8[&aDynaTrade&8] &r");
        }
        // Colored once here, so get only concatenates the prefix in front of each message.
        this.prefix = color(prefixRaw);
    }

    public static @NotNull MessageService load(@NotNull Plugin plugin) {
        String configuredLanguage = plugin.getConfig().getString("language", "en");
        String language = normalizeLanguage(configuredLanguage);
        Logger logger = plugin.getLogger();
        // The check compares against the raw configured text, so a value that merely differs in
        // case or spacing also warns: "EN" normalizes to "en" and logs "using 'en'".
        if (!language.equals(configuredLanguage)) {
            logger.warning(LOG_I18N + "invalid language value '" + configuredLanguage + "'; using '" + language + "'.");
        }

        File languageFile = new File(plugin.getDataFolder(), "languages/messages_" + language + ".yml");
        YamlConfiguration external;
        // When the disk file is absent, an empty configuration stands in, so every lookup falls
        // through to the bundled copy.
        if (languageFile.exists()) {
            external = YamlConfiguration.loadConfiguration(languageFile);
            // A file with no version key reads as 0 and is reported as outdated.
            int extVersion = external.getInt(VERSION_PATH, 0);
            if (extVersion < FILE_VERSION) {
                logger.warning(LOG_I18N + "languages/messages_" + language + ".yml is outdated (v" + extVersion + " < v" + FILE_VERSION + ").");
            }
        } else {
            logger.warning(LOG_I18N + "language file 'messages_" + language + ".yml' not found; falling back to English.");
            external = new YamlConfiguration();
        }

        // The fallback order is the requested language, then "en", then an empty configuration, so
        // the constructor never receives null. With an empty fallback and no disk file, every key
        // yields the missing-key marker.
        YamlConfiguration bundled = loadBundled(plugin, language);
        if (bundled == null) {
            logger.warning(LOG_I18N + "bundled language '" + language + "' not found; trying English.");
            bundled = loadBundled(plugin, "en");
        }
        if (bundled == null) {
            logger.severe(LOG_I18N + "no bundled language files found; using empty fallback.");
            bundled = new YamlConfiguration();
        }

        return new MessageService(external, bundled, logger);
    }

    /**
     * Creates the languages folder if needed; the result of mkdirs is not checked. It then syncs
     * exactly the two files, en and pt, that normalizeLanguage accepts.
     */
    public static void saveDefaults(@NotNull Plugin plugin) {
        File languageFolder = new File(plugin.getDataFolder(), "languages");
        if (!languageFolder.exists()) {
            languageFolder.mkdirs();
        }
        syncBundledLanguage(plugin, new File(languageFolder, "messages_en.yml"), "languages/messages_en.yml");
        syncBundledLanguage(plugin, new File(languageFolder, "messages_pt.yml"), "languages/messages_pt.yml");
    }

    /**
     * Same lookup as get but without the prefix. A key found in neither source logs a warning on
     * every call and returns a red "[Missing: path]" marker instead of throwing.
     */
    public @NotNull String getRaw(@NotNull MessageKey key, @NotNull String... replacements) {
        String template = external.getString(key.path());
        if (template == null) {
            template = bundled.getString(key.path());
        }
        if (template == null) {
            logger.warning(LOG_I18N + "missing message key '" + key.path() + "'.");
            return ChatColor.RED + "[Missing: " + key.path() + "]";
        }
        return color(applyPlaceholders(template, replacements));
    }

    /**
     * A missing key still gets the prefix in front of the red marker, so the reply keeps the usual
     * look in chat.
     */
    public @NotNull String get(@NotNull MessageKey key, @NotNull String... replacements) {
        String template = external.getString(key.path());
        if (template == null) {
            template = bundled.getString(key.path());
        }
        if (template == null) {
            logger.warning(LOG_I18N + "missing message key '" + key.path() + "'.");
            return prefix + ChatColor.RED + "[Missing: " + key.path() + "]";
        }
        return prefix + color(applyPlaceholders(template, replacements));
    }

    /**
     * Replacements are read as name/value pairs; a trailing name without a value is ignored
     * because the loop needs i + 1 to be in range. With template "Sold {amount} {item}" and
     * ("amount", "3", "item", "&aStone"), the result is "Sold 3 §aStone". Pairs apply in order to
     * the text as it stands so far, so a later pair can also match text inserted by an earlier
     * value.
     */
    private static @NotNull String applyPlaceholders(@NotNull String template, @NotNull String... replacements) {
        String resolved = template;
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            String key = replacements[i];
            String value = sanitizePlaceholderValue(replacements[i + 1]);
            resolved = resolved.replace("{" + key + "}", value);
        }
        return resolved;
    }

    private static @NotNull String color(@NotNull String text) {
        // Replaces '&' followed by a valid color or format code character with the section sign;
        // other '&' characters are left unchanged.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Turns every '&' in a value into '§' before color() runs; null and empty values become "".
     */
    private static @NotNull String sanitizePlaceholderValue(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        return value.replace('&', '§');
    }

    /**
     * Trims and lower-cases with the root locale, so "PT " becomes "pt"; null, blank and any other
     * code become "en".
     */
    private static @NotNull String normalizeLanguage(String raw) {
        if (raw == null || raw.isBlank()) {
            return "en";
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        if (!"en".equals(normalized) && !"pt".equals(normalized)) {
            return "en";
        }
        return normalized;
    }

    /**
     * Reads the jar resource as UTF-8. Returns null when the resource is absent or reading fails,
     * including a failure while try-with-resources closes the stream.
     */
    private static YamlConfiguration loadBundled(@NotNull Plugin plugin, @NotNull String language) {
        try (InputStream in = plugin.getResource("languages/messages_" + language + ".yml")) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger logger = plugin.getLogger();
            if (logger != null) {
                logger.warning(LOG_I18N + "Failed to load bundled resource: languages/messages_" + language + ".yml");
            }
            return null;
        }
    }

    /**
     * With no disk file, the jar file is copied verbatim; passing false to saveResource means an
     * existing file is not replaced. Otherwise missing keys are merged, the version is raised if
     * it is lower, and the file is saved only when something changed.
     */
    private static void syncBundledLanguage(
            @NotNull Plugin plugin,
            @NotNull File externalFile,
            @NotNull String resourcePath
    ) {
        Logger logger = plugin.getLogger();
        YamlConfiguration bundled = loadBundledResource(plugin, resourcePath);
        if (bundled == null) {
            logger.severe(LOG_I18N + "bundled language resource '" + resourcePath + "' not found.");
            return;
        }

        if (!externalFile.exists()) {
            plugin.saveResource(resourcePath, false);
            return;
        }

        YamlConfiguration external = YamlConfiguration.loadConfiguration(externalFile);
        MergeResult mergeResult = mergeMissingKeys(external, bundled, logger, externalFile.getName());
        // The bundled version is at least 1 and a disk file without a version reads as 0, so a
        // versionless disk file is always raised. For example, bundled 2 and disk 1 sets the disk
        // file to 2.
        int bundledVersion = Math.max(1, bundled.getInt(VERSION_PATH, 1));
        int externalVersion = external.getInt(VERSION_PATH, 0);
        boolean versionUpdated = externalVersion < bundledVersion;
        if (versionUpdated) {
            external.set(VERSION_PATH, bundledVersion);
        }

        // Nothing was added, skipped or raised, so the disk file is left untouched.
        if (mergeResult.addedKeys().isEmpty() && mergeResult.conflictedKeys().isEmpty() && !versionUpdated) {
            return;
        }

        try {
            external.save(externalFile);
            logger.info(LOG_I18N + "merged bundled defaults into " + externalFile.getName()
                    + " addedKeys=" + mergeResult.addedKeys().size()
                    + " conflictedKeys=" + mergeResult.conflictedKeys().size()
                    + " versionUpdated=" + versionUpdated);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, LOG_I18N + "failed to update language file '" + externalFile.getName() + "'.", exception);
        }
    }

    /**
     * Same reading and failure handling as loadBundled, but takes the full resource path.
     */
    private static YamlConfiguration loadBundledResource(@NotNull Plugin plugin, @NotNull String resourcePath) {
        try (InputStream in = plugin.getResource(resourcePath)) {
            if (in == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger logger = plugin.getLogger();
            if (logger != null) {
                logger.warning(LOG_I18N + "Failed to load bundled resource: " + resourcePath);
            }
            return null;
        }
    }

    /**
     * Walks every bundled path, including nested ones. Sorting by depth puts each parent before
     * its children, and List.sort is stable, so paths of equal depth keep their getKeys order.
     * Paths already set on disk are left alone, and the version key is skipped because
     * syncBundledLanguage handles it.
     */
    private static @NotNull MergeResult mergeMissingKeys(
            @NotNull YamlConfiguration external,
            @NotNull YamlConfiguration bundled,
            @NotNull Logger logger,
            @NotNull String externalFileName
    ) {
        List<String> addedKeys = new ArrayList<>();
        List<String> conflictedKeys = new ArrayList<>();
        List<String> paths = new ArrayList<>(bundled.getKeys(true));
        paths.sort(Comparator.comparingInt(MessageService::pathDepth));

        for (String path : paths) {
            if (path == null || path.isBlank() || VERSION_PATH.equals(path) || external.isSet(path)) {
                continue;
            }

            Object bundledValue = bundled.get(path);
            // A null bundled value is copied only when the path is a section.
            if (bundledValue == null && !bundled.isConfigurationSection(path)) {
                continue;
            }

            if (hasSectionStructureConflict(external, bundled, path)) {
                conflictedKeys.add(path);
                logger.warning(LOG_I18N + "skipping bundled key '" + path
                        + "' in " + externalFileName + " because disk data has a scalar/section conflict.");
                continue;
            }

            // Sections are created empty, and their leaves follow later as deeper paths in the
            // sorted list. For bundled "shop.title", "shop" at depth 0 creates the section, then
            // "shop.title" at depth 1 sets the value; both count in addedKeys.
            if (bundled.isConfigurationSection(path)) {
                external.createSection(path);
            } else {
                external.set(path, bundledValue);
            }
            addedKeys.add(path);
        }

        return new MergeResult(addedKeys, conflictedKeys);
    }

    /**
     * True when the jar has a section where the disk file has a plain value, or when any ancestor
     * of the path is a plain value on disk. For example, disk "shop: Market" with bundled
     * "shop.title" finds parent "shop" set but not a section. The disk value is then kept rather
     * than turned into a section.
     */
    private static boolean hasSectionStructureConflict(
            @NotNull YamlConfiguration external,
            @NotNull YamlConfiguration bundled,
            @NotNull String path
    ) {
        if (bundled.isConfigurationSection(path) && external.isSet(path) && !external.isConfigurationSection(path)) {
            return true;
        }

        String parent = parentPath(path);
        while (parent != null) {
            if (external.isSet(parent) && !external.isConfigurationSection(parent)) {
                return true;
            }
            parent = parentPath(parent);
        }
        return false;
    }

    /**
     * Counts dots: "a.b.c" has depth 2 and a top-level key has depth 0.
     */
    private static int pathDepth(@NotNull String path) {
        int depth = 0;
        for (int index = 0; index < path.length(); index++) {
            if (path.charAt(index) == '.') {
                depth++;
            }
        }
        return depth;
    }

    /**
     * "a.b.c" gives "a.b". A top-level key gives null, which ends the ancestor loop in
     * hasSectionStructureConflict.
     */
    private static String parentPath(@NotNull String path) {
        int lastDot = path.lastIndexOf('.');
        return lastDot < 0 ? null : path.substring(0, lastDot);
    }

}
