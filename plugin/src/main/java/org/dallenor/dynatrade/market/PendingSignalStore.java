/*
 * Keeps pending per-item buy/sell signals on disk in three forms. A YAML snapshot is replaced
 * whole through a synced temp file and a move. An append-only journal gets one synced line per
 * update or batch. An audit log is written but never read back. On startup, restorePayloadInto
 * checks the snapshot's version and generation and moves bad files aside. restoreJournalInto
 * replays journal entries above a generation threshold, summing them per item. Both hand their map
 * to TransactionBuffer.restorePendingSignals. Generations link the pieces: a snapshot at or below
 * the caller's persisted generation is discarded, and pruneJournalUpToGeneration drops entries
 * that a snapshot already absorbed. The journal appends, containsEntry, prune and clearAll are
 * synchronized on the instance; save, clear and the restore methods are not.
 */
package org.dallenor.dynatrade.market;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

/**
 * Persists accumulated {@link MarketSignal} values so that trade intent is not lost across plugin
 * restarts or reloads. Without persistence, any buy or sell pressure captured but not yet applied
 * to a rebalance would be dropped on shutdown, causing the engine to restart with a stale or
 * empty transaction buffer.
 *
 * <h3>YAML structure</h3>
 *
 * <pre>
 * version: 1
 * generation: 12
 * signals:
 *   DIAMOND:
 *     buyVolume: 96
 *     sellVolume: 0
 *   OAK_PLANKS:
 *     buyVolume: 0
 *     sellVolume: 250
 * </pre>
 *
 * Negative volumes are rejected on read to guard against a corrupted or hand-edited file.
 * Items not accepted by the known-item predicate are skipped with a warning.
 *
 * <h3>Save strategy</h3>
 *
 * Saves are atomic: the payload is first written to a {@code .tmp} file, then {@code fsync}'d, and
 * finally moved into place via {@code ATOMIC_MOVE}. This prevents partial writes from being
 * mistaken for a valid payload if the server crashes mid-write.
 *
 * <h3>Journal strategy</h3>
 *
 * Crash recovery uses a separate journal file ({@value #JOURNAL_FILE_NAME}) plus a local runtime
 * audit trail ({@value #AUDIT_FILE_NAME}). Appends happen through {@link
 * #appendJournal(String, long, long)} and {@link #appendAuditEvent(String, String, long, long,
 * long, String)}, which avoid rewriting the snapshot payload. Batch appends flush and sync once
 * per batch. Successively written journal entries are merged on restore and then applied into the
 * transaction buffer.
 */
public final class PendingSignalStore {

  /**
   * The snapshot name; its temp files use the prefix pending-signals- in the same directory, and
   * the constructor deletes any that are left over.
   */
  public static final String STATE_FILE_NAME = "pending-signals.yml";
  /**
   * Journal name; the audit log, trade history and recovery marker are all placed in this file's
   * directory, not the snapshot's.
   */
  public static final String JOURNAL_FILE_NAME = "pending-signals.log";
  public static final String AUDIT_FILE_NAME = "pending-signals-audit.log";
  private static final String LOG_PENDING = "[pending] ";
  /**
   * Written by every save and neutralizing clear; restore quarantines a payload with any other
   * version, while a payload with no version key defaults to this value and is accepted.
   */
  private static final int CURRENT_VERSION = 1;

  /** Binds to the default state file in the plugin's data folder. */
  public PendingSignalStore(@NotNull Plugin plugin) {
    // Snapshot and journal both sit in the plugin data folder, so all derived files end up there
    // too.
    this(
        new File(plugin.getDataFolder(), STATE_FILE_NAME),
        new File(plugin.getDataFolder(), JOURNAL_FILE_NAME),
        plugin.getLogger());
  }

  /** Binds to a custom state file; the journal is placed beside it. */
  public PendingSignalStore(@NotNull File stateFile, @NotNull Logger logger) {
    // If stateFile has no parent, getParentFile returns null and the journal name resolves like a
    // plain relative path.
    this(stateFile, new File(stateFile.getParentFile(), JOURNAL_FILE_NAME), logger);
  }

  /**
   * Every derived file (audit, history, recovery marker) is resolved against the journal's parent,
   * so moving the journal moves them too.
   */
  PendingSignalStore(
      @NotNull File stateFile, @NotNull File journalFile, @NotNull Logger logger) {
    this.stateFile = stateFile;
    this.journalFile = journalFile;
    this.auditFile = new File(journalFile.getParentFile(), AUDIT_FILE_NAME);
    this.logger = logger;
    this.historyWriter =
        new TradeHistoryWriter(
            new File(journalFile.getParentFile(), TradeHistoryWriter.HISTORY_FILE_NAME), logger);
    this.historyRecoveryMarkerFile =
        new File(
            journalFile.getParentFile(), TradeHistoryWriter.RECOVERY_MARKER_FILE_NAME);
    // Runs before any save or prune from this instance can create its own temp files, so only
    // leftovers from an earlier run are removed.
    cleanupOrphanTempFiles();
  }

