/*
 * Checks price cycles from end to end: timed and manual cycles that turn buffered trades into new
 * prices, idle items moving back toward their starting price, generation and prices kept across
 * reloads and restarts, a prepared checkpoint recovered or dropped at start, and a start blocked
 * by a state file that cannot be loaded. Each test has its own temporary folder and its own
 * server. Tests that must prepare files call TestServer.load, write into the data folder and then
 * enable. The plug-in facade is read through its static instance and runtime, and the runtime's
 * pricing service is also called directly.
 */
package org.dallenor.dynatrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.dallenor.dynatrade.market.CycleSnapshot;
import org.dallenor.dynatrade.market.CycleTriggerType;
import org.dallenor.dynatrade.market.MarketSignal;
import org.dallenor.dynatrade.pricing.CyclePricingResult;
import org.dallenor.dynatrade.pricing.LastCycleSummary;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PriceCycleTest {

    @TempDir
    Path folder;

    /**
     * Market price of a known item; orElseThrow fails the test if there is no quote.
     */
    private static double price(DynaTrade plugin, String item) {
        return plugin.getItemQuote(item).orElseThrow().getMarketPrice();
    }

    @Test
    void timedCycleRaisesBoughtLowersSoldDriftsBackAndSurvivesARestart() throws Exception {
        TestServer test = TestServer.load(folder);
        // Inserts a 60-tick batch interval at the top of the pricing section, so timed cycles come
        // well within the awaitLine tick budget.
        test.writeConfig(config -> config.replace("\npricing:\n", "\npricing:\n  batch-interval-ticks: 60\n"));
        test.server.enable();
        DynaTrade plugin = test.plugin();
        // Diamonds are bought and cobblestone sold before the first timed cycle, so both trades
        // fall into generation 1.
        test.run("join alice", "money alice 2000", "give alice COBBLESTONE 64", "alice /buy DIAMOND 10").awaitLine("Bought 10x");
        test.run("alice /sell COBBLESTONE 64").awaitLine("Sold 64x");

        // run with no lines only moves the output mark, so the wait looks only at lines printed
        // after this point.
        test.run().awaitLine("[cycle] generation=1 trigger=TIME");
        LastCycleSummary.ItemCycleView diamond = plugin.getLastCycleView("DIAMOND").orElseThrow();
        LastCycleSummary.ItemCycleView cobble = plugin.getLastCycleView("COBBLESTONE").orElseThrow();
        assertEquals(10, diamond.buyVolume());
        assertEquals(64, cobble.sellVolume());
        // Buying lifts diamond above its 120.0 start, and selling pushes cobblestone below 1.0.
        assertTrue(diamond.newPrice() > 120.0 && cobble.newPrice() < 1.0, diamond + " " + cobble);
        // A signal key in another case is calculated once, under the catalog's key, and not again as idle.
        CyclePricingResult lowerCase = plugin.getPluginRuntime().pricingService().calculateCycle(
                new CycleSnapshot(2, CycleTriggerType.MANUAL, Map.of("diamond", new MarketSignal(3, 0)), 0L));
        assertEquals(Set.of("DIAMOND", "COBBLESTONE"), lowerCase.itemResults().keySet());
        assertEquals(3, lowerCase.itemResults().get("DIAMOND").signal().buyVolume());

        // With no trades in generation 2 both items move back: diamond falls but stays above
        // 120.0, and cobblestone rises but stays below 1.0.
        test.run().awaitLine("[cycle] generation=2 trigger=TIME");
        double diamondPrice = price(plugin, "DIAMOND");
        double cobblePrice = price(plugin, "COBBLESTONE");
        assertTrue(diamondPrice < diamond.newPrice() && diamondPrice > 120.0, "DIAMOND drifts down: " + diamondPrice);
        assertTrue(cobblePrice > cobble.newPrice() && cobblePrice < 1.0, "COBBLESTONE drifts up: " + cobblePrice);
        // The saved state must hold the second generation and diamond's live price, matched to
        // within 1e-9.
        YamlConfiguration state = YamlConfiguration.loadConfiguration(test.dataFolder.resolve("market-state.yml").toFile());
        assertEquals(2, state.getLong("generation"));
        assertEquals(diamondPrice, state.getDouble("items.DIAMOND.current-price"), 1e-9);

        test.run("stop");
        // A new server on the same folder must restore the generation and both prices from the
        // saved state.
        DynaTrade restarted = TestServer.start(folder).plugin();
        assertEquals(2, restarted.getCycleGeneration());
        assertEquals(diamondPrice, price(restarted, "DIAMOND"), 1e-9);
        assertEquals(cobblePrice, price(restarted, "COBBLESTONE"), 1e-9);
    }

    @Test
    void facadeAnswersFromTheLiveRuntimeAndFallsBackAfterDisable() throws Exception {
        TestServer test = TestServer.start(folder);
        // Read through the static instance, as outside callers reach the facade.
        DynaTrade plugin = DynaTrade.getInstance();
        // The tracked count must equal the number of keys under items in the written items.yml.
        int catalogItems = YamlConfiguration.loadConfiguration(test.dataFolder.resolve("items.yml").toFile())
                .getConfigurationSection("items").getKeys(false).size();
        assertEquals(catalogItems, plugin.getTrackedItemCount());
        // Lookup ignores case: 'diamond' finds the DIAMOND quote.
        assertEquals(120.0, price(plugin, "diamond"), 1e-9);
        // An unknown item gets no quote, and with no cycle run yet there is no last-cycle view.
        assertTrue(plugin.getItemQuote("NOT_AN_ITEM").isEmpty() && plugin.getLastCycleView("DIAMOND").isEmpty());
        assertTrue(plugin.isEconomyAvailable() && plugin.isSchedulerRunning() && plugin.isStorageHealthy());

        test.run("join bob", "money bob 1000", "bob /buy DIAMOND 5").awaitLine("Bought 5x");
        // Waits until the buy is durable and buffered; otherwise the manual cycle would find no
        // signal and be skipped.
        test.awaitPendingSignals(1);
        test.run("/dt cycle").awaitLine("[cycle] generation=1 trigger=MANUAL items=1");
        assertEquals(1, plugin.getCycleGeneration());
        assertEquals(5, plugin.getLastCycleView("diamond").orElseThrow().buyVolume());
        double moved = price(plugin, "DIAMOND");
        // The live quote must equal the cycle's new price, which shows the result was applied to
        // the market.
        assertEquals(plugin.getLastCycleView("DIAMOND").orElseThrow().newPrice(), moved, 1e-9);

        // A reload builds a new runtime but keeps the same plug-in instance and the moved price.
        PluginRuntime before = plugin.getPluginRuntime();
        test.run("/dt reload").awaitLine("DynaTrade reloaded.");
        assertSame(plugin, DynaTrade.getInstance());
        assertNotSame(before, plugin.getPluginRuntime());
        assertEquals(moved, price(plugin, "DIAMOND"), 1e-9);
        // The reload saves and reloads the last cycle, which keeps its trigger.
        assertEquals(CycleTriggerType.MANUAL, plugin.getPluginRuntime().pricingService().lastCycleSummary().triggerType());

        // After disable the facade answers with defaults: no instance or runtime, zero generation
        // and items, empty lookups, economy and scheduler off, storage reported healthy, and 300
        // seconds until the next cycle.
        test.server.disable();
        assertNull(DynaTrade.getInstance());
        assertNull(plugin.getPluginRuntime());
        assertEquals(0, plugin.getCycleGeneration());
        assertEquals(0, plugin.getTrackedItemCount());
        assertTrue(plugin.getItemQuote("DIAMOND").isEmpty() && plugin.getLastCycleView("DIAMOND").isEmpty());
        assertFalse(plugin.isEconomyAvailable() || plugin.isSchedulerRunning());
        assertTrue(plugin.isStorageHealthy());
        assertEquals(300, plugin.getSecondsUntilNextCycle());
    }

    @Test
    void preparedCheckpointIsRecoveredAtStartAndAStaleOneIsDropped() throws Exception {
        // The two %s slots fill final-price and new-price, so each start can find a different
        // price in the same generation-1 checkpoint.
        String checkpoint = """
                version: 1
                status: PREPARED
                generation: 1
                drained-at: 1700000000000
                trigger-type: MANUAL
                items:
                  DIAMOND:
                    final-price: %s
                    old-price: 120.0
                    new-price: %s
                    delta-percent: 25.0
                    buy-volume: 500
                    sell-volume: 0
                    next-idle-cycles: 0
                """;
        Path file = folder.resolve("plugins/DynaTrade/cycle-checkpoint.yml");
        // Loaded but not enabled, so the checkpoint is on disk before start-up looks for it.
        TestServer first = TestServer.load(folder);
        Files.createDirectories(first.dataFolder);
        Files.writeString(file, checkpoint.formatted("150.0", "150.0"));
        first.server.enable();
        assertTrue(first.text().contains("recovered prepared cycle generation=1"), first.text());
        DynaTrade plugin = first.plugin();
        assertEquals(1, plugin.getCycleGeneration());
        assertEquals(150.0, price(plugin, "DIAMOND"), 1e-9);
        assertEquals(500, plugin.getLastCycleView("DIAMOND").orElseThrow().buyVolume());
        // A recovered checkpoint is deleted, and its generation is written to market-state.yml.
        assertFalse(Files.exists(file));
        assertEquals(1, YamlConfiguration.loadConfiguration(first.dataFolder.resolve("market-state.yml").toFile()).getLong("generation"));
        first.run("stop");

        // Generation 1 is already persisted, so the same checkpoint is now stale and only removed.
        TestServer second = TestServer.load(folder);
        // The 999.0 must be ignored: the price stays at the recovered 150.0 and the generation at
        // 1.
        Files.writeString(file, checkpoint.formatted("999.0", "999.0"));
        second.server.enable();
        assertTrue(second.text().contains("cleaning stale prepared checkpoint generation=1"), second.text());
        assertEquals(150.0, price(second.plugin(), "DIAMOND"), 1e-9);
        assertEquals(1, second.plugin().getCycleGeneration());
        assertFalse(Files.exists(file));
    }

    @Test
    void stateFileThatFailsToLoadBlocksTheStartAndIsLeftUntouched() throws Exception {
        TestServer test = TestServer.load(folder);
        Files.createDirectories(test.dataFolder);
        Path state = test.dataFolder.resolve("market-state.yml");
        // Text the state loader rejects; the start must stop rather than overwrite it.
        String invalid = "version: 1\nitems:\n  DIAMOND:\n    current-price: 5.0\n";
        Files.writeString(state, invalid);
        test.server.enable();
        // Start-up is blocked, the plug-in is disabled with no instance published, and the state
        // file is kept byte for byte.
        assertTrue(test.text().contains("blocking startup because runtime could not be initialized"), test.text());
        assertTrue(test.text().contains("plugin disabled in fail-safe mode"), test.text());
        assertNull(DynaTrade.getInstance());
        assertEquals(invalid, Files.readString(state));
    }
}
