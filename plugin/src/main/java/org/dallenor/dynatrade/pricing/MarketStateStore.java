package org.dallenor.dynatrade.pricing;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.CycleTriggerType;

/**
 * Reads and writes market persistence data.
 *
 * <p>State payload includes durable market values and last completed-cycle snapshot.
 */
public final class MarketStateStore {

    /** State file name inside the plugin data folder. */
    static final String STATE_FILE_NAME = "market-state.yml";

    private static final String LOG_STATE = "[state] ";
    /**
     * Payloads whose version differs from this value are refused on load rather than migrated.
     */
    private static final int CURRENT_VERSION = 1;

    private final File stateFile;
    private final Logger logger;

    /** Health of the state payload. */
    public enum StateFileStatus {
        ABSENT,
        VALID,
        INVALID
    }

    /**
     * Creates a market state store in the plugin data folder.
     *
     * @param plugin owning plugin
     */
    public MarketStateStore(@NotNull Plugin plugin) {
        this(new File(plugin.getDataFolder(), STATE_FILE_NAME), plugin.getLogger());
    }

    MarketStateStore(@NotNull File stateFile, @NotNull Logger logger) {
        this.stateFile = stateFile;
        this.logger = logger;
        // Runs before any save, so a temp file left by an interrupted earlier save is removed; it
        // also matches temp files from a save running at the same time in the same folder.
        cleanupOrphanTempFiles();
    }

    /**
     * Saves current prices and idle cycles to the state file.
     *
     * @param catalog active market catalog
     */
    public void save(@NotNull Map<String, MarketState> catalog) {
        // Generation 0 and an empty summary are written, so a later loadGeneration returns 0 and
        // loadLastCycleSummary returns EMPTY.
        save(catalog, 0L, LastCycleSummary.EMPTY);
    }

    /**
     * Saves current values including the last completed-cycle snapshot.
     *
     * @param catalog active market catalog
     * @param lastCycleSummary last completed-cycle snapshot
     */
    public void save(@NotNull Map<String, MarketState> catalog, @NotNull LastCycleSummary lastCycleSummary) {
        // The stored generation is taken from the summary, so saving with an empty summary writes
        // that summary's generation.
        save(catalog, lastCycleSummary.generation(), lastCycleSummary);
    }

    /**
     * Saves catalog values with explicit generation value.
     *
     * @param catalog active market catalog
     * @param generation market generation value
     * @param lastCycleSummary last completed-cycle snapshot
     */
    public boolean save(
            @NotNull Map<String, MarketState> catalog,
            long generation,
            @NotNull LastCycleSummary lastCycleSummary
    ) {
        Map<String, Double> pricesByItem = new LinkedHashMap<>();
        Map<String, Integer> idleCyclesByItem = new LinkedHashMap<>();
        // LinkedHashMap keeps catalog iteration order, so items are written to the file in that
        // order.
        catalog.forEach((itemKey, state) -> pricesByItem.put(itemKey, state.currentPrice()));
        catalog.forEach((itemKey, state) -> idleCyclesByItem.put(itemKey, state.idleCycles()));
        return saveSnapshot(pricesByItem, idleCyclesByItem, generation, lastCycleSummary);
    }

