package org.dallenor.dynatrade.trade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.dallenor.dynatrade.market.TradeJournalEntry;
import org.dallenor.dynatrade.market.TradeJournalEntryCodec;
import org.dallenor.dynatrade.market.TradeRuntimeStateEntry;
import org.dallenor.dynatrade.market.TradeRuntimeStateStore;
import org.dallenor.dynatrade.market.TransactionType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trade history behind the statement menu, and the runtime state log of trades. */
class TradeRecordsTest {

    @TempDir
    Path folder;

    @Test
    void historyKeepsANameWhoseCharacterIsSplitBetweenTwoReads() throws Exception {
        Path file = folder.resolve("player-trade-history.log");
        UUID player = UUID.randomUUID();
        PlayerTradeHistoryService history = new PlayerTradeHistoryService(file.toFile(), Logger.getAnonymousLogger());
        Files.writeString(file, line("op-1", player) + "\n");
        // This first refresh reads op-1 and moves the read position past it.
        history.refreshIncrementallyForTests();
        // Blank lines move the second line so that a 256 KiB read ends inside the 'é' of its name.
        String second = line("op-2", player);
        // If the line holds 40 bytes before 'é', upToSplit is 41 and 262103 blank lines follow.
        // The 262144th byte read is then the first of the two UTF-8 bytes of 'é'.
        int upToSplit = second.substring(0, second.indexOf('é')).getBytes(StandardCharsets.UTF_8).length + 1;
        Files.writeString(file, "\n".repeat(256 * 1024 - upToSplit) + second + "\n", StandardOpenOption.APPEND);
        // The first refresh stops inside 'é'. The second must join both halves into the character
        // instead of decoding each half alone.
        history.refreshIncrementallyForTests();
        history.refreshIncrementallyForTests();
        assertEquals(List.of("José", "José"), history.latestForPlayer(player, 10).stream()
                .map(PlayerTradeHistoryService.PlayerTradeHistoryEntry::playerName).toList());
    }

    @Test
    void aBlockingRecordIsNotWrittenAheadOfAQueuedOneThatFailed() throws Exception {
        // The log path is taken by a folder until the first failed write is reported.
        Path log = Files.createDirectory(folder.resolve("trade-runtime-audit.log"));
        Logger logger = Logger.getAnonymousLogger();
        // Only the handler below sees the records, so the first warning triggers it.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Deletes the folder, so writes after the first reported failure succeed.
                log.toFile().delete();
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        TradeRuntimeStateStore store = new TradeRuntimeStateStore(log.toFile(), logger);
        // The worker never runs, so the first record stays queued; the signal is only read when the queue is full.
        TradeRuntimeRecorder recorder = new TradeRuntimeRecorder(task -> { }, null, store);
        recorder.recordRuntimeState(null, TradeRuntimeStateEntry.applied("op-1", 1L, "first"));
        // op-1 is still queued and cannot be written while the path is a folder, so op-2 is
        // refused instead of being written ahead of it.
        assertFalse(recorder.recordRuntimeStateBlocking(TradeRuntimeStateEntry.applied("op-2", 2L, "second")));
        // With the folder gone the flush writes op-1, and op-2 never reaches the log.
        recorder.flushPendingRuntimeStateBlocking();
        assertEquals(List.of("op-1"), List.copyOf(store.loadLatestByOperation().keySet()));
    }

    private static String line(String operationId, UUID player) {
        return TradeJournalEntryCodec.toLine(new TradeJournalEntry(operationId, 1_700_000_000_000L, 1, player.toString(),
                "José", "DIAMOND", TransactionType.BUY, 1, "120.00", "120.00", "server", "world"));
    }
}