  /**
   * Appends a single journal record for one item update without rewriting the full payload file.
   * Useful as a fast crash-recovery fallback between periodic full saves.
   *
   * @return {@code true} when the append was written successfully, {@code false} otherwise.
   */
  public synchronized boolean appendJournal(
      @NotNull String itemKey, long buyVolume, long sellVolume) {
    // The legacy form records generation 0, which any restore threshold of 0 or more filters out.
    return appendJournal(itemKey, buyVolume, sellVolume, 0L);
  }

  /**
   * Appends a single journal record with full V2 fields and mirrors it to the trade history log.
   */
  public synchronized boolean appendJournal(@NotNull TradeJournalEntry entry) {
    // The same encoded line goes to the journal and to the history log, so the history can later
    // be rebuilt from the journal.
    String line = TradeJournalEntryCodec.toLine(entry);
    // The journal is the source of truth: if it fails, the history writer is never called and
    // false is returned.
    if (!appendJournalLine(line)) {
      return false;
    }
    // A history failure does not change the result because the journal already holds the entry;
    // the marker tells the next startup to recover history from the journal.
    if (!historyWriter.append(line)) {
      markHistoryRecoveryRequired("history append failed after journal commit");
    }
    return true;
  }

  /**
   * Appends a batch of journal entries and performs a single {@code flush + fd.sync()} for the
   * whole batch.
   */
  @NotNull
  public synchronized BatchAppendResult appendJournalBatch(
      @NotNull List<TradeJournalEntry> entries) {
    // An empty batch touches no file and reports zero timings as a success.
    if (entries.isEmpty()) {
      return BatchAppendResult.success(0L, 0L);
    }

    File parent = journalFile.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      String message =
          "failed to create directory for pending signal journal path=" + parent.getAbsolutePath();
      logger.warning(LOG_PENDING + message);
      return BatchAppendResult.failure(message);
    }

    // Append mode with one stream for the whole batch, so all entries share one open, one flush
    // and one sync.
    try (FileOutputStream outputStream = new FileOutputStream(journalFile, true);
        BufferedWriter writer =
            new BufferedWriter(
                new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
      // Timing starts after the file is opened, so appendNanos covers encoding, buffered writes
      // and the flush only.
      long appendStart = System.nanoTime();
      for (TradeJournalEntry entry : entries) {
        writer.write(TradeJournalEntryCodec.toLine(entry));
        writer.newLine();
      }
      writer.flush();
      long appendNanos = System.nanoTime() - appendStart;

      long fsyncStart = System.nanoTime();
      // Forces the appended bytes to the device before the batch is reported as committed;
      // fsyncNanos measures only this call.
      outputStream.getFD().sync();
      long fsyncNanos = System.nanoTime() - fsyncStart;
      // History is written only after the journal sync succeeded, so a history line never exists
      // without its journal line.
      if (!historyWriter.appendBatch(entries)) {
        markHistoryRecoveryRequired(
            "pending signal journal committed but history append failed");
      }
      return BatchAppendResult.success(appendNanos, fsyncNanos);
    } catch (IOException exception) {
      String message =
          "failed to append pending signal journal batch file="
              + journalFile.getName()
              + " reason="
              + exception.getMessage();
      logger.warning(LOG_PENDING + message);
      return BatchAppendResult.failure(message);
    }
  }

