package org.dallenor.dynatrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;

/**
 * Test helper: the stand-in server, in this process, with the plug-in loaded from the test class
 * path. Tests drive it with the console lines of the README and read back what was printed.
 */
final class TestServer {
    final StandInServer server;
    final Path dataFolder;
    private int mark;

    private TestServer(Path folder) throws Exception {
        // Console printing is discarded; tests read lines through printed().
        server = new StandInServer(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        server.load(TestServer.class.getClassLoader());
        dataFolder = folder.resolve("plugins/DynaTrade");
    }

    /** Loads the plug-in without enabling it, so a test can prepare its data folder first. */
    static TestServer load(Path folder) throws Exception {
        return new TestServer(folder);
    }

    static TestServer start(Path folder) throws Exception {
        TestServer test = new TestServer(folder);
        test.server.enable();
        return test;
    }

    DynaTrade plugin() {
        return DynaTrade.getInstance();
    }

    StandInPlayer player(String name) {
        return server.online(name);
    }

    /** Runs console lines; what they print is read with {@link #output()}. */
    TestServer run(String... lines) {
        // The mark is taken before the lines run, so output() covers everything they print.
        mark = server.printed().size();
        for (String line : lines) {
            server.execute(line);
        }
        return this;
    }

    /** What was printed since the last {@link #run}. */
    List<String> output() {
        List<String> printed = server.printed();
        // Math.min keeps subList valid if fewer lines have been printed than the mark.
        return printed.subList(Math.min(mark, printed.size()), printed.size());
    }

    String text() {
        return String.join("\n", output());
    }

    /** Ticks (and lets async work run) until a line printed since the last run matches; fails after ~10 s. */
    String awaitLine(Predicate<String> match) {
        // 500 rounds of a tick and a 20 ms sleep, about 10 s. Only lines printed since the last
        // run are searched, and the first match is returned.
        for (int i = 0; i < 500; i++) {
            for (String line : output()) {
                if (match.test(line)) {
                    return line;
                }
            }
            server.tick();
            sleep(20);
        }
        throw new AssertionError("no matching line in:\n" + text());
    }

    String awaitLine(String contains) {
        return awaitLine(line -> line.contains(contains));
    }

    /** Ticks with a short pause each, for work handed to async tasks. */
    void settle(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            sleep(10);
        }
    }

    /** Ticks until no trade waits to be applied or journaled: a player's trade is in progress until then. */
    void awaitTradesDone() {
        PluginRuntime runtime = plugin().getPluginRuntime();
        // The runtime is read once. A reload during the wait would leave the old runtime being
        // checked.
        for (int i = 0; i < 500 && runtime.pendingApplyCount() + runtime.pendingDurabilityCount() > 0; i++) {
            settle(1);
        }
        assertEquals(0, runtime.pendingApplyCount() + runtime.pendingDurabilityCount());
    }

    /** Ticks until the trades are durable and buffered for the next cycle (a forced cycle with none is skipped). */
    void awaitPendingSignals(int count) {
        // Up to 500 single ticks of about 10 ms each. The count must then equal the expected count
        // exactly, not merely reach it.
        for (int i = 0; i < 500 && plugin().getPendingSignalCount() < count; i++) {
            settle(1);
        }
        assertEquals(count, plugin().getPendingSignalCount());
    }

    /** Writes the bundled config.yml, edited, into the data folder of a loaded, not yet enabled server. */
    void writeConfig(UnaryOperator<String> edit) throws IOException {
        // /config.yml must be on the test class path; a missing resource gives a null stream and
        // fails at readAllBytes.
        try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
            Files.createDirectories(dataFolder);
            Files.writeString(dataFolder.resolve("config.yml"), edit.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
    }

    /** How many items of the type the player holds. */
    int count(String player, Material material) {
        // Only storage slots are counted, and empty slots are null, so they are filtered out
        // before the type check.
        return Arrays.stream(player(player).getInventory().getStorageContents())
                .filter(stack -> stack != null && stack.getType() == material)
                .mapToInt(ItemStack::getAmount)
                .sum();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
