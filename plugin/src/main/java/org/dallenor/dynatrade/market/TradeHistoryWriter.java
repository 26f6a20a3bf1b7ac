/*
 * Appends trade history lines to one UTF-8 file, opening it in append mode for each call and
 * closing it when done. Single lines are written as given, and journal entries are converted with
 * TradeJournalEntryCodec. Every method creates the parent directory when it is missing and reports
 * failure as false with a warning instead of throwing. All writes hold the class-level lock.
 */
package org.dallenor.dynatrade.market;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public final class TradeHistoryWriter {

    public static final String HISTORY_FILE_NAME = "player-trade-history.log";
    public static final String RECOVERY_MARKER_FILE_NAME = "player-trade-history.recovery";
    private static final String LOG_HISTORY = "[history-writer] ";

    private final File historyFile;
    private final Logger logger;

    TradeHistoryWriter(@NotNull File historyFile, @NotNull Logger logger) {
        this.historyFile = historyFile;
        this.logger = logger;
    }

    /**
     * The raw line is written unchanged, followed by the platform line separator.
     */
    boolean append(@NotNull String line) {
        return appendLine(line);
    }

    boolean append(@NotNull TradeJournalEntry entry) {
        return appendLine(TradeJournalEntryCodec.toLine(entry));
    }

    boolean appendBatch(@NotNull List<TradeJournalEntry> entries) {
        // An empty batch returns true without touching the directory or the file.
        if (entries.isEmpty()) {
            return true;
        }
        File parent = historyFile.getParentFile();
        // The directory is created outside the lock, before the file is opened.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger.warning(LOG_HISTORY + "failed to create directory for history file path=" + parent.getAbsolutePath());
            return false;
        }
        // Every append holds the class lock, which the history compaction takes while it copies
        // the tail and replaces the file, so no line is written to a file being replaced.
        synchronized (TradeHistoryWriter.class) {
            // The file is opened once per batch and flushed once, so a batch costs one open and
            // close instead of one per entry.
            try (FileOutputStream outputStream = new FileOutputStream(historyFile, true);
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
                // If an IOException occurs partway through, earlier entries may already be in the
                // file, so retrying the whole batch can write them twice.
                for (TradeJournalEntry entry : entries) {
                    writer.write(TradeJournalEntryCodec.toLine(entry));
                    writer.newLine();
                }
                writer.flush();
                return true;
            } catch (IOException exception) {
                logger.warning(LOG_HISTORY + "failed to append history batch file=" + historyFile.getName()
                        + " reason=" + exception.getMessage());
                return false;
            }
        }
    }

    private boolean appendLine(@NotNull String line) {
        File parent = historyFile.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            logger.warning(LOG_HISTORY + "failed to create directory for history file path=" + parent.getAbsolutePath());
            return false;
        }

        // The same lock as the batch path keeps a single-line append from interleaving with a
        // batch or a file replacement.
        synchronized (TradeHistoryWriter.class) {
            try (FileOutputStream outputStream = new FileOutputStream(historyFile, true);
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
                writer.write(line);
                // newLine writes the platform's line separator, so line endings follow the host
                // system.
                writer.newLine();
                writer.flush();
                return true;
            } catch (IOException exception) {
                logger.warning(LOG_HISTORY + "failed to append history file=" + historyFile.getName()
                        + " reason=" + exception.getMessage());
                return false;
            }
        }
    }
}
