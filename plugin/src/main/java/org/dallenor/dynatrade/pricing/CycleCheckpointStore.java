/*
 * Persists one cycle checkpoint as a YAML file marked PREPARED and reads it back with validation.
 * save serialises the record and passes it to saveAtomically, which writes a temp file beside the
 * target and then moves it over the target. loadPrepared accepts the file only if its version,
 * status, generation and items check out; otherwise quarantineCorruptedCheckpoint renames it
 * aside. clear and delete remove the file once it is no longer needed. The constructor deletes
 * temp files left by earlier saves before any new save runs.
 */
package org.dallenor.dynatrade.pricing;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.CycleTriggerType;

public final class CycleCheckpointStore {

    /**
     * Resolved inside the plugin's data folder by the public constructor.
     */
    public static final String STATE_FILE_NAME = "cycle-checkpoint.yml";

    private static final String LOG_CHECKPOINT = "[checkpoint] ";
    /**
     * Status marker that loadPrepared and hasPreparedCheckpoint require, compared without regard
     * to case.
     */
    private static final String PREPARED = "PREPARED";
    /**
     * Written on save; a file carrying any other version is quarantined, while a missing version
     * counts as this one.
     */
    private static final int CURRENT_VERSION = 1;

    private final File stateFile;
    private final Logger logger;

    public CycleCheckpointStore(@NotNull Plugin plugin) {
        this(new File(plugin.getDataFolder(), STATE_FILE_NAME), plugin.getLogger());
    }

    /**
     * Package-private so that a file and logger can be supplied directly; temp-file cleanup runs
     * here, before the store is used.
     */
    CycleCheckpointStore(@NotNull File stateFile, @NotNull Logger logger) {
        this.stateFile = stateFile;
        this.logger = logger;
        cleanupOrphanTempFiles();
    }

    public boolean save(@NotNull CycleCheckpoint checkpoint) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("version", CURRENT_VERSION);
        config.set("status", PREPARED);
        config.set("generation", checkpoint.generation());
        config.set("drained-at", checkpoint.drainedAt());
        config.set("trigger-type", checkpoint.triggerType().name());

        checkpoint.itemsByKey().forEach((itemKey, item) -> {
            // Each item becomes a section under items, named by its key and holding the seven
            // fields that loadPrepared reads back.
            String root = "items." + itemKey;
            config.set(root + ".final-price", item.finalPrice());
            config.set(root + ".old-price", item.oldPrice());
            config.set(root + ".new-price", item.newPrice());
            config.set(root + ".delta-percent", item.deltaPercent());
            config.set(root + ".buy-volume", item.buyVolume());
            config.set(root + ".sell-volume", item.sellVolume());
            config.set(root + ".next-idle-cycles", item.nextIdleCycles());
        });