  /**
   * Scans the whole journal linearly. Only V2 lines carry an operationId, so legacy lines never
   * match. The argument is trimmed, so " op-1 " matches a stored "op-1". A blank id or a missing
   * journal returns false without reading. A read error is logged and also yields false, so
   * callers cannot tell a failure from an absent entry.
   */
  public synchronized boolean containsEntry(@NotNull String operationId) {
    String targetOperationId = operationId.trim();
    if (targetOperationId.isEmpty() || !journalFile.isFile()) {
      return false;
    }
    try (BufferedReader reader = new BufferedReader(new FileReader(journalFile, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        Optional<TradeJournalEntryCodec.JournalLine> parsed = TradeJournalEntryCodec.parseLine(line);
        if (parsed.isPresent()
            && parsed.get() instanceof TradeJournalEntryCodec.V2Line v2
            && targetOperationId.equals(v2.entry().operationId())) {
          return true;
        }
      }
    } catch (IOException exception) {
      logger.warning(LOG_PENDING + "failed to scan pending signal journal for operationId="
          + targetOperationId
          + " reason="
          + exception.getMessage());
    }
    return false;
  }

  public synchronized boolean appendJournal(
      @NotNull String itemKey, long buyVolume, long sellVolume, long generation) {
    // Keys are stored upper-cased, e.g. " diamond " becomes "DIAMOND", which matches the
    // upper-cased keys the snapshot restore uses.
    String normalizedItemKey = itemKey.trim().toUpperCase(Locale.ROOT);
    if (normalizedItemKey.isEmpty()) {
      logger.warning(LOG_PENDING + "journal append rejected due to blank item key.");
      return false;
    }
    if (buyVolume < 0 || sellVolume < 0) {
      logger.warning(
          LOG_PENDING
              + "journal append rejected for item '"
              + normalizedItemKey
              + "' due to negative volume.");
      return false;
    }
    // Each record must carry exactly one side: buy 5/sell 0 passes, while 0/0 and 5/5 are both
    // rejected.
    if ((buyVolume == 0 && sellVolume == 0) || (buyVolume > 0 && sellVolume > 0)) {
      logger.warning(
          LOG_PENDING
              + "journal append rejected for item '"
              + normalizedItemKey
              + "' due to invalid side volumes.");
      return false;
    }
    if (generation < 0) {
      logger.warning(
          LOG_PENDING
              + "journal append rejected for item '"
              + normalizedItemKey
              + "' due to negative generation.");
      return false;
    }

    // Legacy record layout: millis;generation;ITEM;buy;sell. Unlike the entry overload, it is not
    // mirrored to the history log.
    return appendJournalLine(
        System.currentTimeMillis()
            + ";"
            + generation
            + ";"
            + normalizedItemKey
            + ";"
            + buyVolume
            + ";"
            + sellVolume);
  }

  /**
   * Opens, writes, flushes and syncs per call, so each accepted line is on disk before true is
   * returned.
   */
  private boolean appendJournalLine(@NotNull String line) {
    File parent = journalFile.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      logger.warning(
          LOG_PENDING
              + "failed to create directory for pending signal journal path="
              + parent.getAbsolutePath());
      return false;
    }

    try (FileOutputStream outputStream = new FileOutputStream(journalFile, true);
        BufferedWriter writer =
            new BufferedWriter(
                new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
      writer.write(line);
      writer.newLine();
      writer.flush();
      outputStream.getFD().sync();
      return true;
    } catch (IOException exception) {
      logger.warning(
          LOG_PENDING
              + "failed to append pending signal journal file="
              + journalFile.getName()
              + " reason="
              + exception.getMessage());
      return false;
    }
  }

  /**
   * Appends one local audit entry for runtime trade or gate events.
   *
   * <p>The audit file is never read back by this store and is not used for crash-recovery restore.
   */
  public synchronized boolean appendAuditEvent(
      @NotNull String event,
      @NotNull String itemKey,
      long buyVolume,
      long sellVolume,
      long generation,
      @NotNull String reason) {
    // Event and item are upper-cased; the reason keeps its case. All three are sanitized so that a
    // field cannot add separators or line breaks.
    String normalizedEvent = sanitizeAuditField(event.trim().toUpperCase(Locale.ROOT));
    String normalizedItemKey = sanitizeAuditField(itemKey.trim().toUpperCase(Locale.ROOT));
    String normalizedReason = sanitizeAuditField(reason);
    // Checked after trimming and sanitizing, so an event or item made only of whitespace is
    // rejected.
    if (normalizedEvent.isEmpty() || normalizedItemKey.isEmpty()) {
      logger.warning(LOG_PENDING + "audit append rejected due to blank event or item key.");
      return false;
    }

    File parent = auditFile.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      logger.warning(
          LOG_PENDING
              + "failed to create directory for pending signal audit path="
              + parent.getAbsolutePath());
      return false;
    }

    try (FileOutputStream outputStream = new FileOutputStream(auditFile, true);
        BufferedWriter writer =
            new BufferedWriter(
                new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
      // Audit record: millis;generation;EVENT;ITEM;buy;sell;reason. Negative numbers are clamped
      // to 0 here rather than rejected as in the journal.
      writer.write(
          System.currentTimeMillis()
              + ";"
              + Math.max(0L, generation)
              + ";"
              + normalizedEvent
              + ";"
              + normalizedItemKey
              + ";"
              + Math.max(0L, buyVolume)
              + ";"
              + Math.max(0L, sellVolume)
              + ";"
              + normalizedReason);
      writer.newLine();
      writer.flush();
      // Synced per event, like the single journal append.
      outputStream.getFD().sync();
      return true;
    } catch (IOException exception) {
      logger.warning(
          LOG_PENDING
              + "failed to append pending signal audit file="
              + auditFile.getName()
              + " reason="
              + exception.getMessage());
      return false;
    }
  }

  /**
   * Overwrites the state file with the provided pending signal map.
   *
   * <p>Blank signals are omitted. Keys are written in the order the map iterates, so callers
   * requiring deterministic output (e.g.&nbsp;diff-friendly files) should pass a sorted map.
   */
  @NotNull
  public PersistenceResult save(@NotNull Map<String, MarketSignal> signalsByItem) {
    // Generation 0 marks a payload that the stale-generation check in restorePayloadInto never
    // discards.
    return save(signalsByItem, 0L);
  }

  @NotNull
  public PersistenceResult save(
      @NotNull Map<String, MarketSignal> signalsByItem, long generation) {
    // The whole YAML tree is built in memory before any file is touched, so a failure here leaves
    // the old snapshot intact.
    YamlConfiguration config = new YamlConfiguration();
    config.set("version", CURRENT_VERSION);
    config.set("generation", Math.max(0L, generation));
    // The section is always created because restore quarantines a payload without 'signals'; an
    // empty section restores zero signals instead.
    config.createSection("signals");
    signalsByItem.forEach(
        (itemKey, signal) -> {
          // Null and empty signals are skipped. An all-empty map still writes version, generation
          // and an empty signals section, which restores zero signals.
          if (signal == null || signal.isEmpty()) {
            return;
          }

          // Keys are written as given; restore upper-cases them, so "diamond" and "DIAMOND" both
          // load as DIAMOND.
          config.set("signals." + itemKey + ".buyVolume", signal.buyVolume());
          config.set("signals." + itemKey + ".sellVolume", signal.sellVolume());
        });

    File parent = stateFile.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      logger.warning(
          LOG_PENDING
              + "failed to create directory for pending signal persistence path="
              + parent.getAbsolutePath());
      return new PersistenceResult(false, "failed to create directory for pending signal persistence", null);
    }

    try {
      // The temp file lives in the target directory so that the later move stays on one file
      // store, which an atomic move needs.
      File tempFile = File.createTempFile("pending-signals-", ".tmp", parent);
      config.save(tempFile);
      // Syncs the content before the rename, so the name never points at a file whose data is
      // still unwritten.
      fsyncFile(tempFile);
      moveAtomically(tempFile, stateFile);
      // Syncs the directory entry so that the rename itself survives a crash, where the platform
      // allows it.
      syncDirectoryBestEffort(parent);
      return new PersistenceResult(true, "pending signals saved", null);
    } catch (IOException exception) {
      logger.warning(
          LOG_PENDING
              + "failed to save pending signals file="
              + stateFile.getName()
              + " reason="
              + exception.getMessage());
      return new PersistenceResult(false, "failed to save pending signals", exception);
    }
  }

