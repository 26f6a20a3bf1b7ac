// Stand-in (not Minecraft): a plain server that loads one plug-in jar, runs 20 ticks a second on its main
// thread and reads console lines (see README). Everything sent to the console or to a player is printed,
// colour codes stripped. Tests create it in-process and call the same methods that the console lines call.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.inventory.CraftMetaItem;

public final class StandInServer implements Server, ConsoleCommandSender {
    /** In [1.14, 1.16.5), so the GUI library writes names and lore through ItemMeta. */
    private static final String BUKKIT_VERSION = "1.16.4-R0.1-SNAPSHOT";

    private final File folder;
    private final PrintStream out;
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    private final Thread mainThread = Thread.currentThread();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final World world = () -> "world";
    /**
     * Every material but air gets this same plain meta, whereas a Bukkit server gives kinds such
     * as skulls or leather armour their own meta types.
     */
    private final ItemFactory itemFactory = material -> material == Material.AIR ? null : new CraftMetaItem();
    private JavaPlugin plugin;

    /** A server working in the folder (plug-in data under plugins/), printing to out; it registers its economy. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        // Loggers that are not the plug-in's own (Logger.getLogger(SomeClass.class.getName())) reach the console too.
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(printer("Server"));
        // A Bukkit server registers no Economy provider of its own; here one is always present, so
        // the plug-in finds an economy without a separate economy plug-in.
        servicesManager.register(Economy.class, new StandInEconomy());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar dynatrade-stubs.jar <plugin.jar> [folder]");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "run"), System.out);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        server.enable();
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = lines.readLine(); line != null; line = lines.readLine()) {
                    input.add(line);
                }
            } catch (Exception ignored) {
                // the end of input stops the server below
            }
            input.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        long waitUntil = 0;
        while (true) {
            long started = System.nanoTime();
            for (String line = null; server.scheduler.currentTick() >= waitUntil && (line = input.poll()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("stop")) {
                    server.stop();
                    System.exit(0);
                } else if (words[0].equals("wait") && words.length > 1) {
                    waitUntil = server.scheduler.currentTick() + Long.parseLong(words[1]);
                } else {
                    server.execute(line);
                }
            }
            server.tick();
            Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - started) / 1_000_000L));
        }
    }

    /** Loads the plug-in that plugin.yml in the class loader names, with its data folder plugins/<name>. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("no plugin.yml");
            }
            yaml.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger(description.getName()));
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getLogger("standin." + name);
        logger.setUseParentHandlers(false);
        for (Handler handler : logger.getHandlers()) {
            logger.removeHandler(handler);
        }
        logger.addHandler(printer(name));
        return logger;
    }

    /** A log handler that prints each record as "[LEVEL] [name] message", with its stack trace. */
    private Handler printer(String name) {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                StringBuilder line = new StringBuilder("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append('\n').append(trace.toString().stripTrailing());
                }
                print(line.toString());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
    }

    public void enable() {
        print("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), throwable);
            disable();
        }
    }

