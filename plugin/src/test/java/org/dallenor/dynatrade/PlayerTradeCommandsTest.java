/*
 * Drives the player trade commands through one in-process server, started once through TestServer,
 * and checks the lines, inventories, balances and files they leave behind. Each test joins its own
 * player, so the tests share the server but not balances or items. Most tests run console lines
 * and then wait with awaitLine or awaitTradesDone, because a trade finishes over later ticks and
 * async work. Assertions read only what was printed since the last run call.
 */
package org.dallenor.dynatrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.dallenor.dynatrade.pricing.LastCycleSummary;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /price, /buy and /sell through the stand-in server; each test has its own player and items. */
class PlayerTradeCommandsTest {

    /**
     * Static, so one temporary folder serves the single server that all tests in the class share.
     */
    @TempDir
    static Path folder;
    static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        // Started once for the whole class, so each test uses a fresh player name instead of
        // restarting the server.
        test = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        // Stops the shared server through its console line after every test has run.
        test.run("stop");
    }

    @Test
    void priceShowsMarketBuyAndSellPriceSpreadsAndCategoryToPlayerAndConsole() {
        // A line with no player name runs on the console, so the iron lines lack the [pia] prefix.
        // Buy and sell prices follow the 6% and 10% spreads: 120.00 × 1.06 = 127.20 and 120.00 ×
        // 0.90 = 108.00, and likewise 12.00 gives 12.72 and 10.80.
        test.run("join pia", "pia /price diamond", "/price IRON_INGOT");
        assertContainsAll(test.output(),
                "[pia] [DynaTrade] Diamond (Mining)",
                "[pia] [DynaTrade] Market price: 120.00",
                "[pia] [DynaTrade] Buy price: 127.20",
                "[pia] [DynaTrade] Sell price: 108.00",
                "[pia] [DynaTrade] Spread: buy 6.0% -> 6.0%, sell 10.0% -> 10.0%",
                "[DynaTrade] Iron Ingot (Mining)",
                "[DynaTrade] Market price: 12.00",
                "[DynaTrade] Buy price: 12.72",
                "[DynaTrade] Sell price: 10.80");
    }

    @Test
    void buyTakesThePriceAndGivesTheItemsWithMessageAndSound() {
        test.run("join bea", "money bea 500", "bea /buy gold_ingot 3");
        // 3 × 25.44 = 76.32, where 25.44 is 24.00 plus the 6% buy spread; the balance then falls
        // from 500 to 423.68.
        assertEquals("[bea] [DynaTrade] Bought 3x Gold Ingot for 76.32.", test.awaitLine("[bea] [DynaTrade] Bought"));
        assertTrue(test.text().contains("[bea] sound entity.experience_orb.pickup"), test.text());
        assertEquals(3, test.count("bea", Material.GOLD_INGOT));
        test.run("money bea");
        assertTrue(test.text().contains("[bea] balance: 423.68"), test.text());
    }

    @Test
    void buyWithAFullInventoryQueuesTheItemsUntilAnInventoryClosesOrThePlayerJoins() {
        // 2304 is 36 stacks of 64 cobblestone, enough to fill every storage slot, so the bought
        // coal cannot be placed and is queued instead.
        test.run("join cid", "give cid COBBLESTONE 2304", "money cid 1000", "cid /buy COAL 5");
        test.awaitLine("[cid] [DynaTrade] Bought 5x Coal");
        test.awaitTradesDone();
        assertTrue(test.text().contains("[cid] [DynaTrade] Pending delivery: 5x COAL."), test.text());
        assertEquals(0, test.count("cid", Material.COAL));

        // Selling one stack frees a slot, but the queued coal is handed over only when an
        // inventory closes, here the market menu opened and then closed.
        test.run("cid /sell COBBLESTONE 64");
        test.awaitLine("[cid] [DynaTrade] Sold 64x Cobblestone");
        test.awaitTradesDone();
        test.run("cid /market", "close cid");
        assertTrue(test.text().contains("[cid] [DynaTrade] Delivered 5x COAL to your inventory."), test.text());
        assertEquals(5, test.count("cid", Material.COAL));

        // 70 coal is more than one stack; even after three stacks are sold the count stays at 5,
        // because no inventory has closed since.
        test.run("cid /buy COAL 70");
        test.awaitLine("[cid] [DynaTrade] Bought 70x Coal");
        test.awaitTradesDone();
        test.run("cid /sell COBBLESTONE 192");
        test.awaitLine("[cid] [DynaTrade] Sold 192x Cobblestone");
        test.awaitTradesDone();
        assertEquals(5, test.count("cid", Material.COAL));
        // A reload replaces the trade runtime; only the new one may hand out the queued items.
        test.run("/dt reload").awaitLine("DynaTrade reloaded.");
        // Rejoining after the reload delivers the queue: 5 + 70 = 75.
        test.run("quit cid", "join cid");
        assertTrue(test.text().contains("[cid] [DynaTrade] Delivered 70x COAL to your inventory."), test.text());
        assertEquals(75, test.count("cid", Material.COAL));
    }

    @Test
    void sellTakesTheItemsAcrossStacksAndPaysAndTabCompletesItemKeys() {
        test.run("join dee", "give dee EMERALD 74", "dee /sell emerald 70");
        // 70 emeralds at 54.00 each, which is 60.00 less the 10% sell spread; the 74 given span
        // more than one stack, so the sale takes from several and leaves 4.
        assertEquals("[dee] [DynaTrade] Sold 70x Emerald for 3780.00.", test.awaitLine("[dee] [DynaTrade] Sold"));
        assertTrue(test.text().contains("[dee] sound block.note_block.pling"), test.text());
        assertEquals(4, test.count("dee", Material.EMERALD));
        test.run("money dee", "dee tab /sell di", "dee tab /sell ender_");
        List<String> out = test.output();
        assertTrue(out.contains("[dee] balance: 3780.00"), test.text());
        assertTrue(out.contains("[dee] tab: DIAMOND"), test.text());
        // Completion matches item keys by prefix, so 'ender_' offers both ender items and never
        // EMERALD.
        String ender = out.stream().filter(line -> line.startsWith("[dee] tab: ENDER")).findFirst().orElseThrow();
        assertTrue(ender.contains("ENDER_PEARL") && ender.contains("ENDER_EYE") && !ender.contains("EMERALD"), ender);
    }

    @Test
    void tradesAreWrittenToTheHistoryFileAndMoveThePriceInTheNextCycle() throws Exception {
        // Read before any trade so the cycle's effect can be compared with it.
        double before = test.plugin().getItemQuote("QUARTZ").orElseThrow().getMarketPrice();
        test.run("join eli", "money eli 1000", "eli /buy QUARTZ 10");
        test.awaitLine("[eli] [DynaTrade] Bought 10x");
        test.awaitTradesDone();
        test.run("eli /sell QUARTZ 4");
        test.awaitLine("[eli] [DynaTrade] Sold 4x");
        test.awaitTradesDone();
        // Each history line carries player, item, side and quantity between semicolons.
        Path history = test.dataFolder.resolve("player-trade-history.log");
        assertTrue(read(history).contains(";eli;QUARTZ;BUY;10;"), read(history));
        assertTrue(read(history).contains(";eli;QUARTZ;SELL;4;"), read(history));

        test.run("/dt cycle");
        // The cycle folds the 10 bought and 4 sold into the item's signal, and net buying must
        // push the price above the earlier value.
        test.awaitLine("[cycle] generation=");
        LastCycleSummary.ItemCycleView view = test.plugin().getLastCycleView("QUARTZ").orElseThrow();
        assertEquals(10, view.buyVolume());
        assertEquals(4, view.sellVolume());
        assertTrue(test.plugin().getItemQuote("QUARTZ").orElseThrow().getMarketPrice() > before);
    }

    @Test
    void refusalsAnswerAndTradeNothing() {
        // Console lines may not use /buy or /sell; 0 and 1729 both fall outside the 1 to 1728
        // range; fin has no money, so one diamond at 127.20 is refused; and selling 2 diamonds
        // fails because none are held.
        test.run("join fin",
                "/buy DIAMOND 1", "/sell DIAMOND 1",
                "fin /buy", "fin /buy DIAMOND many", "fin /buy DIAMOND 0", "fin /buy DIAMOND 1729",
                "fin /buy NOPE 1", "fin /buy DIAMOND 1",
                "fin /sell DIAMOND", "fin /sell DIAMOND x", "fin /sell DIAMOND 2",
                "fin /price", "/price NOPE");
        List<String> out = test.output();
        assertEquals(2, out.stream().filter("[DynaTrade] Only players can use this command."::equals).count(), test.text());
        assertEquals(2, out.stream().filter("[fin] [DynaTrade] The quantity must be between 1 and 1728."::equals).count(), test.text());
        assertContainsAll(out,
                "[fin] [DynaTrade] Usage: /buy <item> <quantity>",
                "[fin] [DynaTrade] 'many' is not a valid quantity.",
                "[fin] [DynaTrade] Unknown item: NOPE",
                "[fin] [DynaTrade] Not enough money: you need 127.20 but have 0.00.",
                "[fin] [DynaTrade] Usage: /sell <item> <quantity>",
                "[fin] [DynaTrade] 'x' is not a valid quantity.",
                "[fin] [DynaTrade] You only have 0x DIAMOND, but tried to sell 2.",
                "[fin] [DynaTrade] Usage: /price <item>",
                "[DynaTrade] Unknown item: NOPE");
        // Ticks a while so that a trade started by mistake would print its processing line; none
        // of the refusals may start one.
        test.settle(10);
        assertFalse(test.text().contains("Processing"), test.text());

        // One trade per player at a time: the second buy in the same tick is refused, not charged twice.
        test.run("money fin 100", "fin /buy BONE 1", "fin /buy BONE 1");
        test.awaitLine("[fin] [DynaTrade] Bought 1x");
        test.settle(10);
        assertTrue(test.text().contains("[fin] [DynaTrade] You already have a trade in progress. Please wait."), test.text());
        // Exactly one purchase line and one bone show the second buy was neither carried out nor
        // charged.
        assertEquals(1, test.output().stream().filter(line -> line.startsWith("[fin] [DynaTrade] Bought")).count(), test.text());
        assertEquals(1, test.count("fin", Material.BONE));
    }

    /**
     * Fails on the first expected line that is absent, printing the whole output for context.
     */
    private static void assertContainsAll(List<String> output, String... lines) {
        for (String line : lines) {
            assertTrue(output.contains(line), "missing \"" + line + "\" in:\n" + String.join("\n", output));
        }
    }

    /**
     * A history file that does not exist reads as empty text, so the assertion fails with a
     * readable message instead of an exception.
     */
    private static String read(Path file) throws Exception {
        return Files.exists(file) ? Files.readString(file) : "";
    }
}
