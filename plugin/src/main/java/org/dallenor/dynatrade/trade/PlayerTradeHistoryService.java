/*
 * Keeps an in-memory, per-player index of recent trades by tailing an append-only journal file
 * from a repeating async task. start schedules refreshIncrementally, which reads new bytes from
 * the last read position under refreshLock, splits them into lines in processChunk, parses them
 * with TradeJournalEntryCodec and adds each v2 entry to that player's newest-first deque.
 * latestForPlayer and playerHistoryVersion do not take refreshLock; they lock only the player's
 * deque. When the file grows past a threshold it is rewritten from the index, and players not
 * accessed within the TTL are dropped from the index at intervals. Construction first copies or
 * backfills the history file from the pending journal.
 */
package org.dallenor.dynatrade.trade;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;
import org.dallenor.dynatrade.market.TradeJournalEntry;
import org.dallenor.dynatrade.market.TradeHistoryWriter;
import org.dallenor.dynatrade.market.TradeJournalEntryCodec;
import org.dallenor.dynatrade.market.TransactionType;
import org.dallenor.dynatrade.platform.PlatformScheduler;

public final class PlayerTradeHistoryService {

    private static final String LOG_HISTORY = "[history] ";
    /**
     * Older entries are trimmed from the tail in indexFor, and compaction writes only what is
     * kept, so a compacted file holds at most this many lines per indexed player plus any
     * carried-over tail.
     */
    private static final int MAX_ENTRIES_PER_PLAYER = 50;
    /**
     * The first read after startup or a reset may take up to 4 MiB, and later refreshes up to 256
     * KiB, so a large backlog is consumed over several ticks.
     */
    private static final int MAX_READ_BYTES_PER_REFRESH = 256 * 1024;
    private static final int MAX_INITIAL_READ_BYTES = 4 * 1024 * 1024;
    private static final int MAX_PARTIAL_LINE_BYTES = 8 * 1024;
    /**
     * Compared with the file size seen at the start of a refresh, not with the size after the
     * read.
     */
    private static final long COMPACTION_THRESHOLD_BYTES = 2 * 1024 * 1024;

    public record PlayerTradeHistoryEntry(
        @NotNull String operationId,
        long occurredAtEpochMillis,
        long generation,
        @NotNull String playerId,
        @NotNull String playerName,
        @NotNull String itemKey,
        @NotNull TransactionType direction,
        int quantity,
        double quotedUnitPrice,
        double actualTotalValue,
        @NotNull String serverId,
        @NotNull String worldName
    ) {
    }

