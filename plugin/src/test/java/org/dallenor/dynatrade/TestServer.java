package org.dallenor.dynatrade;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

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
        mark = server.printed().size();
        for (String line : lines) {
            server.execute(line);
        }
        return this;
    }

    /** What was printed since the last {@link #run}. */
    List<String> output() {
        List<String> printed = server.printed();
        return printed.subList(Math.min(mark, printed.size()), printed.size());
    }

    String text() {
        return String.join("\n", output());
    }

    /** Ticks (and lets async work run) until a line printed since the last run matches; fails after ~10 s. */
    String awaitLine(Predicate<String> match) {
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

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
