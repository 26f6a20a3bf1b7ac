/*
 * Checks start and stop. The first start writes the default config, catalogue and language files,
 * and a stop saves market state that the next start restores. An empty market must still save and
 * load, and a start without an economy must leave commands answering while trading stays off. Each
 * test has its own folder and runs its servers one after another on it.
 */
package org.dallenor.dynatrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import org.dallenor.dynatrade.market.MarketSignal;
import org.dallenor.dynatrade.market.PendingSignalStore;
import org.dallenor.dynatrade.market.TransactionBuffer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {

    @TempDir
    Path folder;

    @Test
    void startWritesDefaultsAndStopPersistsStateThatTheNextStartRestores() throws Exception {
        TestServer first = TestServer.start(folder);
        String log = String.join("\n", first.server.printed());
        // The log must show the start-up banner and no warning or severe line.
        assertTrue(log.contains("DYNA::TRADE"), log);
        assertTrue(log.contains("[startup] plugin enabled") && log.contains("economy=ready"), log);
        assertFalse(log.contains("[WARNING]") || log.contains("[SEVERE]"), log);
        assertTrue(Files.exists(first.dataFolder.resolve("config.yml")));
        assertTrue(Files.exists(first.dataFolder.resolve("items.yml")));
        assertTrue(Files.exists(first.dataFolder.resolve("languages/messages_en.yml")));
        assertTrue(Files.exists(first.dataFolder.resolve("languages/messages_pt.yml")));
        int items = first.plugin().getTrackedItemCount();
        first.run("stop");
        assertTrue(Files.exists(first.dataFolder.resolve("market-state.yml")));

        TestServer second = TestServer.start(folder);
        String restart = String.join("\n", second.server.printed());
        // The second start must report restoring as many items as the first one tracked.
        assertTrue(restart.contains("restoredItems=" + items), restart);
        assertEquals(items, second.plugin().getTrackedItemCount());
        second.run("stop");
    }

    @Test
    void stateSavedWithNothingInItLoadsOnTheNextStart() throws Exception {
        // Every catalogue item below the minimum base price is skipped, so the market is empty.
        TestServer first = TestServer.load(folder);
        // Inserted before the economy section, so min-base-price goes into a new market section of
        // the bundled config.
        first.writeConfig(config -> config.replace("\neconomy:\n", "\nmarket:\n  min-base-price: 100000.0\neconomy:\n"));
        first.server.enable();
        assertEquals(0, first.plugin().getTrackedItemCount());
        first.run("stop");
        // Reaching the enabled line shows that the empty state loaded.
        TestServer second = TestServer.start(folder);
        assertTrue(String.join("\n", second.server.printed()).contains("[startup] plugin enabled"), second.text());
        second.run("stop");

        // A pending-signal payload saved with no signals keeps its generation.
        PendingSignalStore store = new PendingSignalStore(folder.resolve("pending-signals.yml").toFile(), Logger.getAnonymousLogger());
        assertTrue(store.save(Map.of("DIAMOND", new MarketSignal(0, 0)), 7).success());
        // The predicate accepts every item, and the restored payload must still report generation
        // 7.
        assertEquals(7, store.restorePayloadInto(new TransactionBuffer(), item -> true, -1).payloadGeneration());
    }

    @Test
    void startWithoutAnEconomyTurnsTradingOff() throws Exception {
        TestServer test = TestServer.load(folder);
        // Registering a null Economy leaves the plug-in without a usable economy, so start-up
        // reports it as unavailable.
        test.server.getServicesManager().register(Economy.class, null);
        test.server.enable();
        assertTrue(String.join("\n", test.server.printed()).contains("economy=unavailable"));
        test.run("join ann", "give ann DIAMOND 1", "ann /buy DIAMOND 1", "ann /sell DIAMOND 1", "ann tab /sell DI");
        // Buy and sell are both refused with the disabled message, and tab completion for /sell
        // returns nothing.
        assertEquals(2, test.output().stream()
                .filter("[ann] [DynaTrade] Trading is disabled: no economy plug-in (Vault) was found."::equals).count(), test.text());
        assertTrue(test.output().contains("[ann] tab: "), test.text());
        test.run("stop");
    }
}