    private static final long EVICTION_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5);
    private static final int DEFAULT_INACTIVE_PLAYER_TTL_DAYS = 7;

    private final File historyFile;
    private final Logger logger;
    private final int inactivePlayerTtlDays;
    /**
     * Zero turns eviction off, because both eviction methods return early when this is not
     * positive.
     */
    private final long inactivePlayerTtlMs;
    private final LongSupplier currentTimeMillis;
    private final ConcurrentHashMap<UUID, PlayerHistoryState> byPlayer = new ConcurrentHashMap<>();
    /**
     * Eviction works from this map; an entry is written both when a player's history is read and
     * when a line for that player is indexed, so a player can appear here without any history in
     * byPlayer.
     */
    private final ConcurrentHashMap<UUID, Long> lastAccessMillis = new ConcurrentHashMap<>();

    /**
     * Entries are newest first by arrival order, not by timestamp; version rises by one for each
     * entry added and is not lowered by trimming. Both fields are guarded by the deque's monitor.
     */
    static final class PlayerHistoryState {
        final ArrayDeque<PlayerTradeHistoryEntry> entries = new ArrayDeque<>();
        long version = 0L;
    }

    /**
     * Guards lastReadPosition, lastKnownModified, lastEvictionMillis and pendingPartialLine; state
     * and activeTask are guarded by the instance monitor through the synchronized methods.
     */
    private final Object refreshLock = new Object();
    private State state = State.IDLE;
    private PlatformScheduler.TaskHandle activeTask;
    private long lastReadPosition = 0;
    private long lastKnownModified = 0;
    /**
     * Long.MIN_VALUE marks that no eviction has run yet, so the first refresh evicts straight
     * away.
     */
    private long lastEvictionMillis = Long.MIN_VALUE;
    /**
     * Decoded text after the last newline that has been read but not parsed; its bytes lie before
     * lastReadPosition.
     */
    private String pendingPartialLine = "";

    private enum State {
        IDLE,
        RUNNING,
        STOPPED
    }

    public PlayerTradeHistoryService(@NotNull JavaPlugin plugin) {
        this(
            new File(plugin.getDataFolder(), "player-trade-history.log"),
            plugin.getLogger(),
            plugin.getConfig().getInt(
                "history.inactive-player-ttl-days",
                DEFAULT_INACTIVE_PLAYER_TTL_DAYS
            ),
            System::currentTimeMillis
        );
    }

    PlayerTradeHistoryService(@NotNull File historyFile, @NotNull Logger logger) {
        this(
            historyFile,
            logger,
            DEFAULT_INACTIVE_PLAYER_TTL_DAYS,
            System::currentTimeMillis
        );
    }

    PlayerTradeHistoryService(
        @NotNull File historyFile,
        @NotNull Logger logger,
        int inactivePlayerTtlDays,
        @NotNull LongSupplier currentTimeMillis
    ) {
        this.historyFile = historyFile;
        this.logger = logger;
        // A negative configured TTL becomes 0, which turns eviction off.
        this.inactivePlayerTtlDays = Math.max(0, inactivePlayerTtlDays);
        this.inactivePlayerTtlMs = TimeUnit.DAYS.toMillis(this.inactivePlayerTtlDays);
        this.currentTimeMillis = currentTimeMillis;
        migrateIfNeeded();
    }

    /**
     * Two steps: with no history file, the whole journal is copied in; then, if both the recovery
     * marker and the journal exist, the journal bytes are appended to the history file.
     */
    private void migrateIfNeeded() {
        File journalFile = new File(historyFile.getParentFile(), "pending-signals.log");
        File recoveryMarker = new File(historyFile.getParentFile(), "player-trade-history.recovery");
        if (!historyFile.isFile() && journalFile.isFile()) {
            try {
                Files.copy(journalFile.toPath(), historyFile.toPath());
                logger.info(LOG_HISTORY + "migrated existing journal to persistent trade history file=" + historyFile.getName());
            } catch (IOException exception) {
                logger.warning(LOG_HISTORY + "failed to migrate journal to history reason=" + exception.getMessage());
            }
        }
        if (!recoveryMarker.isFile() || !journalFile.isFile()) {
            return;
        }
        try {
            byte[] journalBytes = Files.readAllBytes(journalFile.toPath());
            if (journalBytes.length > 0) {
                Files.write(historyFile.toPath(), journalBytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            // The marker is deleted only after the append succeeds, so a failed write leaves it in
            // place and the next construction tries the backfill again.
            Files.deleteIfExists(recoveryMarker.toPath());
            logger.info(LOG_HISTORY + "recovered trade history from pending journal file=" + journalFile.getName());
        } catch (IOException exception) {
            logger.warning(LOG_HISTORY + "failed recovery backfill from journal reason=" + exception.getMessage());
        }
    }

    /**
     * STOPPED is final. The existing task is cancelled before the interval is checked, and runtime
     * exceptions from a refresh are logged inside the task rather than thrown out of it.
     */
    public synchronized void start(@NotNull PlatformScheduler scheduler, long intervalTicks) {
        if (state == State.STOPPED) {
            throw new IllegalStateException("PlayerTradeHistoryService is STOPPED and cannot be restarted");
        }
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }
        // When this throws, the earlier task is already cancelled, so the service is left with no
        // running task while state is unchanged.
        if (intervalTicks <= 0L) {
            throw new IllegalArgumentException("intervalTicks must be > 0");
        }
        activeTask = scheduler.runAsyncRepeating(
            () -> {
                try {
                    refreshIncrementally();
                } catch (RuntimeException exception) {
                    logger.warning(LOG_HISTORY + "unexpected async refresh failure reason=" + exception.getMessage());
                }
            },
            intervalTicks,
            intervalTicks
        );
        state = State.RUNNING;
    }

    public synchronized void restart(@NotNull PlatformScheduler scheduler, long intervalTicks) {
        start(scheduler, intervalTicks);
    }

    public synchronized void stop() {
        if (activeTask != null) {
            activeTask.cancel();
            activeTask = null;
        }
        // Calling stop again is harmless, and any later start throws.
        if (state == State.RUNNING || state == State.IDLE) {
            state = State.STOPPED;
        }
    }

    /**
     * Records an access first, even when limit is not positive or the player has no history, which
     * keeps the player from eviction. Returns an immutable copy of up to limit newest entries;
     * with 50 kept and limit 10, the 10 most recent come back.
     */
    @NotNull
    public List<PlayerTradeHistoryEntry> latestForPlayer(@NotNull UUID playerId, int limit) {
        lastAccessMillis.put(playerId, currentTimeMillis.getAsLong());
        if (limit <= 0) {
            return List.of();
        }
        PlayerHistoryState state = byPlayer.get(playerId);
        if (state == null) {
            return List.of();
        }
        synchronized (state.entries) {
            if (state.entries.isEmpty()) {
                return List.of();
            }
            List<PlayerTradeHistoryEntry> snapshot = new ArrayList<>(Math.min(limit, state.entries.size()));
            int count = 0;
            for (PlayerTradeHistoryEntry entry : state.entries) {
                snapshot.add(entry);
                count++;
                if (count >= limit) {
                    break;
                }
            }
            return List.copyOf(snapshot);
        }
    }

    /**
     * Returns -1 when the player has no index state. A fresh state starts at 0 and reaches 1 with
     * its first entry, so after an eviction or reset the version starts counting again.
     */
    public long playerHistoryVersion(@NotNull UUID playerId) {
        PlayerHistoryState state = byPlayer.get(playerId);
        if (state == null) {
            return -1L;
        }
        synchronized (state.entries) {
            return state.version;
        }
    }

    void refreshIncrementallyForTests() {
        refreshIncrementally();
    }

    void evictInactivePlayersForTests() {
        evictInactivePlayers();
    }

    int indexedPlayerCountForTests() {
        return byPlayer.size();
    }

    int lastAccessCountForTests() {
        return lastAccessMillis.size();
    }

    void compactHistoryForTests() {
        synchronized (refreshLock) {
            compactHistory();
        }
    }

    @NotNull
    String pendingPartialLineForTests() {
        synchronized (refreshLock) {
            return pendingPartialLine;
        }
    }

    long lastReadPositionForTests() {
        synchronized (refreshLock) {
            return lastReadPosition;
        }
    }

    /**
     * Order within one pass: throttled eviction, detection of truncation or replacement, a bounded
     * read from lastReadPosition, trimming of a split UTF-8 sequence, line parsing, then
     * compaction if the file is large.
     */
    private void refreshIncrementally() {
        synchronized (refreshLock) {
            evictInactivePlayersIfDue();
            if (!historyFile.isFile()) {
                return;
            }
            long currentSize = historyFile.length();
            long currentModified = historyFile.lastModified();
            // A shorter file cannot be continued from the old offset, so the index is rebuilt from
            // byte 0.
            if (currentSize < lastReadPosition) {
                logger.warning(LOG_HISTORY + "history file truncated (was " + lastReadPosition + " bytes, now " + currentSize + "), resetting index");
                resetIndexState();
            } else if (currentSize == lastReadPosition && currentModified != lastKnownModified) {
                // Same size but rewritten: the file was replaced, so re-read it from the start
                resetIndexState();
            }
            // After a reset lastReadPosition is 0, so this returns only when the file is empty or
            // nothing new was appended.
            if (currentSize <= lastReadPosition) {
                lastKnownModified = currentModified;
                return;
            }
            int readBudget = lastReadPosition == 0L ? MAX_INITIAL_READ_BYTES : MAX_READ_BYTES_PER_REFRESH;
            // The cast cannot overflow because the minimum is never larger than the int budget.
            int maxToRead = (int) Math.min(readBudget, currentSize - lastReadPosition);
            byte[] buffer = new byte[maxToRead];
            int read;
            try (RandomAccessFile raf = new RandomAccessFile(historyFile, "r")) {
                raf.seek(lastReadPosition);
                // read may return fewer bytes than the buffer holds; only the returned count is
                // used below.
                read = raf.read(buffer);
            } catch (IOException exception) {
                logger.warning(LOG_HISTORY + "failed incremental read file=" + historyFile.getName() + " reason=" + exception.getMessage());
                return;
            }
            if (read <= 0) {
                lastKnownModified = currentModified;
                return;
            }
            // A UTF-8 sequence cut off at the end of the read is left for the next refresh, so the
            // decoded text ends on a whole character; processChunk holds back the text after the
            // last newline.
            int lead = read - 1;
            // Steps back over at most three continuation bytes (10xxxxxx) to the lead byte. With
            // read = 9 and a three-byte lead at index 7, bytes 7 and 8 are present but 7 + 3 = 10
            // > 9, so read becomes 7 and those two bytes are read again next time.
            while (lead > 0 && lead > read - 4 && (buffer[lead] & 0xC0) == 0x80) {
                lead--;
            }
            // An ASCII byte, or a stray continuation byte where the walk stopped, counts as length
            // 1, so nothing is held back.
            int sequenceLength = (buffer[lead] & 0xE0) == 0xC0 ? 2 : (buffer[lead] & 0xF0) == 0xE0 ? 3 : (buffer[lead] & 0xF8) == 0xF0 ? 4 : 1;
            if (lead + sequenceLength > read) {
                read = lead;
            }
            // The position moves only by the bytes decoded, so held-back bytes are read again on
            // the next refresh.
            lastReadPosition += read;
            lastKnownModified = currentModified;
            processChunk(new String(buffer, 0, read, StandardCharsets.UTF_8));
            if (currentSize > COMPACTION_THRESHOLD_BYTES) {
                compactHistory();
            }
        }
    }

    /**
     * With split limit -1, "a\nb" gives ["a","b"] and leaves "b" pending. "a\n" gives ["a",""],
     * and the empty last element is passed to parseLine as a blank line.
     */
    private void processChunk(@NotNull String chunk) {
        String combined = pendingPartialLine + chunk;
        String[] split = combined.split("\n", -1);

        boolean endsWithNewLine = combined.endsWith("\n");
        int completeCount = endsWithNewLine ? split.length : split.length - 1;

        for (int index = 0; index < completeCount; index++) {
            parseLine(stripTrailingCarriageReturn(split[index]));
        }

        if (endsWithNewLine) {
            pendingPartialLine = "";
        } else {
            pendingPartialLine = split[split.length - 1];
            int partialBytes = pendingPartialLine.getBytes(StandardCharsets.UTF_8).length;
            // Dropping the fragment means the rest of that line, when it arrives, is treated as a
            // line of its own.
            if (partialBytes > MAX_PARTIAL_LINE_BYTES) {
                String preview = pendingPartialLine.length() > 120
                    ? pendingPartialLine.substring(0, 120) + "..."
                    : pendingPartialLine;
                preview = preview.replace('\r', ' ').replace('\n', ' ');
                pendingPartialLine = "";
                logger.warning(LOG_HISTORY + "dropping oversized partial line fragment bytes=" + partialBytes + " preview='" + preview + "'");
            }
        }
    }

    /**
     * Callers hold refreshLock. The file is rebuilt from the index, not from its own lines: each
     * deque is reversed to oldest first and all entries are sorted by timestamp. List.sort is
     * stable, so equal timestamps keep per-player order. Trimmed entries and players no longer
     * indexed are not written.
     */
    private void compactHistory() {
        File parent = historyFile.getParentFile();
        // A path with no parent directory skips compaction, so the file keeps growing.
        if (parent == null) {
            return;
        }
        File tempFile;
        try {
            // The temp file is created in the same directory so the final move can replace the
            // history file atomically.
            tempFile = File.createTempFile("history-", ".tmp", parent);
        } catch (IOException exception) {
            logger.warning(LOG_HISTORY + "failed to create temp file for compaction reason=" + exception.getMessage());
            return;
        }
        try {
            List<PlayerTradeHistoryEntry> allEntries = new ArrayList<>();
            for (PlayerHistoryState state : byPlayer.values()) {
                synchronized (state.entries) {
                    ArrayList<PlayerTradeHistoryEntry> reversed = new ArrayList<>(state.entries);
                    Collections.reverse(reversed);
                    allEntries.addAll(reversed);
                }
            }
            allEntries.sort(Comparator.comparingLong(PlayerTradeHistoryEntry::occurredAtEpochMillis));

            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8))) {
                for (PlayerTradeHistoryEntry entry : allEntries) {
                    writer.write(toCompactLine(entry));
                    writer.newLine();
                }
                writer.flush();
            }

            // Appends wait while the tail is copied and the file replaced, so no line lands in the
            // old file after its tail was read.
            synchronized (TradeHistoryWriter.class) {
                // Carry over complete lines appended after the last read; keep any unfinished tail pending
                long currentSize = historyFile.length();
                // The pending fragment is not in the temp file, so it is placed in front of the
                // tail. With pending "abc" and tail "def\ngh", "abcdef\n" is written and indexed,
                // and "gh" stays pending.
                if (currentSize > lastReadPosition) {
                    int remaining = (int) (currentSize - lastReadPosition);
                    byte[] trailing = new byte[remaining];
                    try (RandomAccessFile raf = new RandomAccessFile(historyFile, "r")) {
                        raf.seek(lastReadPosition);
                        raf.readFully(trailing);
                    }
                    String combined = pendingPartialLine + new String(trailing, StandardCharsets.UTF_8);
                    int lastNewline = combined.lastIndexOf('\n');
                    if (lastNewline >= 0) {
                        String safeToWrite = combined.substring(0, lastNewline + 1);
                        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile, true), StandardCharsets.UTF_8))) {
                            writer.write(safeToWrite);
                            writer.flush();
                        }
                        // These lines now lie before the new read position, so they are indexed
                        // here because no later refresh will read them.
                        parseCompletedLines(safeToWrite);
                        pendingPartialLine = combined.substring(lastNewline + 1);
                    } else {
                        pendingPartialLine = combined;
                    }
                }

                // Measured before the move, this size becomes the new read position, the end of
                // the compacted content.
                long compactedSize = tempFile.length();
                // If the file system cannot move atomically, the IOException is caught below and
                // the temp file is removed.
                Files.move(tempFile.toPath(), historyFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                lastReadPosition = compactedSize;
                // The new file's timestamp is taken too, so the next refresh does not read it as
                // replaced and rebuild the index.
                lastKnownModified = historyFile.lastModified();
                // Reports the size before compaction.
                logger.info(LOG_HISTORY + "compacted history file (was " + (currentSize / 1024) + " KB)");
            }
        } catch (IOException exception) {
            logger.warning(LOG_HISTORY + "failed to compact history file reason=" + exception.getMessage());
            if (!tempFile.delete() && tempFile.exists()) {
                logger.warning(LOG_HISTORY + "failed to delete temp file after compaction failure");
            }
        }
    }

    /**
     * Fields are joined by ';' after a "v2" prefix. Prices use two decimals under Locale.ROOT, so
     * the separator is always a dot; 3.14159 is written as "3.14".
     */
    @NotNull
    private static String toCompactLine(@NotNull PlayerTradeHistoryEntry entry) {
        return "v2;"
            + entry.operationId() + ";"
            + entry.occurredAtEpochMillis() + ";"
            + entry.generation() + ";"
            + entry.playerId() + ";"
            + entry.playerName() + ";"
            + entry.itemKey() + ";"
            + entry.direction().name() + ";"
            + entry.quantity() + ";"
            + String.format(Locale.ROOT, "%.2f", entry.quotedUnitPrice()) + ";"
            + String.format(Locale.ROOT, "%.2f", entry.actualTotalValue()) + ";"
            + entry.serverId() + ";"
            + entry.worldName();
    }

    /**
     * split without a limit drops trailing empty strings, and empty lines are skipped, so blank
     * lines never reach the codec.
     */
    private void parseCompletedLines(@NotNull String completeChunk) {
        for (String line : completeChunk.split("\n")) {
            String normalized = stripTrailingCarriageReturn(line);
            if (normalized.isEmpty()) {
                continue;
            }
            parseLine(normalized);
        }
    }

    /**
     * Only V2Line results are indexed; other parsed kinds are logged at fine level. A runtime
     * exception from parsing or indexing skips only that line.
     */
    private void parseLine(@NotNull String line) {
        try {
            Optional<TradeJournalEntryCodec.JournalLine> parsed = TradeJournalEntryCodec.parseLine(line);
            if (parsed.isEmpty()) {
                if (!line.isBlank()) {
                    logger.warning(LOG_HISTORY + "invalid journal line ignored");
                }
                return;
            }
            if (parsed.get() instanceof TradeJournalEntryCodec.V2Line v2Line) {
                PlayerTradeHistoryEntry entry = toHistoryEntry(v2Line.entry());
                index(v2Line.entry().playerId(), entry);
                return;
            }
            logger.fine(LOG_HISTORY + "ignored legacy journal line (missing player identity)");
        } catch (RuntimeException exception) {
            logger.warning(LOG_HISTORY + "invalid journal line ignored reason=" + exception.getMessage());
        }
    }

    private void index(@NotNull String playerIdRaw, @NotNull PlayerTradeHistoryEntry entry) {
        // The id is lower-cased before parsing, so upper-case ids in the journal map to the same
        // UUID.
        UUID playerId = parseUuidOrNull(playerIdRaw);
        if (playerId == null) {
            logger.warning(LOG_HISTORY + "invalid player id in journal='" + playerIdRaw + "'");
            return;
        }
        indexFor(playerId, entry);
    }

    /**
     * Indexing counts as access, so re-reading the file keeps players from eviction. Duplicate
     * operationIds are found only among the entries still kept, at most 50.
     */
    private void indexFor(@NotNull UUID playerId, @NotNull PlayerTradeHistoryEntry entry) {
        lastAccessMillis.put(playerId, currentTimeMillis.getAsLong());
        PlayerHistoryState state = byPlayer.computeIfAbsent(playerId, ignored -> new PlayerHistoryState());
        synchronized (state.entries) {
            for (PlayerTradeHistoryEntry existing : state.entries) {
                if (existing.operationId().equals(entry.operationId())) {
                    return;
                }
            }
            state.entries.addFirst(entry);
            // The version rises before trimming, so it changes even when the deque was full.
            state.version++;
            while (state.entries.size() > MAX_ENTRIES_PER_PLAYER) {
                state.entries.removeLast();
            }
        }
    }

    /**
     * Runs at most once every five minutes; the first call runs straight away.
     */
    private void evictInactivePlayersIfDue() {
        if (inactivePlayerTtlMs <= 0L) {
            return;
        }
        long now = currentTimeMillis.getAsLong();
        if (lastEvictionMillis != Long.MIN_VALUE && (now - lastEvictionMillis) < EVICTION_INTERVAL_MILLIS) {
            return;
        }
        lastEvictionMillis = now;
        evictInactivePlayers();
    }

    private void evictInactivePlayers() {
        if (inactivePlayerTtlMs <= 0L) {
            return;
        }
        // With a seven-day TTL, a player last accessed eight days before now falls under the
        // cutoff and is removed from both maps.
        long cutoff = currentTimeMillis.getAsLong() - inactivePlayerTtlMs;
        int before = lastAccessMillis.size();
        // The player's byPlayer state is removed inside the same predicate, so the two maps lose
        // the player together.
        lastAccessMillis.entrySet().removeIf(entry -> {
            if (entry.getValue() < cutoff) {
                byPlayer.remove(entry.getKey());
                return true;
            }
            return false;
        });
        int evicted = before - lastAccessMillis.size();
        if (evicted > 0) {
            logger.fine(LOG_HISTORY + "evicted inactive players count=" + evicted
                + " ttlDays=" + inactivePlayerTtlDays);
        }
    }

    /**
     * lastKnownModified is not cleared here; refreshIncrementally sets it after reading.
     */
    private void resetIndexState() {
        byPlayer.clear();
        lastAccessMillis.clear();
        lastReadPosition = 0L;
        pendingPartialLine = "";
    }

    /**
     * Handles CRLF line endings, since lines are split only on '\n'.
     */
    private static String stripTrailingCarriageReturn(@NotNull String line) {
        if (!line.isEmpty() && line.charAt(line.length() - 1) == '\r') {
            return line.substring(0, line.length() - 1);
        }
        return line;
    }

    private static UUID parseUuidOrNull(@NotNull String raw) {
        try {
            return UUID.fromString(raw.toLowerCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    @NotNull
    private static PlayerTradeHistoryEntry toHistoryEntry(@NotNull TradeJournalEntry entry) {
        return new PlayerTradeHistoryEntry(
            entry.operationId(),
            entry.occurredAtEpochMillis(),
            entry.generation(),
            entry.playerId(),
            entry.playerName(),
            entry.itemKey(),
            entry.direction(),
            entry.quantity(),
            parseDecimal(entry.quotedUnitPrice()),
            parseDecimal(entry.actualTotalValue()),
            entry.serverId(),
            entry.worldName()
        );
    }

    /**
     * An unparseable price becomes 0.0 rather than rejecting the entry.
     */
    private static double parseDecimal(@NotNull String raw) {
        try {
            return Double.parseDouble(raw);
        } catch (NumberFormatException ignored) {
            return 0.0D;
        }
    }
}