    /**
     * Persists a pre-extracted snapshot of current prices and idle cycles.
     */
    boolean saveSnapshot(
            @NotNull Map<String, Double> pricesByItem,
            @NotNull Map<String, Integer> idleCyclesByItem,
            long generation,
            @NotNull LastCycleSummary lastCycleSummary
    ) {
        // A fresh configuration is built each time, so items absent from the catalog drop out of
        // the file on the next save.
        YamlConfiguration config = new YamlConfiguration();
        config.set("version", CURRENT_VERSION);
        config.set("generation", generation);
        // Written even when the catalog is empty, since loading requires the section.
        config.createSection("items");

        pricesByItem.forEach((itemKey, currentPrice) -> {
            // The item key becomes a path segment; a key containing the path separator would nest
            // into extra sections.
            config.set("items." + itemKey + ".current-price", currentPrice);
            // An item missing from idleCyclesByItem is written with 0, and negative counts are
            // written as 0.
            config.set("items." + itemKey + ".idle-cycles", Math.max(0, idleCyclesByItem.getOrDefault(itemKey, 0)));
        });

        // An empty summary writes no last-cycle section, and loading then returns EMPTY.
        if (!lastCycleSummary.isEmpty()) {
            config.set("last-cycle.generation", lastCycleSummary.generation());
            config.set("last-cycle.drained-at", lastCycleSummary.drainedAt());
            config.set("last-cycle.trigger-type", lastCycleSummary.triggerType().name());
            lastCycleSummary.itemsByKey().forEach((itemKey, itemView) -> {
                String root = "last-cycle.items." + itemKey;
                config.set(root + ".old-price", itemView.oldPrice());
                config.set(root + ".new-price", itemView.newPrice());
                config.set(root + ".delta-percent", itemView.deltaPercent());
                config.set(root + ".buy-volume", itemView.buyVolume());
                config.set(root + ".sell-volume", itemView.sellVolume());
            });
        }

        File parent = stateFile.getParentFile();
        // mkdirs failing when the folder appears meanwhile still returns false here, since
        // exists() was checked first.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger.warning(LOG_STATE + "failed to create directory for market persistence path=" + parent.getAbsolutePath());
            return false;
        }
        try {
            // Write first, then replace target atomically to avoid partial state on crashes.
            File tempFile = File.createTempFile("market-state-", ".tmp", parent);
            config.save(tempFile);
            // If config.save or the move throws, the temp file stays behind until the next store
            // is constructed.
            moveAtomically(tempFile, stateFile);
            return true;
        } catch (IOException exception) {
            logger.warning(LOG_STATE + "failed to save market state file=" + stateFile.getName()
                    + " reason=" + exception.getMessage());
            return false;
        }
    }

    /**
     * Loads persisted prices into the supplied catalog.
     *
     * @param catalog target market catalog
     * @return number of restored items
     */
    public int loadInto(@NotNull Map<String, MarketState> catalog) {
        YamlConfiguration config = loadStateConfig();
        if (config == null) {
            // Also returns 0 for a wrong version or a missing required key; loadStateConfig logs
            // those cases.
            return 0; // Missing file is acceptable; the market starts from defaults.
        }

        ConfigurationSection items = config.getConfigurationSection("items");
        if (items == null) {
            return 0;
        }

        int restored = 0;
        for (String key : items.getKeys(false)) {
            // Catalog keys are expected in upper case; a file key in any case matches after
            // upper-casing with the ROOT locale.
            MarketState state = catalog.get(key.toUpperCase(Locale.ROOT));
            // Unknown and malformed item sections are ignored so bad state data cannot corrupt prices.
            if (state == null || (!items.isConfigurationSection(key) && !items.contains(key + ".current-price"))) {
                continue;
            }
            // NaN as the default marks a missing or non-numeric price, which the finite check then
            // rejects.
            double persisted = items.getDouble(key + ".current-price", Double.NaN);
            if (!Double.isFinite(persisted) || persisted < 0) {
                logger.warning(LOG_STATE + "ignoring invalid persisted currentPrice for item '" + key + "'.");
                continue;
            }

            ItemDefinition definition = state.definition();
            // A stored value that passes the checks can still be clamped, for example 150 with
            // bounds [10, 100] restores as 100.
            double clamped = clamp(persisted, definition.minPrice(), definition.maxPrice());
            if (Double.compare(clamped, persisted) != 0) {
                logger.warning(LOG_STATE + "persisted currentPrice for item '" + key
                        + "' was outside allowed bounds and has been clamped.");
            }
            try {
                state.setCurrentPrice(clamped);
                // Idle cycles are set only after the price setter succeeds; if it throws, neither
                // value is applied and the item does not count.
                state.setIdleCycles(Math.max(0, items.getInt(key + ".idle-cycles", 0)));
                restored++;
            } catch (RuntimeException exception) {
                logger.warning(LOG_STATE + "failed to restore persisted currentPrice for item '" + key
                        + "' reason=" + exception.getMessage());
            }
        }
        return restored;
    }

    /**
     * Loads the persisted market generation.
     *
     * @return generation or {@code 0} when no state exists
     */
    public long loadGeneration() {
        YamlConfiguration config = loadStateConfig();
        if (config == null) {
            return 0L; // Missing file is acceptable; the market starts from default generation.
        }
        // Negative stored generations are read as 0.
        return Math.max(0L, config.getLong("generation", 0L));
    }

    /**
     * Returns state file health without throwing during startup.
     *
     * @return state file status
     */
    public @NotNull StateFileStatus stateFileStatus() {
        if (!stateFile.isFile()) {
            return StateFileStatus.ABSENT;
        }
        // INVALID covers any refusal by loadStateConfig, including a version mismatch, not only a
        // parse failure.
        return loadStateConfig() == null ? StateFileStatus.INVALID : StateFileStatus.VALID;
    }

    /**
     * Removes the state file.
     *
     * @return true when deletion succeeded or no file existed
     */
    public boolean delete() {
        if (!stateFile.exists()) {
            return true;
        }
        if (stateFile.delete()) {
            return true;
        }
        logger.warning(LOG_STATE + "failed to delete market state file=" + stateFile.getName());
        return false;
    }

    /** Loads last completed-cycle summary if present. */
    public @NotNull LastCycleSummary loadLastCycleSummary(@NotNull Map<String, MarketState> catalog) {
        YamlConfiguration config = loadStateConfig();
        if (config == null) {
            return LastCycleSummary.EMPTY;
        }

        ConfigurationSection lastCycle = config.getConfigurationSection("last-cycle");
        if (lastCycle == null) {
            return LastCycleSummary.EMPTY;
        }

        long generation = lastCycle.getLong("generation", 0L);
        long drainedAt = lastCycle.getLong("drained-at", 0L);
        // A missing trigger-type reads as TIME; an unknown name also becomes TIME, with a warning.
        CycleTriggerType triggerType = parseTriggerType(lastCycle.getString("trigger-type", CycleTriggerType.TIME.name()));

        ConfigurationSection items = lastCycle.getConfigurationSection("items");
        // Generation 0 is what save writes for an empty summary, so it is treated as no summary.
        if (generation <= 0 || items == null) {
            return LastCycleSummary.EMPTY;
        }

        Map<String, LastCycleSummary.ItemCycleView> itemsByKey = new LinkedHashMap<>();
        for (String key : items.getKeys(false)) {
            if (!catalog.containsKey(key.toUpperCase(Locale.ROOT))) {
                continue;
            }
            double oldPrice = items.getDouble(key + ".old-price", Double.NaN);
            double newPrice = items.getDouble(key + ".new-price", Double.NaN);
            double deltaPercent = items.getDouble(key + ".delta-percent", Double.NaN);
            // Negative volumes read as 0; unlike prices they do not cause the item to be skipped.
            long buyVolume = Math.max(0L, items.getLong(key + ".buy-volume", 0L));
            long sellVolume = Math.max(0L, items.getLong(key + ".sell-volume", 0L));
            if (!Double.isFinite(oldPrice) || !Double.isFinite(newPrice) || !Double.isFinite(deltaPercent)) {
                logger.warning(LOG_STATE + "ignoring invalid persisted last-cycle view for item '" + key + "'.");
                continue;
            }
            // Stored keys are normalised to upper case so they match catalog keys.
            itemsByKey.put(key.toUpperCase(Locale.ROOT), new LastCycleSummary.ItemCycleView(
                    oldPrice,
                    newPrice,
                    deltaPercent,
                    buyVolume,
                    sellVolume
            ));
        }
        // A summary whose items were all unknown or invalid is reported as EMPTY, not as a summary
        // with zero items.
        if (itemsByKey.isEmpty()) {
            return LastCycleSummary.EMPTY;
        }

        return new LastCycleSummary(generation, drainedAt, triggerType, itemsByKey);
    }

    private @NotNull CycleTriggerType parseTriggerType(@NotNull String value) {
        try {
            return CycleTriggerType.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            logger.warning(LOG_STATE + "unsupported last-cycle trigger-type=" + value + "; using TIME.");
            return CycleTriggerType.TIME;
        }
    }

    @NotNull File stateFile() {
        return stateFile;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private YamlConfiguration loadStateConfig() {
        if (!stateFile.isFile()) {
            return null;
        }

        // loadConfiguration logs and returns an empty configuration on unreadable or malformed
        // YAML, which then fails the 'generation' check below.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(stateFile);

        // A payload without a version key is read as the current version.
        int version = config.getInt("version", CURRENT_VERSION);
        if (version != CURRENT_VERSION) {
            // Do not silently guess equivalence across state versions.
            logger.warning(LOG_STATE + "unsupported market state payload version=" + version
                    + "; restore skipped.");
            return null;
        }
        if (!config.contains("generation")) {
            logger.severe(LOG_STATE + "market state file is missing required key 'generation'; startup must be blocked.");
            return null;
        }
        if (config.getConfigurationSection("items") == null) {
            logger.severe(LOG_STATE + "market state file is missing required section 'items'; startup must be blocked.");
            return null;
        }

        return config;
    }

    private static void moveAtomically(@NotNull File source, @NotNull File target) throws IOException {
        try {
            // Prefer ATOMIC_MOVE so a power loss/crash during save cannot leave a half-written market-state.yml.
            // If the filesystem cannot provide atomic replace, fall back to a normal replace move.
            Files.move(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException exception) {
            // Without ATOMIC_MOVE, a crash during the move can leave the target missing or
            // partial.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void cleanupOrphanTempFiles() {
        File parent = stateFile.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return;
        }
        File[] candidates = parent.listFiles(file -> file.isFile()
                && file.getName().startsWith("market-state-")
                && file.getName().endsWith(".tmp"));
        // listFiles returns null on an I/O error or when the path is not a directory.
        if (candidates == null) {
            return;
        }
        for (File candidate : candidates) {
            if (candidate.delete()) {
                logger.info(LOG_STATE + "deleted orphan temp file: " + candidate.getName());
            } else {
                logger.warning(LOG_STATE + "failed to delete orphan temp file: " + candidate.getName());
            }
        }
    }
}
