/*
 * Persists TradeRuntimeStateEntry rows as lines in one UTF-8 file opened for appending, and
 * rebuilds each operation's current state by replaying that file. Writes go through appendBatch,
 * which encodes each entry with TradeRuntimeStateCodec, flushes, then syncs the file descriptor.
 * Reads parse every line, and a later line replaces an earlier one for the same operation id.
 * promotePendingRuntimeApplyToUnknown joins the two: it replays the file and appends APPLY_UNKNOWN
 * rows for operations still at PENDING_RUNTIME_APPLY. Writing methods are synchronized on the
 * store; the load methods are not.
 */
package org.dallenor.dynatrade.market;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Append-only runtime-state audit store for trade apply/compensation transitions.
 *
 * <p><strong>Durability:</strong> {@link #append} writes one line and fsyncs before returning.
 * {@link #appendBatch} writes multiple lines with a single fsync.
 */
public final class TradeRuntimeStateStore {

    public static final String AUDIT_FILE_NAME = "trade-runtime-audit.log";
    private static final String LOG_RUNTIME_STATE = "[trade-runtime] ";

    private final File auditFile;
    private final Logger logger;

    public TradeRuntimeStateStore(@NotNull Plugin plugin) {
        this(new File(plugin.getDataFolder(), AUDIT_FILE_NAME), plugin.getLogger());
    }

    public TradeRuntimeStateStore(@NotNull File auditFile, @NotNull Logger logger) {
        this.auditFile = auditFile;
        this.logger = logger;
    }

    /**
     * Delegates to appendBatch with a one-element list. Java monitors are reentrant, so holding
     * the lock in both is fine.
     */
    public synchronized boolean append(@NotNull TradeRuntimeStateEntry entry) {
        return appendBatch(List.of(entry));
    }

    public synchronized boolean appendBatch(@NotNull List<TradeRuntimeStateEntry> entries) {
        // An empty list succeeds without touching the file or creating the directory.
        if (entries.isEmpty()) {
            return true;
        }
        File parent = auditFile.getParentFile();
        // The parent is only created when it does not exist yet. If mkdirs fails, false is
        // returned before any write.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger.warning(LOG_RUNTIME_STATE + "failed to create directory for runtime audit path=" + parent.getAbsolutePath());
            return false;
        }
        // Opens in append mode, so existing rows are never overwritten. Closing the writer at the
        // end of the try also closes the stream.
        try (FileOutputStream outputStream = new FileOutputStream(auditFile, true);
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
            for (TradeRuntimeStateEntry entry : entries) {
                writer.write(TradeRuntimeStateCodec.toLine(entry));
                writer.newLine();
            }
            // The flush must come before the sync, or lines still held in the BufferedWriter would
            // miss the fsync. If an IOException occurs mid-batch, earlier lines may already be in
            // the file even though false is returned.
            writer.flush();
            outputStream.getFD().sync();
            return true;
        } catch (IOException exception) {
            logger.warning(LOG_RUNTIME_STATE + "failed to append runtime audit batch file=" + auditFile.getName()
                    + " reason=" + exception.getMessage());
            return false;
        }
    }

    @NotNull
    public Map<String, TradeRuntimeStateEntry> loadLatestByOperation() {
        Map<String, TradeRuntimeStateEntry> latest = new LinkedHashMap<>();
        if (!auditFile.isFile()) {
            return latest;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(auditFile, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Optional<TradeRuntimeStateEntry> parsed = TradeRuntimeStateCodec.parseLine(line);
                if (parsed.isEmpty()) {
                    // Blank or whitespace-only lines are skipped without a warning. Any other
                    // unparsable line is logged and skipped.
                    if (!line.trim().isEmpty()) {
                        logger.warning(LOG_RUNTIME_STATE + "skipping malformed runtime audit line: " + line);
                    }
                    continue;
                }
                parsed.ifPresent(entry -> latest.put(entry.operationId(), entry));
            }
        } catch (IOException exception) {
            logger.warning(LOG_RUNTIME_STATE + "failed to read runtime audit file=" + auditFile.getName()
                    + " reason=" + exception.getMessage());
        }
        return latest;
    }

    @NotNull
    public Optional<TradeRuntimeStateEntry> loadLatest(@NotNull String operationId) {
        return Optional.ofNullable(loadLatestByOperation().get(operationId));
    }

    @NotNull
    public List<TradeRuntimeStateEntry> loadByState(@NotNull TradeRuntimeState state) {
        return loadLatestByOperation().values().stream()
                .filter(entry -> entry.state() == state)
                .toList();
    }

    /**
     * Appends an {@link TradeRuntimeState#APPLY_UNKNOWN} entry for every operation whose latest state
     * is still {@link TradeRuntimeState#PENDING_RUNTIME_APPLY}, keeping item key and quantity when present.
     *
     * @return the number of entries appended
     */
    public synchronized int promotePendingRuntimeApplyToUnknown(@NotNull LongSupplier nowSupplier) {
        // The map is a snapshot read before any append, so rows written in this loop are not
        // revisited. Each promotion is its own fsynced append, and a failed append is not counted.
        Map<String, TradeRuntimeStateEntry> latest = loadLatestByOperation();
        int promoted = 0;
        for (TradeRuntimeStateEntry entry : latest.values()) {
            if (entry.state() != TradeRuntimeState.PENDING_RUNTIME_APPLY) {
                continue;
            }
            // The timestamp is clamped to 0 because the entry constructor rejects negative times.
            // Rows with an item key keep it and their quantity in the new APPLY_UNKNOWN row.
            TradeRuntimeStateEntry unknown = entry.pendingRetryItemKey() == null
                    ? TradeRuntimeStateEntry.applyUnknown(
                    entry.operationId(),
                    Math.max(0L, nowSupplier.getAsLong()),
                    "restart-without-applied-evidence"
            )
                    : TradeRuntimeStateEntry.applyUnknown(
                    entry.operationId(),
                    Math.max(0L, nowSupplier.getAsLong()),
                    "restart-without-applied-evidence",
                    entry.pendingRetryItemKey(),
                    entry.pendingRetryQuantity()
            );
            if (append(unknown)) {
                promoted++;
            }
        }
        return promoted;
    }

    /**
     * Returns true when the file is already absent or was deleted, and false only when a delete
     * attempt fails.
     */
    public synchronized boolean clearAll() {
        return !auditFile.exists() || auditFile.delete();
    }

    @NotNull
    File auditFile() {
        return auditFile;
    }
}