  /**
   * Loads signals from disk and replaces the engine's pending signal buffer with the result.
   *
   * <p>This replaces the <em>entire</em> {@link
   * TransactionBuffer} pending signal state. Call this during startup or reload, after any existing
   * in-memory state has already been cleared.
   *
   * @param buffer transaction buffer that should receive the restored pending signals.
   * @param knownItem predicate that confirms an item key still exists in the current catalog.
   * @return number of restored signals; returns {@code 0} when the state file does not exist or all
   *     entries were rejected.
   */
  public int restoreInto(
      @NotNull TransactionBuffer buffer, @NotNull Predicate<String> knownItem) {
    // Passing -1 disables the stale-generation check, so any valid payload is restored.
    return restoreInto(buffer, knownItem, -1L);
  }

  public int restoreInto(
      @NotNull TransactionBuffer buffer,
      @NotNull Predicate<String> knownItem,
      long persistedGeneration) {
    // Drops the payload generation and returns only the count.
    return restorePayloadInto(buffer, knownItem, persistedGeneration).restoredCount();
  }

  @NotNull
  public RestorePayloadResult restorePayloadInto(
      @NotNull TransactionBuffer buffer,
      @NotNull Predicate<String> knownItem,
      long persistedGeneration) {
    // A generation of -1 in the result means no usable payload was read.
    if (!stateFile.isFile()) {
      return new RestorePayloadResult(0, -1L);
    }

    // A file without a generation key, such as an empty one, is quarantined by the check below
    // instead of being restored as empty.
    YamlConfiguration config = YamlConfiguration.loadConfiguration(stateFile);
    int version = config.getInt("version", CURRENT_VERSION);
    if (version != CURRENT_VERSION) {
      logger.severe(
          LOG_PENDING
              + "unsupported pending signal payload version="
              + version
              + "; quarantining payload.");
      quarantineCorruptedPayload("unsupported-version");
      return new RestorePayloadResult(0, -1L);
    }
    if (!config.contains("generation")) {
      logger.severe(
          LOG_PENDING
              + "pending signal payload is missing required key 'generation'; quarantining payload.");
      quarantineCorruptedPayload("missing-generation");
      return new RestorePayloadResult(0, -1L);
    }
    long payloadGeneration = config.getLong("generation", 0L);
    if (payloadGeneration < 0L) {
      logger.severe(
          LOG_PENDING
              + "invalid pending signal payload generation="
              + payloadGeneration
              + "; quarantining payload.");
      quarantineCorruptedPayload("invalid-generation");
      return new RestorePayloadResult(0, -1L);
    }
    // A payload is stale only when it has a positive generation, the caller knows a persisted
    // generation, and the payload is not newer. For example, payload 12 with persisted 12 is
    // stale, while payload 13 is restored. Payloads written with generation 0 are never treated as
    // stale.
    if (payloadGeneration > 0L
        && persistedGeneration >= 0L
        && payloadGeneration <= persistedGeneration) {
      logger.info(
          LOG_PENDING
              + "skipping stale pending signal payload generation="
              + payloadGeneration
              + " persistedGeneration="
              + persistedGeneration
              + ".");
      // Removes the stale file, or neutralizes it with the higher generation so that it is still
      // judged stale next time.
      clear(Math.max(payloadGeneration, persistedGeneration));
      return new RestorePayloadResult(0, payloadGeneration);
    }
    // Null both when the key is missing and when it is not a section.
    ConfigurationSection signals = config.getConfigurationSection("signals");
    if (signals == null) {
      logger.severe(LOG_PENDING + "pending signal payload is missing 'signals'; quarantining payload.");
      quarantineCorruptedPayload("missing-signals");
      return new RestorePayloadResult(0, -1L);
    }

    Map<String, MarketSignal> restoredSignals = new LinkedHashMap<>();
    // Only the top-level item names; nested volume keys are read by path below.
    for (String rawKey : signals.getKeys(false)) {
      String itemKey = rawKey.toUpperCase(Locale.ROOT);
      // A missing volume counts as 0, so an item with only buyVolume still restores.
      long buyVolume = signals.getLong(rawKey + ".buyVolume", 0L);
      long sellVolume = signals.getLong(rawKey + ".sellVolume", 0L);
      // A negative volume drops just that item; the other items are still restored.
      if (buyVolume < 0 || sellVolume < 0) {
        logger.warning(
            LOG_PENDING
                + "ignoring invalid pending signal for item '"
                + rawKey
                + "' due to negative volume.");
        continue;
      }

      MarketSignal signal = new MarketSignal(buyVolume, sellVolume);
      // Items with both volumes at 0 carry no pressure and are not restored.
      if (signal.isEmpty()) {
        continue;
      }
      // The catalog check sees the upper-cased key. Rejected items are logged and dropped.
      if (!knownItem.test(itemKey)) {
        logger.warning(LOG_PENDING + "ignoring pending signal for unknown item '" + rawKey + "'.");
        continue;
      }

      // If two raw keys differ only by case, they collide here and the later one wins.
      restoredSignals.put(itemKey, signal);
    }

    // Called even with an empty map, so a payload whose items were all rejected still reaches the
    // buffer.
    buffer.restorePendingSignals(restoredSignals);
    // The count is the number of distinct restored items, not the number of YAML entries.
    return new RestorePayloadResult(restoredSignals.size(), payloadGeneration);
  }

