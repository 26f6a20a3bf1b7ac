/*
 * Resolves display names for item keys in a configured language. load reads the language from the
 * plugin config (default "en") and loads items_<language>.yml both from the plugin data folder and
 * from the resources bundled with the plugin, using an empty configuration for either one when it
 * is absent. resolveDisplayName upper-cases the key, then tries the external file, the bundled
 * file and the caller's configured name in that order. If none of these gives a non-blank value,
 * it falls back to a title-cased form of the key.
 */
package org.dallenor.dynatrade.i18n;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ItemNameService {

    private static final String LOG_ITEM_NAMES = "[item-names] ";

    private final String language;
    private final YamlConfiguration external;
    private final YamlConfiguration bundled;

    public ItemNameService(
            @NotNull String language,
            @NotNull YamlConfiguration external,
            @NotNull YamlConfiguration bundled,
            @NotNull Logger logger
    ) {
        // normalizeLanguage is idempotent, so a value already normalized by load passes through
        // unchanged.
        this.language = normalizeLanguage(language);
        this.external = external;
        this.bundled = bundled;
    }

    @NotNull
    public static ItemNameService load(@NotNull Plugin plugin) {
        String configuredLanguage = normalizeLanguage(plugin.getConfig().getString("language", "en"));
        Logger logger = plugin.getLogger();
        String resourcePath = "items_" + configuredLanguage + ".yml";

        File externalFile = new File(plugin.getDataFolder(), resourcePath);
        // A missing file yields an empty configuration, whose lookups all return null, so
        // resolution falls through to the bundled file.
        YamlConfiguration external = externalFile.exists()
                ? YamlConfiguration.loadConfiguration(externalFile)
                : new YamlConfiguration();

        YamlConfiguration bundled = loadBundled(plugin, resourcePath);
        // Null means the resource is absent or could not be read.
        if (bundled == null) {
            bundled = new YamlConfiguration();
            logger.info(LOG_ITEM_NAMES + "no bundled item translations for " +
                    "language=" + configuredLanguage + "; using fallbacks.");
        }

        return new ItemNameService(configuredLanguage, external, bundled, logger);
    }

    @NotNull
    public String resolveDisplayName(@NotNull String itemKey, @Nullable String configuredDisplayName) {
        // Lookups are case-sensitive, so translation files must use upper-case item keys.
        String normalizedKey = itemKey.toUpperCase(Locale.ROOT);

        String externalValue = resolveTranslation(external, normalizedKey);
        if (externalValue != null) {
            return externalValue;
        }

        String bundledValue = resolveTranslation(bundled, normalizedKey);
        if (bundledValue != null) {
            return bundledValue;
        }

        // A null or blank configured name falls through to the generated name.
        if (configuredDisplayName != null && !configuredDisplayName.isBlank()) {
            return configuredDisplayName;
        }

        // Example: "oak_log" is upper-cased to "OAK_LOG" and formatted as "Oak Log".
        return formatMaterialName(normalizedKey);
    }

    @NotNull
    public String language() {
        return language;
    }

    @Nullable
    private static String resolveTranslation(@NotNull YamlConfiguration configuration, @NotNull String itemKey) {
        String nestedPath = "items." + itemKey + ".display-name";
        String nestedValue = configuration.getString(nestedPath);
        if (nestedValue != null && !nestedValue.isBlank()) {
            return nestedValue;
        }

        if (configuration.isConfigurationSection("items." + itemKey)) {
            return null;
        }

        String legacy = configuration.getString("items." + itemKey);
        if (legacy != null && !legacy.isBlank()) {
            return legacy;
        }

        return null;
    }

    @NotNull
    private static String formatMaterialName(@NotNull String itemKey) {
        // Blank tokens from repeated underscores are dropped, so "A__B" becomes "A B".
        return Arrays.stream(itemKey.toLowerCase(Locale.ROOT).split("_"))
                .filter(token -> !token.isBlank())
                .map(token -> token.substring(0, 1).toUpperCase(Locale.ROOT) + token.substring(1))
                .collect(Collectors.joining(" "));
    }

    @NotNull
    private static String normalizeLanguage(@Nullable String language) {
        // Null or blank becomes "en"; otherwise the value is trimmed and lower-cased, so " DE "
        // becomes "de".
        if (language == null || language.isBlank()) {
            return "en";
        }
        return language.trim().toLowerCase(Locale.ROOT);
    }

    @Nullable
    private static YamlConfiguration loadBundled(@NotNull Plugin plugin, @NotNull String resourcePath) {
        // try-with-resources closes the stream; any IOException is logged as a warning and treated
        // like a missing resource.
        try (InputStream stream = plugin.getResource(resourcePath)) {
            if (stream == null) {
                return null;
            }
            return YamlConfiguration.loadConfiguration(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)
            );
        } catch (IOException e) {
            Logger logger = plugin.getLogger();
            if (logger != null) {
                logger.warning(LOG_ITEM_NAMES + "Failed to load bundled resource: " + resourcePath);
            }
            return null;
        }
    }
}