    /** Disables the plug-in: onDisable, then its tasks and listeners go. */
    public void disable() {
        if (plugin == null || !plugin.isEnabled()) {
            return;
        }
        print("Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        // Only tasks and listeners are dropped here; services the plug-in registered stay, whereas
        // Bukkit's plugin manager also unregisters a plug-in's services when it is disabled.
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
    }

    /** What the console line "stop" does: the players leave, the plug-in is disabled, the scheduler stops. */
    public void stop() {
        players.values().stream().filter(player -> player.online).toList().forEach(player -> quit(player.getName()));
        disable();
        scheduler.shutdown();
        print("Server stopped.");
    }

    /** One tick of the main thread: every sync task due runs. */
    public void tick() {
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** Prints a line, colour codes stripped, and keeps it for {@link #printed()}. */
    public void print(String line) {
        String plain = ChatColor.stripColor(line);
        synchronized (printed) {
            printed.add(plain);
            out.println(plain);
        }
    }

    /** Every line printed so far. */
    public List<String> printed() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    /** Runs one console line (README lists them; "wait" runs the ticks at once). */
    public void execute(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        print("> " + trimmed);
        String[] words = trimmed.split("\\s+");
        try {
            if (trimmed.startsWith("/")) {
                dispatch(this, trimmed.substring(1));
                return;
            }
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "op" -> player(words[1]).op = true;
                case "give" -> give(online(words[1]), Material.valueOf(words[2].toUpperCase(Locale.ROOT)), Integer.parseInt(words[3]));
                case "inv" -> printInventory(online(words[1]));
                case "money" -> money(online(words[1]), words.length > 2 ? Double.parseDouble(words[2]) : 0);
                case "view" -> view(online(words[1]));
                case "click" -> click(online(words[1]), Integer.parseInt(words[2]), words.length > 3 ? words[3] : "");
                case "close" -> close(online(words[1]));
                case "wait" -> tick(Integer.parseInt(words[1]));
                case "stop" -> stop();
                default -> {
                    StandInPlayer player = online(words[0]);
                    // A trailing space stays: "tab /sell " completes an empty first argument.
                    String rest = line.stripLeading().substring(words[0].length()).stripLeading();
                    if (rest.startsWith("tab ")) {
                        tabComplete(player, rest.substring(4).stripLeading());
                    } else if (rest.startsWith("/")) {
                        dispatch(player, rest.substring(1));
                    } else {
                        print("Unknown console line: " + trimmed);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException exception) {
            print("Bad console line: " + trimmed + " (" + exception.getMessage() + ")");
        }
    }

    private StandInPlayer player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new StandInPlayer(this, name));
    }

    /** The online player of that name. */
    public StandInPlayer online(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null || !player.online) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    public void join(String name) {
        StandInPlayer player = player(name);
        if (!player.online) {
            player.online = true;
            print(player.getName() + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
    }

    public void quit(String name) {
        StandInPlayer player = online(name);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        player.online = false;
        print(player.getName() + " left the game");
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = command(sender, label);
        if (command == null) {
            return;
        }
        try {
            if (!command.execute(sender, label, args)) {
                // Bukkit sends the usage only when it is not empty and splits it at line breaks;
                // here it goes out as one message whatever it holds.
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", throwable);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
    }

    /** The plug-in command of that label if the sender may run it; otherwise tells the sender why not. */
    private PluginCommand command(CommandSender sender, String label) {
        // Only the one loaded plug-in's commands exist, so built-in server commands such as /help
        // get the unknown-command reply.
        PluginCommand command = plugin != null && plugin.isEnabled() ? plugin.getCommand(label) : null;
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return null;
        }
        // The permission is checked here with a fixed reply, so a permission message set in
        // plugin.yml is not used for this denial, unlike on a Bukkit server.
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(ChatColor.RED + "You do not have permission to run /" + label + ".");
            return null;
        }
        return command;
    }

    private void tabComplete(StandInPlayer player, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] words = line.split(" ", -1);
        PluginCommand command = command(player, words[0].toLowerCase(Locale.ROOT));
        if (command != null) {
            List<String> completions = command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
            print("[" + player.getName() + "] tab: " + (completions == null ? "" : String.join(" ", completions)));
        }
    }

    private void give(StandInPlayer player, Material material, int amount) {
        int left = 0;
        for (int remaining = amount; remaining > 0; remaining -= material.getMaxStackSize()) {
            int stack = Math.min(remaining, material.getMaxStackSize());
            left += player.getInventory().addItem(new ItemStack(material, stack)).values().stream().mapToInt(ItemStack::getAmount).sum();
        }
        print("[" + player.getName() + "] got " + (amount - left) + " " + material + (left > 0 ? ", " + left + " did not fit" : ""));
    }

    private void printInventory(StandInPlayer player) {
        print("[" + player.getName() + "] inventory:");
        printSlots(player.getInventory());
    }

    private void money(StandInPlayer player, double deposit) {
        Economy economy = servicesManager.getRegistration(Economy.class).getProvider();
        if (deposit > 0) {
            economy.depositPlayer(player, deposit);
        }
        print("[" + player.getName() + "] balance: " + String.format(Locale.ROOT, "%.2f", economy.getBalance(player)));
    }

    private void view(StandInPlayer player) {
        if (!player.hasMenuOpen()) {
            print("[" + player.getName() + "] no menu open");
            return;
        }
        StandInInventory menu = (StandInInventory) player.getOpenInventory().getTopInventory();
        print("[" + player.getName() + "] menu: " + menu.getTitle());
        printSlots(menu);
    }

    private void printSlots(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) {
                continue;
            }
            StringBuilder line = new StringBuilder("  " + slot + ": " + item.getType() + " x" + item.getAmount());
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                line.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta != null && meta.hasLore()) {
                meta.getLore().forEach(lore -> line.append("\n      ").append(lore));
            }
            print(line.toString());
        }
    }

    private void click(StandInPlayer player, int slot, String how) {
        if (!player.hasMenuOpen()) {
            print("[" + player.getName() + "] no menu open");
            return;
        }
        ClickType click = switch (how.toLowerCase(Locale.ROOT)) {
            case "shift" -> ClickType.SHIFT_LEFT;
            case "right" -> ClickType.RIGHT;
            default -> ClickType.LEFT;
        };
        int slots = player.getOpenInventory().getTopInventory().getSize() + player.getInventory().getSize();
        if (slot < 0 || slot >= slots) {
            throw new IllegalArgumentException("slot " + slot + " is not in 0.." + (slots - 1));
        }
        InventoryAction action = click.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL;
        // This method moves no item itself, so after the event the inventories hold what any
        // listener left in them, whereas a Bukkit server carries out a click that is not
        // cancelled.
        pluginManager.callEvent(new InventoryClickEvent(player.getOpenInventory(), slot, click, action));
    }

    /** Closes the open menu; with none open, the player closes their own inventory screen. */
    private void close(StandInPlayer player) {
        if (player.hasMenuOpen()) {
            player.closeInventory();
        } else {
            pluginManager.callEvent(new InventoryCloseEvent(player.getOpenInventory()));
        }
    }

    boolean isGrantedByDefault(String permission) {
        return plugin != null && plugin.getDescription().isGrantedByDefault(permission);
    }

    JavaPlugin plugin() {
        return plugin;
    }

    World world() {
        return world;
    }

    @Override
    public String getBukkitVersion() {
        return BUKKIT_VERSION;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandInInventory(holder, InventoryType.CHEST, size, title);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(player -> player.online && player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot: players who join or quit afterwards are not reflected in it, unlike
        // the live view that a Bukkit server returns.
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public boolean isPrimaryThread() {
        // This is true only on the thread that constructed the server, yet sync tasks run on
        // whatever thread calls tick(); on a Bukkit server sync tasks always run on the primary
        // thread.
        return Thread.currentThread() == mainThread;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