  public int restoreJournalInto(
      @NotNull TransactionBuffer buffer, @NotNull Predicate<String> knownItem) {
    // A threshold of -1 keeps every entry whose generation is 0 or more, legacy generation-0
    // records included.
    return restoreJournalInto(buffer, knownItem, -1L);
  }

  /**
   * Replays the journal into per-item totals. Entries at or below the threshold are skipped.
   * Entries for items the catalog rejects are logged and dropped. For example, with threshold 12,
   * DIAMOND buy 5 at generation 13 and DIAMOND sell 3 at generation 14 merge into DIAMOND(5, 3),
   * and an entry at generation 12 is ignored. The journal is not changed by the replay.
   */
  public int restoreJournalInto(
      @NotNull TransactionBuffer buffer,
      @NotNull Predicate<String> knownItem,
      long minimumGenerationExclusive) {
    if (!journalFile.isFile()) {
      return 0;
    }

    Map<String, MarketSignal> restoredSignals = new LinkedHashMap<>();
    try (BufferedReader reader = new BufferedReader(new FileReader(journalFile, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        Optional<JournalEntry> parsed = parseJournalLine(line);
        if (parsed.isEmpty()) {
          // Non-empty lines that fail to parse very likely indicate a partial write caused by a
          // crash or forced shutdown mid-append.  We log a warning but continue so that all
          // previously valid entries are still restored.
          if (!line.trim().isEmpty()) {
            logger.warning(
                LOG_PENDING
                    + "skipping malformed journal line (possible partial write): "
                    + line);
          }
          continue;
        }
        parsed.ifPresent(entry -> {
          // The threshold is exclusive: it is meant to be the generation already covered by the
          // snapshot.
          if (entry.generation() <= minimumGenerationExclusive) {
            return;
          }
          if (!knownItem.test(entry.itemKey())) {
            logger.warning(
                LOG_PENDING + "ignoring journal signal for unknown item '" + entry.itemKey() + "'.");
            return;
          }
          // Sums both sides of successive entries for the same key; the key is used as the parsed
          // entry gives it, with no case change.
          restoredSignals.merge(
              entry.itemKey(),
              new MarketSignal(entry.buyVolume(), entry.sellVolume()),
              (left, right) ->
                  new MarketSignal(
                      left.buyVolume() + right.buyVolume(), left.sellVolume() + right.sellVolume()));
        });
      }
    } catch (IOException exception) {
      logger.severe(
          LOG_PENDING
              + "failed to read pending signal journal file="
              + journalFile.getName()
              + " reason="
              + exception.getMessage());
      // On a read failure the journal is moved aside and the buffer is not called at all.
      quarantineCorruptedJournal("read-failed");
      return 0;
    }

    // Uses the same buffer method as the snapshot restore, with only the journal-derived totals.
    buffer.restorePendingSignals(restoredSignals);
    return restoredSignals.size();
  }

  /**
   * Removes journal entries that a snapshot at inclusiveGeneration already covers. With
   * inclusiveGeneration 12 and entries at 11, 12 and 13, only the generation-13 line is kept. A
   * negative generation or a missing journal is a no-op that reports success. Being synchronized,
   * it cannot interleave with appends made through this instance.
   */
  public synchronized boolean pruneJournalUpToGeneration(long inclusiveGeneration) {
    if (inclusiveGeneration < 0L || !journalFile.isFile()) {
      return true;
    }

    List<String> retainedLines = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new FileReader(journalFile, StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        Optional<JournalEntry> entry = parseJournalLine(line);
        if (entry.isEmpty()) {
          // Malformed lines are never kept, so a prune also discards a truncated last line from an
          // interrupted append.
          if (!line.trim().isEmpty()) {
            logger.warning(
                LOG_PENDING
                    + "skipping malformed journal line during prune (possible partial write): "
                    + line);
            continue;
          }
          continue;
        }
        // Kept lines are copied verbatim, so V2 and legacy formats survive the rewrite unchanged.
        if (entry.get().generation() <= inclusiveGeneration) {
          continue;
        }
        retainedLines.add(line);
      }
    } catch (IOException exception) {
      logger.warning(
          LOG_PENDING
              + "failed to prune pending signal journal file="
              + journalFile.getName()
              + " reason="
              + exception.getMessage());
      // On a read failure the journal is left exactly as it was.
      return false;
    }

    if (retainedLines.isEmpty()) {
      // A delete that fails because the file is already gone still counts as success.
      if (!journalFile.delete() && journalFile.exists()) {
        logger.warning(
            LOG_PENDING
                + "failed to delete absorbed pending signal journal file="
                + journalFile.getName());
        return false;
      }
      return true;
    }

    File parent = journalFile.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      logger.warning(
          LOG_PENDING
              + "failed to create directory for pending signal journal path="
              + parent.getAbsolutePath());
      return false;
    }

