/*
 * Drives the /dt admin command on one TestServer shared by the whole class. Momentum-spread
 * premium pricing is switched on in the config before the server is enabled. Every command goes
 * through test.run, and its output is read back with text() and awaitLine. Trades are only cycled
 * once awaitPendingSignals shows that their signal is buffered. Cycle generations are read from
 * the plugin at the start of a test rather than assumed, because other tests in the class also run
 * or reset cycles.
 */
package org.dallenor.dynatrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /dt on one server with premium pricing on; each test trades its own item under its own player. */
class AdminCommandTest {

    /**
     * Static, so JUnit makes one temporary directory for the class, and the single server built in
     * start() lives in it.
     */
    @TempDir
    static Path folder;
    static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        // The config is edited between load and enable so the plugin reads momentum-spread as
        // enabled when it starts. The replace needs the exact two-line text with its four-space
        // indent; if that does not match, nothing changes and the premium checks fail.
        test = TestServer.load(folder);
        test.writeConfig(config -> config.replace(
                "momentum-spread:\n    enabled: false", "momentum-spread:\n    enabled: true"));
        test.server.enable();
    }

    /** A player buys, the buy is buffered, and a forced cycle is confirmed. */
    private static void buyAndCycle(String player, String item, int quantity) {
        // Waiting for the "Bought" line and then for one pending signal makes sure the forced
        // cycle has this buy to apply. "status=OK" confirms that the cycle finished.
        test.run("join " + player, "money " + player + " 5000", player + " /buy " + item + " " + quantity)
                .awaitLine("Bought " + quantity + "x");
        test.awaitPendingSignals(1);
        test.run("/dt cycle").awaitLine("status=OK");
    }

    @Test
    void cycleStatusMetricsItemAndPremiumReportTheLiveMarket() {
        // Read before the buy, so the later checks expect generation + 1 and + 2 whatever earlier
        // tests did.
        long generation = test.plugin().getCycleGeneration();
        test.run("join ann", "money ann 5000", "ann /buy IRON_INGOT 20").awaitLine("Bought 20x");
        test.awaitPendingSignals(1);
        // The buy has not been cycled yet, so the status must report exactly one pending signal.
        test.run("/dt status");
        for (String line : List.of("Cycle generation: " + generation, "Tracked items: " + test.plugin().getTrackedItemCount(),
                "Pending signals: 1", "Economy available: true", "Scheduler running: true",
                "Storage healthy: true", "Prepared checkpoint: false", "Reloading: false", "Degraded: false",
                "Reset in progress: false", "Player-aware pressure: target-players=4 min-participation=0.25")) {
            assertTrue(test.text().contains(line), line + " in:\n" + test.text());
        }
        // The default interval is 6000 ticks, 300 s.
        assertTrue(test.text().matches("(?s).*Next cycle in: (2\\d\\d|300)s.*"), test.text());

        // The manual cycle bumps the generation by one and reports the single item whose signal
        // was buffered.
        test.run("/dt cycle").awaitLine("[cycle] generation=" + (generation + 1) + " trigger=MANUAL items=1");
        assertTrue(test.text().contains("Price cycle started."), test.text());
        test.run("/dt status", "/dt metrics", "/dt item iron_ingot");
        String out = test.text();
        assertTrue(out.contains("Cycle generation: " + (generation + 1)) && out.contains("Pending signals: 0"), out);
        // Rejecting "samples=0" proves that the cycle's compute time was actually recorded in the
        // metrics.
        assertTrue(out.contains("Cycle compute: samples=") && !out.contains("Cycle compute: samples=0"), out);
        assertTrue(out.contains("Trades: accepted=") && out.contains("\"apply_success\":"), out);
        assertTrue(out.contains("-- IRON_INGOT (Iron Ingot) --") && out.contains("Last cycle: old=12.00 new=")
                && out.contains("buy-volume=20 sell-volume=0"), out);

        test.run("/dt cycle").awaitLine("[cycle] generation=" + (generation + 2));
        test.run("/price IRON_INGOT", "/dt premium");
        out = test.text();
        assertTrue(out.contains("Premium active: momentum spread"), out);
        assertTrue(out.contains("Enabled: true") && out.contains("tau-base: 0.0500") && out.contains("k-buy: 0.1000"), out);
        assertTrue(out.contains("-- Item Momentum (Top 10) --") && out.contains("10. ") && out.contains("(warmup: INACTIVE)"), out);
    }

    @Test
    void reloadAppliesEditedConfigResetRestoresStartingPricesAndOnlyOpsMayUseDt() throws Exception {
        buyAndCycle("dora", "DIAMOND", 30);
        // The moved price is kept so the check after the reload can prove that a reload keeps
        // market prices and changes only the config.
        double moved = test.plugin().getItemQuote("DIAMOND").orElseThrow().getMarketPrice();
        assertNotEquals(120.0, moved, 1e-6);
        Path config = test.dataFolder.resolve("config.yml");
        // The file on disk is edited directly, so only /dt reload can bring the 8% buy spread into
        // effect.
        Files.writeString(config, Files.readString(config).replace("buy-spread: 0.06", "buy-spread: 0.08"));
        test.run("/dt reload", "/price DIAMOND");
        assertTrue(test.text().contains("DynaTrade reloaded.") && test.text().contains("Spread: buy 8.0%"), test.text());
        assertEquals(moved, test.plugin().getItemQuote("DIAMOND").orElseThrow().getMarketPrice(), 1e-9);

        // Reset sets the cycle generation back to 0 and clears each item's last-cycle data.
        test.run("/dt reset", "/dt item DIAMOND", "/dt status");
        String out = test.text();
        assertTrue(out.contains("Market reset to base prices.") && out.contains("Cycle generation: 0"), out);
        // The starting price is the base price times the category multiplier: DIAMOND 100 x MINING 1.2.
        assertTrue(out.contains("Prices: market=120.00") && out.contains("Last cycle: no data"), out);

        // The bare "/dt" prints usage. pat is not an operator, so the status header must not
        // appear for them.
        test.run("/dt", "join pat", "pat /dt status");
        out = test.text();
        assertTrue(out.contains("Usage: /dt <reload|reset|cycle|status|metrics|item <key>|premium>"), out);
        assertTrue(out.contains("[pat] You do not have permission to run /dt.") && !out.contains("-- DynaTrade Status --"), out);
    }

    @Test
    void reloadAndResetAreRefusedWhileACycleIsPersisting() {
        double price = test.plugin().getItemQuote("COAL").orElseThrow().getMarketPrice();
        test.run("join cid", "money cid 500", "cid /buy COAL 10").awaitLine("Bought 10x");
        test.awaitPendingSignals(1);
        // No tick passes between the lines, so the cycle is still waiting for its persistence.
        test.run("/dt cycle", "/dt reload", "/dt reset");
        String out = test.text();
        assertTrue(out.contains("Price cycle started."), out);
        // The reload and the reset both arrive while the cycle is still persisting, so both must
        // report a failure rather than run.
        assertTrue(out.contains("reload rejected because cycle is not idle") && out.contains("Reload failed; see the server log."), out);
        assertTrue(out.contains("reset rejected because cycle is not idle") && out.contains("Market reset failed"), out);
        // Once the cycle completes, the COAL price must have moved. This shows that the refused
        // commands did not cancel or roll back the cycle.
        test.awaitLine("status=OK");
        assertNotEquals(price, test.plugin().getItemQuote("COAL").orElseThrow().getMarketPrice());
    }
}