        // Returns false, after logging, when the directory cannot be created or when the temp
        // write or the move throws.
        return saveAtomically(config);
    }

    public @NotNull Optional<CycleCheckpoint> loadPrepared() {
        // A missing file means nothing is pending and is not treated as corrupt.
        if (!stateFile.isFile()) {
            return Optional.empty();
        }

        // Bukkit logs and swallows parse errors here and returns an empty configuration, which
        // then fails the status check below and is quarantined.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(stateFile);
        // An absent version defaults to the current one, so only an explicit different number is
        // rejected.
        int version = config.getInt("version", CURRENT_VERSION);
        if (version != CURRENT_VERSION) {
            logger.severe(LOG_CHECKPOINT + "unsupported checkpoint payload version=" + version + "; quarantining checkpoint.");
            quarantineCorruptedCheckpoint("unsupported-version");
            return Optional.empty();
        }

        String status = config.getString("status", "");
        if (!PREPARED.equalsIgnoreCase(status)) {
            logger.severe(LOG_CHECKPOINT + "unsupported checkpoint status=" + status + "; quarantining checkpoint.");
            quarantineCorruptedCheckpoint("unsupported-status");
            return Optional.empty();
        }

        long generation = config.getLong("generation", 0L);
        long drainedAt = config.getLong("drained-at", 0L);
        CycleTriggerType triggerType = parseTriggerType(config.getString("trigger-type", CycleTriggerType.TIME.name()));
        ConfigurationSection items = config.getConfigurationSection("items");
        // Generation must be positive and an items section must exist; the zero default for a
        // missing generation fails this check.
        if (generation <= 0L || items == null) {
            logger.severe(LOG_CHECKPOINT + "invalid prepared checkpoint shape; quarantining checkpoint.");
            quarantineCorruptedCheckpoint("invalid-shape");
            return Optional.empty();
        }

        Map<String, CycleCheckpoint.ItemCheckpoint> itemsByKey = new LinkedHashMap<>();
        for (String key : items.getKeys(false)) {
            // Prices default to NaN, so a missing or non-numeric price fails the finite check
            // below; volumes default to zero and are clamped, and idle cycles default to zero.
            double finalPrice = items.getDouble(key + ".final-price", Double.NaN);
            double oldPrice = items.getDouble(key + ".old-price", Double.NaN);
            double newPrice = items.getDouble(key + ".new-price", Double.NaN);
            double deltaPercent = items.getDouble(key + ".delta-percent", Double.NaN);
            long buyVolume = Math.max(0L, items.getLong(key + ".buy-volume", 0L));
            long sellVolume = Math.max(0L, items.getLong(key + ".sell-volume", 0L));
            int nextIdleCycles = items.getInt(key + ".next-idle-cycles", 0);
            if (!Double.isFinite(finalPrice)
                    || !Double.isFinite(oldPrice)
                    || !Double.isFinite(newPrice)
                    || !Double.isFinite(deltaPercent)
                    || nextIdleCycles < 0) {
                // A bad item is skipped instead of failing the whole checkpoint; quarantine
                // happens only when no item survives.
                logger.warning(LOG_CHECKPOINT + "ignoring invalid checkpoint item '" + key + "'.");
                continue;
            }
            // Keys are upper-cased, matching the form that CycleCheckpoint.from produces.
            itemsByKey.put(key.toUpperCase(Locale.ROOT), new CycleCheckpoint.ItemCheckpoint(
                    finalPrice,
                    oldPrice,
                    newPrice,
                    deltaPercent,
                    buyVolume,
                    sellVolume,
                    nextIdleCycles
            ));
        }

        if (itemsByKey.isEmpty()) {
            logger.severe(LOG_CHECKPOINT + "prepared checkpoint had no valid items; quarantining checkpoint.");
            quarantineCorruptedCheckpoint("no-valid-items");
            return Optional.empty();
        }
        return Optional.of(new CycleCheckpoint(generation, drainedAt, triggerType, itemsByKey));
    }

    /**
     * Unknown names fall back to TIME with a warning instead of rejecting the checkpoint.
     */
    private @NotNull CycleTriggerType parseTriggerType(@NotNull String value) {
        try {
            return CycleTriggerType.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            logger.warning(LOG_CHECKPOINT + "unsupported trigger-type=" + value + "; using TIME.");
            return CycleTriggerType.TIME;
        }
    }

    /**
     * Checks only the status field, skipping the version, generation and item checks of
     * loadPrepared, so it can report true for a file that loadPrepared then quarantines.
     */
    public boolean hasPreparedCheckpoint() {
        if (!stateFile.isFile()) {
            return false;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(stateFile);
        return PREPARED.equalsIgnoreCase(config.getString("status", ""));
    }

    /**
     * Returns true when no file remains or when the file was neutralised; returns false only when
     * both deletion and the rewrite fail.
     */
    public boolean clear() {
        if (!stateFile.exists()) {
            return true;
        }
        if (stateFile.delete()) {
            return true;
        }

        // Fallback when deletion fails: persist an explicit non-prepared status.
        YamlConfiguration neutralized = new YamlConfiguration();
        neutralized.set("version", CURRENT_VERSION);
        // A CLEARED status makes hasPreparedCheckpoint false and makes loadPrepared quarantine the
        // file as unsupported-status instead of using it.
        neutralized.set("status", "CLEARED");
        neutralized.createSection("items");
        if (!saveAtomically(neutralized)) {
            logger.warning(LOG_CHECKPOINT + "failed to clear prepared checkpoint file=" + stateFile.getName());
            return false;
        }
        return true;
    }

    /**
     * Unlike clear, this has no rewrite fallback: a file that cannot be deleted is left untouched
     * and false is returned.
     */
    public boolean delete() {
        if (!stateFile.exists()) {
            return true;
        }
        if (stateFile.delete()) {
            return true;
        }
        logger.warning(LOG_CHECKPOINT + "failed to delete prepared checkpoint file=" + stateFile.getName());
        return false;
    }

    /**
     * Writes the YAML content to a temporary file in the same directory and then replaces
     * the target atomically where supported by the filesystem.
     */
    private boolean saveAtomically(@NotNull YamlConfiguration config) {
        File parent = stateFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger.warning(LOG_CHECKPOINT + "failed to create directory for checkpoint path=" + parent.getAbsolutePath());
            return false;
        }

        try {
            // The temp file is created in the target's own directory, so the following move is a
            // rename within one filesystem; a temp file left by a failed write or move matches the
            // names that cleanupOrphanTempFiles deletes.
            File tempFile = File.createTempFile("cycle-checkpoint-", ".tmp", parent);
            config.save(tempFile);
            moveAtomically(tempFile, stateFile);
            return true;
        } catch (IOException exception) {
            logger.warning(LOG_CHECKPOINT + "failed to save checkpoint file=" + stateFile.getName() + " reason=" + exception.getMessage());
            return false;
        }
    }

    /**
     * Moves a corrupted checkpoint aside under a timestamped name.
     */
    private void quarantineCorruptedCheckpoint(@NotNull String reason) {
        if (!stateFile.exists()) {
            return;
        }

        File parent = stateFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger.severe(LOG_CHECKPOINT + "failed to create directory while quarantining checkpoint path=" + parent.getAbsolutePath());
            return;
        }

        // For example, cycle-checkpoint.yml.corrupted-invalid-shape- followed by the current
        // milliseconds; the name does not end in .tmp, so the startup cleanup keeps it.
        String quarantinedName = stateFile.getName() + ".corrupted-" + reason + "-" + System.currentTimeMillis();
        Path target = new File(parent, quarantinedName).toPath();
        try {
            // If the move fails, the failure is only logged and the file stays in place, so the
            // next load meets it again.
            Files.move(stateFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe(LOG_CHECKPOINT + "failed to quarantine checkpoint file=" + stateFile.getName() + " reason=" + exception.getMessage());
        }
    }

    private static void moveAtomically(@NotNull File source, @NotNull File target) throws IOException {
        try {
            Files.move(
                    source.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException exception) {
            // Filesystems without atomic moves get a plain replacing move, which puts the new
            // content in place without the atomicity guarantee.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Removes temporary files left behind by earlier save attempts.
     */
    private void cleanupOrphanTempFiles() {
        File parent = stateFile.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return;
        }

        // Matches the same prefix and suffix that createTempFile is given in saveAtomically.
        File[] candidates = parent.listFiles(file -> file.isFile()
                && file.getName().startsWith("cycle-checkpoint-")
                && file.getName().endsWith(".tmp"));
        // listFiles returns null when the folder cannot be read; cleanup is then skipped.
        if (candidates == null) {
            return;
        }

        for (File candidate : candidates) {
            if (candidate.delete()) {
                logger.info(LOG_CHECKPOINT + "deleted orphan temp file: " + candidate.getName());
            } else {
                logger.warning(LOG_CHECKPOINT + "failed to delete orphan temp file: " + candidate.getName());
            }
        }
    }
}