    try {
      // Its prefix is one the constructor's cleanup matches, so a temp file left by a failed
      // rewrite is removed on the next start.
      File tempFile = File.createTempFile("pending-signals-journal-", ".tmp", parent);
      try (FileOutputStream fos = new FileOutputStream(tempFile);
          BufferedWriter writer = new BufferedWriter(
              new OutputStreamWriter(fos, StandardCharsets.UTF_8))) {
        for (String retainedLine : retainedLines) {
          writer.write(retainedLine);
          writer.newLine();
        }
        writer.flush();
        // Synced before the move, so the replacement journal holds all kept lines once it takes
        // the old name.
        fos.getFD().sync();
      }
      // Unlike save, the directory is not synced after this move.
      moveAtomically(tempFile, journalFile);
      return true;
    } catch (IOException exception) {
      logger.warning(
          LOG_PENDING
              + "failed to rewrite pending signal journal file="
              + journalFile.getName()
              + " reason="
              + exception.getMessage());
      return false;
    }
  }

  /**
   * Generation 0 means that, if the file cannot be deleted, the neutral payload is never skipped
   * as stale; it restores zero signals.
   */
  public boolean clear() {
    return clear(0L);
  }

  /**
   * Tries all three files even after a failure and reports whether every existing one was removed.
   * The trade history and recovery marker are left in place.
   */
  public synchronized boolean clearAll() {
    boolean cleared = true;
    if (stateFile.exists() && !stateFile.delete()) {
      logger.warning(LOG_PENDING + "failed to delete pending signal payload file=" + stateFile.getName());
      cleared = false;
    }
    if (journalFile.exists() && !journalFile.delete()) {
      logger.warning(
          LOG_PENDING + "failed to delete pending signal journal file=" + journalFile.getName());
      cleared = false;
    }
    if (auditFile.exists() && !auditFile.delete()) {
      logger.warning(LOG_PENDING + "failed to delete pending signal audit file=" + auditFile.getName());
      cleared = false;
    }
    return cleared;
  }

  /**
   * Deletes the state file from disk.
   *
   * <p>When the file cannot be deleted, it is atomically replaced with an empty payload that
   * carries the given generation, so no stale signals are restored from it.
   */
  public boolean clear(long generation) {
    // Deletion is tried first; the rewrite below runs only when delete fails on an existing file.
    if (!stateFile.exists()) {
      return true;
    }

    if (stateFile.delete()) {
      return true;
    }

    // Replacement payload with the same shape as save output. For example, clear(12) writes
    // generation 12 with empty signals, which a restore with persisted generation 12 treats as
    // stale, so it is removed on that pass.
    YamlConfiguration neutralized = new YamlConfiguration();
    neutralized.set("version", CURRENT_VERSION);
    neutralized.set("generation", Math.max(0L, generation));
    neutralized.createSection("signals");
    try {
      File parent = stateFile.getParentFile();
      if (parent != null && !parent.exists() && !parent.mkdirs()) {
        logger.warning(
            LOG_PENDING
                + "failed to create directory for pending signal persistence path="
                + parent.getAbsolutePath());
        return false;
      }

      // This prefix also starts with pending-signals-, so the constructor's first cleanup pass
      // already removes these leftovers.
      File tempFile = File.createTempFile("pending-signals-clear-", ".tmp", parent);
      neutralized.save(tempFile);
      fsyncFile(tempFile);
      moveAtomically(tempFile, stateFile);
      syncDirectoryBestEffort(parent);
      return true;
    } catch (IOException exception) {
      logger.warning(
          LOG_PENDING
              + "failed to clear pending signal recovery payload file="
              + stateFile.getName()
              + " reason="
              + exception.getMessage());
      return false;
    }
  }

  /**
   * Package-private accessor for the snapshot path.
   */
  @NotNull
  File stateFile() {
    return stateFile;
  }

  private final File stateFile;
  private final File journalFile;
  private final File auditFile;
  private final Logger logger;
  /**
   * Receives a copy of every V2 journal append; failures are reported through the marker file
   * instead of the return value.
   */
  private final TradeHistoryWriter historyWriter;
  /**
   * Written by markHistoryRecoveryRequired and never read by this class.
   */
  private final File historyRecoveryMarkerFile;

  /**
   * Logs the failure, then leaves a marker so that the next startup rebuilds history from the
   * journal. A failure to write the marker is only logged; the caller's result does not change.
   */
  private void markHistoryRecoveryRequired(@NotNull String reason) {
    logger.severe(
        LOG_PENDING
            + reason
            + " file=player-trade-history.log; recovery will retry from "
            + journalFile.getName()
            + " on next startup.");

    File parent = historyRecoveryMarkerFile.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      logger.warning(
          LOG_PENDING
              + "failed to create directory for history recovery marker path="
              + parent.getAbsolutePath());
      return;
    }
    try {
      // With default options, writeString creates or truncates the file, so the marker holds only
      // the latest reason.
      Files.writeString(
          historyRecoveryMarkerFile.toPath(),
          "recovery-required;" + System.currentTimeMillis() + ";" + reason + System.lineSeparator(),
          StandardCharsets.UTF_8);
    } catch (IOException exception) {
      logger.warning(
          LOG_PENDING
              + "failed to write history recovery marker file="
              + historyRecoveryMarkerFile.getName()
              + " reason="
              + exception.getMessage());
    }
  }

  private void quarantineCorruptedPayload(@NotNull String reason) {
    quarantineCorruptedFile(stateFile, "payload", reason);
  }

  private void quarantineCorruptedJournal(@NotNull String reason) {
    quarantineCorruptedFile(journalFile, "journal", reason);
  }

  /**
   * Renames the file to <name>.corrupted-<reason>-<millis> in the same directory, so the next
   * restore finds no file and starts empty. If the move fails, the file stays and the same check
   * will run again on the next restore.
   */
  private void quarantineCorruptedFile(
      @NotNull File source, @NotNull String label, @NotNull String reason) {
    if (!source.exists()) {
      return;
    }
    File parent = source.getParentFile();
    if (parent != null && !parent.exists() && !parent.mkdirs()) {
      logger.severe(
          LOG_PENDING
              + "failed to create directory while quarantining pending signal "
              + label
              + " path="
              + parent.getAbsolutePath());
      return;
    }
    String quarantinedName = source.getName() + ".corrupted-" + reason + "-" + System.currentTimeMillis();
    Path target = new File(parent, quarantinedName).toPath();
    try {
      Files.move(source.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException exception) {
      logger.severe(
          LOG_PENDING
              + "failed to quarantine pending signal "
              + label
              + " file="
              + source.getName()
              + " reason="
              + exception.getMessage());
    }
  }

  /**
   * The exception is null on success and on the directory-creation failure; it is set only when
   * the temp write or move throws.
   */
  public record PersistenceResult(boolean success, @NotNull String message, Throwable exception) {
    @NotNull
    public String message() {
      return message;
    }
  }

  /**
   * payloadGeneration is -1 when there was no file or it was quarantined; it is the file's value
   * when the payload was restored or skipped as stale.
   */
  public record RestorePayloadResult(int restoredCount, long payloadGeneration) {}

  /**
   * Timings are 0 for failures and for an empty batch.
   */
  public record BatchAppendResult(
      boolean success, long appendNanos, long fsyncNanos, @NotNull String message) {
    @NotNull
    public static BatchAppendResult success(long appendNanos, long fsyncNanos) {
      return new BatchAppendResult(true, appendNanos, fsyncNanos, "ok");
    }

    @NotNull
    public static BatchAppendResult failure(@NotNull String message) {
      return new BatchAppendResult(false, 0L, 0L, message);
    }

    @NotNull
    public String message() {
      return message;
    }
  }

  /**
   * Parses one journal line into its generation, item key and side volumes.
   *
   * <p>Both legacy and V2 lines are accepted; anything else yields an empty result.
   */
  private Optional<JournalEntry> parseJournalLine(@NotNull String rawLine) {
    // Reduces the codec's line kinds to the fields that restore and prune need; any other line
    // kind yields an empty result.
    Optional<TradeJournalEntryCodec.JournalLine> parsed = TradeJournalEntryCodec.parseLine(rawLine);
    if (parsed.isEmpty()) {
      return Optional.empty();
    }
    TradeJournalEntryCodec.JournalLine line = parsed.get();
    long generation;
    String itemKey;
    long buyVolume;
    long sellVolume;
    if (line instanceof TradeJournalEntryCodec.LegacyLine legacy) {
      generation = legacy.generation();
      itemKey = legacy.itemKey();
      buyVolume = legacy.buyVolume();
      sellVolume = legacy.sellVolume();
    } else if (line instanceof TradeJournalEntryCodec.V2Line v2) {
      generation = v2.entry().generation();
      itemKey = v2.entry().itemKey();
      buyVolume = v2.buyVolume();
      sellVolume = v2.sellVolume();
    } else {
      return Optional.empty();
    }
    return Optional.of(new JournalEntry(generation, itemKey, buyVolume, sellVolume));
  }

  /**
   * Flat view of one journal line used only for generation filtering and summing.
   */
  private record JournalEntry(
      long generation, @NotNull String itemKey, long buyVolume, long sellVolume) {}

  @NotNull
  private static String sanitizeAuditField(@NotNull String value) {
    // ';' is the audit field separator and CR/LF would split a record, e.g. "a;b\nc" becomes "a,b
    // c".
    return value.replace(';', ',').replace('\n', ' ').replace('\r', ' ').trim();
  }

  /**
   * Tries an atomic replace first and falls back to a plain replacing move only when the file
   * system rejects atomic moves.
   */
  private static void moveAtomically(@NotNull File source, @NotNull File target) throws IOException {
    try {
      Files.move(
          source.toPath(),
          target.toPath(),
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException exception) {
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void fsyncFile(@NotNull File file) throws IOException {
    // Append mode opens the file without truncating it, so the sync covers the data that was just
    // written.
    try (FileOutputStream outputStream = new FileOutputStream(file, true)) {
      outputStream.getFD().sync();
    }
  }

  /**
   * Forces the directory's metadata (the renamed entry) to disk. Platforms that refuse a directory
   * channel only log at FINE.
   */
  private void syncDirectoryBestEffort(File directory) {
    if (directory == null) {
      return;
    }
    try (FileChannel channel =
        FileChannel.open(directory.toPath(), StandardOpenOption.READ)) {
      channel.force(true);
    } catch (IOException exception) {
      // Directory fsync is not supported on all platforms; skip gracefully when the OS rejects it.
      logger.log(Level.FINE, "directory fsync not supported on this platform", exception);
    }
  }

  private void cleanupOrphanTempFiles() {
    // The plain prefix also matches the journal and clear temp names in the same directory, so the
    // later passes usually find nothing left.
    cleanupOrphanTempFiles(stateFile.getParentFile(), "pending-signals-");
    cleanupOrphanTempFiles(journalFile.getParentFile(), "pending-signals-journal-");
    cleanupOrphanTempFiles(stateFile.getParentFile(), "pending-signals-clear-");
  }

  /**
   * Deletes every matching .tmp file regardless of age. listFiles returns null on an I/O error,
   * which is treated like an empty directory.
   */
  private void cleanupOrphanTempFiles(File parent, @NotNull String prefix) {
    if (parent == null || !parent.isDirectory()) {
      return;
    }
    File[] candidates =
        parent.listFiles(
            file -> file.isFile() && file.getName().startsWith(prefix) && file.getName().endsWith(".tmp"));
    if (candidates == null) {
      return;
    }
    for (File candidate : candidates) {
      if (candidate.delete()) {
        logger.info(LOG_PENDING + "deleted orphan temp file: " + candidate.getName());
      } else {
        logger.warning(LOG_PENDING + "failed to delete orphan temp file: " + candidate.getName());
      }
    }
  }
}
