/*
 * Checks the /market menus from the player's side: the hub, the paged and sorted item list,
 * insights, categories, the personal statement, item detail trading, live refresh and the trade
 * cooldown. The view helper parses the "view" output into a Menu record that maps slot numbers to
 * the slot's item text. Assertions then address menus by slot number. The trade and cycle helpers
 * block until the market has fully taken a trade or finished a cycle, so each later view sees
 * settled state. awaitMenu polls for menus whose content arrives after they open.
 */
package org.dallenor.dynatrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.dallenor.dynatrade.gui.GuiDependencies;
import org.dallenor.dynatrade.gui.ItemDetailGui;
import org.dallenor.dynatrade.gui.MarketNavigationContext;
import org.dallenor.dynatrade.gui.OpenMarketGuiRegistry;
import org.dallenor.dynatrade.pricing.MarketCategory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The /market menus in the stand-in server, read with "view" and driven with "click". One server
 * for the class (the GUI library registers its listeners once per JVM), one set of players per test.
 * The order matters only for the checks that need a market without any cycle yet (orders 2 and 3).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MarketMenuTest {

    /**
     * Matches one slot entry of the "view" output, for example "  4: CLOCK x1 ..." gives slot 4.
     * DOTALL lets the captured text run across the lore lines that follow.
     */
    private static final Pattern SLOT = Pattern.compile("\\s+(\\d+): (.*)", Pattern.DOTALL);
    /**
     * Material that fills unused slots; items() and the statement check treat it as empty.
     */
    private static final String FILLER = "BLACK_STAINED_GLASS_PANE";

    @TempDir
    static Path folder;
    static TestServer test;

    @BeforeAll
    static void start() throws Exception {
        test = TestServer.start(folder);
    }

    @AfterAll
    static void stop() {
        test.run("stop");
    }

    @Test
    @Order(1)
    void marketOpensTheHubForAPlayerAndOnlyAnswersTheConsole() {
        // From the console, /market only sends a message and opens nothing.
        assertTrue(test.run("/market").text().contains("Only players can use this command."), test.text());

        test.run("join ann", "ann /market");
        assertTrue(test.text().contains("[ann] sound block.ender_chest.open"), test.text());
        Menu hub = view("ann");
        assertEquals("DynaTrade Market", hub.title());
        // Slot 4 holds the clock, whose lore counts down to the next cycle as mm:ss.
        assertTrue(hub.slot(4).matches("(?s)CLOCK.*Next cycle in: \\d\\d:\\d\\d.*"), hub.slot(4));
        assertTrue(hub.slot(13).contains("Explore Market"), hub.slot(13));
        assertTrue(hub.slot(21).contains("Categories"), hub.slot(21));
        assertTrue(hub.slot(22).contains("Market Insights"), hub.slot(22));
        assertTrue(hub.slot(23).contains("My Statement"), hub.slot(23));
        assertTrue(hub.slot(31).contains("Close"), hub.slot(31));
    }

    @Test
    @Order(2)
    void allItemsListPagesSortsGoesBackAndCloses() {
        // Slot 13 on the hub ("Explore Market") opens the all-items list.
        test.run("join ben", "ben /market", "click ben 13");
        Menu list = view("ben");
        assertEquals("Market - All Items", list.title());
        // Slot 49 shows the page indicator; slot 50 goes forward and slot 48 goes back.
        assertTrue(list.slot(49).contains("Page 1/2"), list.slot(49));
        assertTrue(list.slot(9).matches("(?s)AMETHYST_SHARD.*Market price: .*Buy: .* \\| Sell: .*Last cycle: .*"), list.slot(9));

        test.run("click ben 50");
        list = view("ben");
        assertTrue(list.slot(49).contains("Page 2/2"), list.slot(49));
        assertFalse(list.slot(9).startsWith("AMETHYST_SHARD"), list.slot(9));
        test.run("click ben 48");
        assertTrue(view("ben").slot(49).contains("Page 1/2"));

        // Every sort mode in turn, back to A-Z. No cycle has run yet, so the trend-based modes
        // keep the A-Z order.
        for (String mode : List.of("Trend", "Volume", "Biggest risers", "Biggest fallers", "Activity", "A-Z")) {
            // Each click on slot 52 moves to the next sort mode, in the order of the list above.
            // After six clicks the list is back at A-Z.
            test.run("click ben 52");
            list = view("ben");
            assertTrue(list.slot(52).contains("Sort: " + mode), list.slot(52));
            assertTrue(list.slot(9).startsWith("AMETHYST_SHARD"), mode + ": " + list.slot(9));
        }

        // Slot 45 returns to the hub, and slot 53 on the list closes the menu. After closing, view
        // finds no "menu:" line, so the title is null.
        test.run("click ben 45");
        assertEquals("DynaTrade Market", view("ben").title());
        test.run("click ben 13", "click ben 53");
        assertNull(view("ben").title());
    }

    @Test
    @Order(3)
    void insightsAreEmptyBeforeAnyTradeThenShowGainersLosersAndMostTraded() {
        test.run("join cat", "cat /market", "click cat 22");
        Menu insights = view("cat");
        assertEquals("Market Insights", insights.title());
        assertTrue(insights.slot(20).contains("Direction: No trades yet"), insights.slot(20));
        for (int slot : new int[] {21, 23, 24}) {
            assertTrue(insights.slot(slot).endsWith("No data yet."), insights.slot(slot));
        }

        // dan gets 64 coal so he has something to sell.
        test.run("join dan", "money dan 1000", "give dan COAL 64");
        trade("dan /buy IRON_INGOT 10", "Bought 10x Iron Ingot");
        trade("dan /sell COAL 64", "Sold 64x Coal");
        cycle();
        test.run("click cat 39", "click cat 22");
        insights = view("cat");
        // After the cycle, the Iron Ingot buy must show as a gainer and the Coal sell as a loser.
        // Most Traded is ordered by quantity: 64 before 10.
        assertTrue(insights.slot(21).matches("(?s)EMERALD x1 \"Top Gainers\"\nIron Ingot \\+.*"), insights.slot(21));
        assertTrue(insights.slot(23).matches("(?s)REDSTONE x1 \"Top Losers\"\nCoal -.*"), insights.slot(23));
        assertEquals("CHEST x1 \"Most Traded\"\nCoal - 64 traded\nIron Ingot - 10 traded", insights.slot(24));
    }

    @Test
    @Order(4)
    void categoryListHoldsOnlyThatCategory() {
        test.run("join eve", "eve /market", "click eve 21");
        Menu categories = view("eve");
        assertEquals("Market - Categories", categories.title());
        assertTrue(categories.slot(10).contains("\"Mining\""), categories.slot(10));

        test.run("click eve 10");
        Menu mining = view("eve");
        assertEquals("Market - Mining", mining.title());
        // The expected size comes from the pricing service's cached snapshot, counting every
        // MINING entry. items() reads one page only, so this holds only while Mining fits on one
        // page.
        long expected = test.plugin().getPluginRuntime().pricingService().getCachedSnapshot().entries().stream()
                .filter(entry -> entry.quote().getCategory() == MarketCategory.MINING)
                .count();
        List<String> items = mining.items();
        assertEquals(expected, items.size(), items.toString());
        items.forEach(item -> assertTrue(item.contains("Category: Mining"), item));

        test.run("click eve 45");
        assertEquals("Market - Categories", view("eve").title());
    }

    @Test
    @Order(5)
    void statementListsTheOwnTradesNewestFirstOrSaysThereAreNone() {
        // gus never trades, so his statement shows the empty state.
        test.run("join fay", "money fay 500", "join gus");
        trade("fay /buy REDSTONE 5", "Bought 5x Redstone Dust");
        trade("fay /sell REDSTONE 2", "Sold 2x Redstone Dust");

        test.run("fay /market", "click fay 23");
        // The statement is filled in after it opens, so the test waits until slot 10 shows the
        // older REDSTONE trade.
        Menu statement = awaitMenu("fay", menu -> menu.slot(10).startsWith("REDSTONE"));
        assertEquals("Your Statement", statement.title());
        assertTrue(statement.slot(4).contains("Recent trades shown: 2"), statement.slot(4));
        // Newest first: the sell at slot 9, the buy at slot 10. With only two trades, slot 11 is
        // filler.
        assertTrue(statement.slot(9).matches("(?s)REDSTONE.*Sold \\| Quantity: 2\n.*"), statement.slot(9));
        assertTrue(statement.slot(10).matches("(?s)REDSTONE.*Bought \\| Quantity: 5\n.*"), statement.slot(10));
        assertTrue(statement.slot(11).startsWith(FILLER), statement.slot(11));

        test.run("gus /market", "click gus 23");
        Menu empty = view("gus");
        assertTrue(empty.slot(4).contains("Recent trades shown: 0"), empty.slot(4));
        assertTrue(empty.slot(22).contains("No trades yet"), empty.slot(22));
    }

    @Test
    @Order(6)
    void itemDetailShowsPricesAndTradesThroughTheMarket() throws Exception {
        test.run("join hal", "money hal 10000", "hal /market", "click hal 13");
        int diamond = view("hal").slotOf("DIAMOND");
        test.run("click hal " + diamond);
        Menu detail = view("hal");
        assertEquals("Item Details", detail.title());
        assertTrue(detail.slot(4).matches("(?s)DIAMOND.*Market price: .*Buy: .* \\| Sell: .*Next cycle in: .*"), detail.slot(4));
        // The plain detail screen hides the spread; it appears only after opening the item with a
        // shift-click.
        assertFalse(detail.slot(4).contains("Spread:"), detail.slot(4));
        String[] buttons = {"Buy 1", "Buy 16", "Buy 64", "Sell 1", "Sell 16", "Sell 64"};
        int[] slots = {19, 20, 21, 23, 24, 25};
        for (int i = 0; i < slots.length; i++) {
            assertTrue(detail.slot(slots[i]).contains('"' + buttons[i] + '"'), detail.slot(slots[i]));
        }

        // Slot 30 goes back to the list; the shift-click on the same DIAMOND slot opens the detail
        // with spread and last-cycle lines.
        test.run("click hal 30", "click hal " + diamond + " shift");
        detail = view("hal");
        assertTrue(detail.slot(4).matches("(?s).*Spread: buy .* -> .* \\| sell .* -> .*Last cycle: .*"), detail.slot(4));

        double before = balance("hal");
        // The click on slot 19 comes right after the 64-diamond buy, so it must hit the cooldown.
        String bought = test.run("click hal 21").awaitLine("Bought 64x Diamond");
        test.run("click hal 19");
        assertTrue(test.text().contains("[hal] [DynaTrade] Please wait a moment before trading again."), test.text());
        settleTrades();
        assertFalse(test.text().contains("Processing"), test.text());
        // The balance falls by exactly the amount in the success line, and only 64 diamonds
        // arrived, so the refused click traded nothing.
        assertEquals(before - amount(bought), balance("hal"), 0.001);
        assertEquals(64, test.count("hal", Material.DIAMOND));

        // The sell relies on the cooldown running out within this one-second pause.
        Thread.sleep(1_000L);
        before = balance("hal");
        String sold = trade("click hal 24", "Sold 16x Diamond");
        assertEquals(before + amount(sold), balance("hal"), 0.001);
        assertEquals(48, test.count("hal", Material.DIAMOND));
    }

    @Test
    @Order(7)
    void openMenusRefreshEachSecondAndAfterACycleAndQuittingClearsTheSortMode() throws Exception {
        test.run("join ian", "ian /market");
        String countdown = view("ian").slot(4);
        // Waiting just over a second and then 21 ticks lets at least one per-second refresh redraw
        // the countdown.
        Thread.sleep(1_100L);
        test.settle(21);
        assertNotEquals(countdown, view("ian").slot(4));

        test.run("click ian 13");
        test.run("click ian " + view("ian").slotOf("GOLD_INGOT") + " shift");
        Menu before = view("ian");
        assertTrue(before.slot(4).contains("Last cycle: no recent change"), before.slot(4));
        assertFalse(before.slot(4).contains("Trend:"), before.slot(4));
        test.run("join jon", "money jon 1000");
        trade("jon /buy GOLD_INGOT 20", "Bought 20x Gold Ingot");
        cycle();
        Menu after = view("ian");
        // The detail screen stays open through the cycle and must redraw itself with a rising
        // arrow and a Trend line. Slot 19 changes because the buy price moved.
        assertTrue(after.slot(4).matches("(?s).*Last cycle: ⬆ \\+.*Trend: .*"), after.slot(4));
        assertNotEquals(before.slot(19), after.slot(19));

        test.run("click ian 30", "click ian 52");
        assertTrue(view("ian").slot(52).contains("Sort: Trend"));
        // Closing and reopening the menu keeps the chosen sort; quitting and rejoining resets it
        // to A-Z.
        test.run("close ian", "ian /market", "click ian 13");
        assertTrue(view("ian").slot(52).contains("Sort: Trend"));
        test.run("quit ian", "join ian", "ian /market", "click ian 13");
        assertTrue(view("ian").slot(52).contains("Sort: A-Z"));
    }

    @Test
    @Order(8)
    void sortModesOrderTheListByTheirOwnScores() {
        // EGG rises and BONE falls over three cycles, CARROT is traded most in the last one, and
        // AMETHYST_SHARD is never traded.
        test.run("join kim", "join lea", "join max", "money kim 1000", "money max 1000", "give lea BONE 192");
        for (int round = 1; round <= 3; round++) {
            trade("kim /buy EGG 32", "Bought 32x Egg");
            trade("lea /sell BONE 64", "Sold 64x Bone");
            if (round == 3) {
                trade("max /buy CARROT 128", "Bought 128x Carrot");
            }
            cycle();
        }
        test.run("kim /market", "click kim 13");
        // Each mode seen is removed from this map, so the final isEmpty check proves that all six
        // modes came up within the six clicks.
        Map<String, List<String>> expected = new TreeMap<>(Map.of(
                "A-Z", List.of("AMETHYST_SHARD", "BONE", "CARROT", "EGG"),
                "Trend", List.of("EGG", "BONE", "CARROT", "AMETHYST_SHARD"),
                "Volume", List.of("CARROT", "BONE", "EGG", "AMETHYST_SHARD"),
                "Biggest risers", List.of("EGG", "BONE", "CARROT", "AMETHYST_SHARD"),
                "Biggest fallers", List.of("BONE", "EGG", "CARROT", "AMETHYST_SHARD"),
                "Activity", List.of("BONE", "EGG", "CARROT", "AMETHYST_SHARD")));
        // Only these four items are compared, so positions of items traded in earlier tests do not
        // matter.
        List<String> items = expected.get("A-Z");
        for (int click = 0; click < 6; click++) {
            Menu list = view("kim");
            // Pulls the mode name out of the quoted "Sort: ..." text on slot 52.
            String mode = list.slot(52).replaceFirst("(?s).*\"Sort: ([^\"]+)\".*", "$1");
            List<String> order = list.items().stream()
                    .map(item -> item.substring(0, item.indexOf(' ')))
                    .filter(items::contains)
                    .toList();
            assertEquals(expected.remove(mode), order, mode);
            test.run("click kim 52");
        }
        assertTrue(expected.isEmpty(), expected.toString());
    }

    @Test
    @Order(9)
    void pagingStopsAtTheFirstAndTheLastPage() {
        // Going back from page 1 stays on page 1, and going forward twice stays on page 2 of 2.
        test.run("join ned", "ned /market", "click ned 13", "click ned 48");
        assertTrue(view("ned").slot(49).contains("Page 1/2"));
        test.run("click ned 50", "click ned 50");
        Menu last = view("ned");
        assertTrue(last.slot(49).contains("Page 2/2"), last.slot(49));
        // A page lists slots 9 to 44, 36 items, so the last of two pages holds the rest; with 50
        // tracked items that is 14.
        assertEquals(test.plugin().getTrackedItemCount() - 36, last.items().size(), last.items().toString());
    }

    @Test
    @Order(10)
    void theTradeCooldownIsPerPlayerAndSharedByEveryDetailScreen() {
        // Each player opens the COBBLESTONE detail screen, so both have a buy button on slot 19.
        test.run("join oli", "join pam", "money oli 100", "money pam 100");
        for (String player : List.of("oli", "pam")) {
            test.run(player + " /market", "click " + player + " 13");
            test.run("click " + player + " " + view(player).slotOf("COBBLESTONE"));
        }
        test.run("click oli 19").awaitLine("Bought 1x Cobblestone");
        // A new detail screen of the same player still waits; another player does not.
        test.run("click oli 30");
        test.run("click oli " + view("oli").slotOf("COBBLESTONE"), "click oli 19");
        assertTrue(test.text().contains("[oli] [DynaTrade] Please wait a moment before trading again."), test.text());
        trade("click pam 19", "Bought 1x Cobblestone");
        assertEquals(1, test.count("oli", Material.COBBLESTONE));
    }

    @Test
    @Order(11)
    void aClickAfterThePriceMovedRedrawsTheButtonsInsteadOfTrading() throws Exception {
        // A detail screen that no open-menu registry refreshes, so a cycle moves the price under it.
        test.run("join quinn", "money quinn 1000", "join rex", "money rex 1000");
        // A new OpenMarketGuiRegistry that the plugin does not refresh is passed in, so the cycle
        // moves the price while this screen keeps its old buttons.
        var runtime = test.plugin().getPluginRuntime();
        new ItemDetailGui(new GuiDependencies(test.plugin(), runtime.messageService(), runtime.pricingService(),
                runtime.marketAnalyticsService(), runtime.tradeService(), new OpenMarketGuiRegistry(test.plugin().getLogger()),
                null, runtime.playerTradeHistoryService(), runtime.marketTrendEngineService(), null),
                MarketNavigationContext.allItems()).open(test.player("quinn"), "LAPIS_LAZULI");
        String drawn = view("quinn").slot(19);
        trade("rex /buy LAPIS_LAZULI 40", "Bought 40x Lapis Lazuli");
        cycle();
        assertEquals(drawn, view("quinn").slot(19));

        double before = balance("quinn");
        test.run("click quinn 19");
        test.settle(10);
        // The stale click sends quinn no message and costs nothing; it only redraws slot 19 with
        // the new price.
        assertFalse(test.text().contains("[quinn]"), test.text());
        String redrawn = view("quinn").slot(19);
        assertNotEquals(drawn, redrawn);
        assertEquals(before, balance("quinn"), 0.001);

        Thread.sleep(1_000L);
        String bought = trade("click quinn 19", "Bought 1x Lapis Lazuli");
        // The next click trades at the redrawn price: the button's "Total" must equal the charged
        // amount to two decimals.
        assertEquals(redrawn.replaceFirst("(?s).*Total: ([0-9.]+).*", "$1"), String.format("%.2f", amount(bought)));
    }

    /**
     * Runs a line that trades, waits for its success message and then until the market has taken
     * the trade (journal written, then on the main thread: signal recorded, player lock released).
     * Returns the success line.
     */
    private static String trade(String line, String success) {
        test.run(line);
        String done = test.awaitLine(success);
        settleTrades();
        return done;
    }

    /**
     * Waits until all trades are done, then 3 more ticks for the main-thread follow-up steps.
     */
    private static void settleTrades() {
        test.awaitTradesDone();
        test.settle(3);
    }

    private static void cycle() {
        test.run("/dt cycle");
        // Matches the cycle log line, not the "Price cycle started." reply, so the cycle has
        // completed when this returns.
        test.awaitLine(line -> line.contains("[cycle] generation=") && line.contains("status=OK"));
    }

    /** The amount of a "Bought ... for X." or "Sold ... for X." line. */
    private static double amount(String line) {
        // Anchored at the end of the line, so "Sold 16x Diamond for 123.45." yields 123.45.
        return Double.parseDouble(line.replaceFirst(".* for ([0-9.]+)\\.$", "$1"));
    }

    private static double balance(String player) {
        return Double.parseDouble(test.run("money " + player).text().replaceFirst("(?s).*balance: ([0-9.]+).*", "$1"));
    }

    private static Menu view(String player) {
        // Stays null when the player has no menu open, which is what the close check in the list
        // test relies on.
        String title = null;
        Map<Integer, String> slots = new TreeMap<>();
        for (String line : test.run("view " + player).output()) {
            Matcher slot = SLOT.matcher(line);
            if (line.startsWith("[" + player + "] menu: ")) {
                title = line.substring(line.indexOf("menu: ") + 6);
            } else if (slot.matches()) {
                // Strips the indentation after each newline so lore lines start directly after
                // "\n", as the regexes expect.
                slots.put(Integer.parseInt(slot.group(1)), slot.group(2).replaceAll("\n\\s+", "\n"));
            }
        }
        return new Menu(title, slots);
    }

    /** Ticks until the player's open menu matches (menus that read async state fill in a little later). */
    private static Menu awaitMenu(String player, Predicate<Menu> match) {
        // Polls at most 100 times with 5 ticks between tries, about 500 ticks, before failing.
        for (int i = 0; i < 100; i++) {
            Menu menu = view(player);
            if (match.test(menu)) {
                return menu;
            }
            test.settle(5);
        }
        // The failure message includes a fresh view so the menu's final state shows in the report.
        throw new AssertionError("menu never matched: " + view(player));
    }

    /** An open menu as "view" prints it: each filled slot as "MATERIAL xN \"name\"" and its lore lines. */
    private record Menu(String title, Map<Integer, String> slots) {
        String slot(int slot) {
            // An empty slot gives "", so contains and startsWith checks fail as assertions instead
            // of throwing.
            return slots.getOrDefault(slot, "");
        }

        int slotOf(String material) {
            // The trailing space stops "DIAMOND" from matching a longer name that starts the same
            // way. Slots are in a TreeMap, so the lowest matching slot wins.
            return slots.entrySet().stream()
                    .filter(entry -> entry.getValue().startsWith(material + " "))
                    .findFirst().orElseThrow(() -> new AssertionError(material + " not in " + this))
                    .getKey();
        }

        /** The listings of a list page (slots 9 to 44 that are not filler). */
        List<String> items() {
            List<String> items = new ArrayList<>();
            // Slots 9 to 44 are the listing area of a list page; the rows around it hold
            // navigation and filler.
            for (int slot = 9; slot <= 44; slot++) {
                if (!slot(slot).isEmpty() && !slot(slot).startsWith(FILLER)) {
                    items.add(slot(slot));
                }
            }
            return items;
        }
    }
}
