// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server: loads the plug-in named by plugin.yml on the class path, ticks a main
 * thread, holds players and one world, and runs console lines. Everything it prints goes to
 * standard output and into a log that tests can read.
 */
public final class StandinServer implements Server {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static volatile StandinServer loading;

    private final File folder;
    private final List<String> log = new ArrayList<>();
    private volatile int runStart;
    private volatile boolean stopped;
    final StandinScheduler scheduler = new StandinScheduler(this);
    final StandinPluginManager pluginManager = new StandinPluginManager(this);
    final StandinConsole console = new StandinConsole(this);
    final StandinWorld world = new StandinWorld(this, "world");
    private final Console verbs = new Console(this);
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    /** Every player who ever joined in this folder: UUID to name. */
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private PluginDescriptionFile loadingDescription;
    private JavaPlugin plugin;

    private StandinServer(File folder) {
        this.folder = folder.getAbsoluteFile();
    }

    /** Starts a server in the folder, loads and enables the plug-in, and returns when it is enabled. */
    public static StandinServer start(File folder) {
        StandinServer server = new StandinServer(folder);
        server.folder.mkdirs();
        server.loadKnown();
        Bukkit.setServer(server);
        PlaceholderAPI.reset();
        server.scheduler.startMainThread();
        server.call(() -> {
            server.loadPlugin();
            return null;
        });
        // The console is read only after the first tick, so the tasks scheduled in onEnable have run.
        server.waitTicks(1);
        return server;
    }

    /** Disables the plug-in on the main thread and stops ticking. */
    public void stop() {
        if (stopped) return;
        call(() -> {
            info("Stopping the server");
            if (plugin != null) pluginManager.disablePlugin(plugin);
            for (StandinPlayer p : online) p.saveInventory();
            return null;
        });
        stopped = true;
        scheduler.stopMainThread();
        info("Server stopped");
    }

    /** Runs one console line exactly as typed at the console; returns the lines printed meanwhile. */
    public List<String> run(String line) {
        int from;
        synchronized (log) {
            from = log.size();
            runStart = from;
        }
        verbs.run(line);
        synchronized (log) {
            return new ArrayList<>(log.subList(from, log.size()));
        }
    }

    /** Runs the task on the main thread and waits for its result. */
    public <T> T call(Callable<T> task) {
        return scheduler.call(task);
    }

    /** Waits until the given number of ticks has passed. */
    public void waitTicks(long ticks) {
        scheduler.awaitTicks(ticks);
    }

    // ------------------------------------------------------------------ output

    /** Prints a line (colour codes stripped) to standard output and the log. */
    public void print(String line) {
        String clean = strip(line);
        synchronized (log) {
            log.add(clean);
            System.out.println(clean);
            log.notifyAll();
        }
    }

    /** Every line printed so far. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public int logSize() {
        synchronized (log) {
            return log.size();
        }
    }

    /** Waits for a line printed since the last run(...) started; null on timeout. */
    public String awaitLine(Predicate<String> test, long timeoutMs) {
        return awaitLine(runStart, test, timeoutMs);
    }

    /** Waits for a line printed at log index from or later; null on timeout. */
    public String awaitLine(int from, Predicate<String> test, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            int i = from;
            while (true) {
                for (; i < log.size(); i++) {
                    if (test.test(log.get(i))) return log.get(i);
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    log.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** Removes section-sign colour codes, including the §x hex form. */
    public static String strip(String text) {
        return text == null ? "null" : text.replaceAll("§[0-9a-fA-Fk-orK-ORxX]", "");
    }

    void info(String message) {
        log(Level.INFO, null, message, null);
    }

    void log(Level level, String name, String message, Throwable error) {
        print("[" + LocalTime.now().format(TIME) + " " + level.getName() + "] "
                + (name == null ? "" : "[" + name + "] ") + message);
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            for (String line : trace.toString().split("\\R")) print(line);
        }
    }

    /** A logger whose records are printed as "[HH:mm:ss LEVEL] [name] message". */
    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log(record.getLevel(), name, formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return logger;
    }

    // ------------------------------------------------------------------ plug-in loading

    /** The server whose plug-in is being created right now; read by JavaPlugin's constructor. */
    public static StandinServer loading() {
        return loading;
    }

    public PluginDescriptionFile loadingDescription() {
        return loadingDescription;
    }

    public File getFolder() {
        return folder;
    }

    /** The loaded plug-in, or null when loading failed. */
    public JavaPlugin plugin() {
        return plugin;
    }

    private void loadPlugin() {
        InputStream in = StandinServer.class.getClassLoader().getResourceAsStream("plugin.yml");
        if (in == null) {
            log(Level.SEVERE, null, "No plugin.yml on the class path", null);
            return;
        }
        PluginDescriptionFile description;
        try (in) {
            description = new PluginDescriptionFile(in);
        } catch (Exception e) {
            log(Level.SEVERE, null, "Could not read plugin.yml", e);
            return;
        }
        String full = description.getName() + " v" + description.getVersion();
        info("Loading " + full);
        try {
            loading = this;
            loadingDescription = description;
            Class<?> main = Class.forName(description.getMain());
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            log(Level.SEVERE, null, "Could not load " + full, t);
            return;
        } finally {
            loading = null;
        }
        description.getCommands().forEach((name, settings) -> {
            List<String> aliases = new ArrayList<>();
            Object a = settings.get("aliases");
            if (a instanceof List<?> list) list.forEach(x -> aliases.add(String.valueOf(x)));
            else if (a != null) aliases.add(String.valueOf(a));
            Object permission = settings.get("permission");
            Object usage = settings.get("usage");
            PluginCommand command = new PluginCommand(name, aliases,
                    permission == null ? null : String.valueOf(permission),
                    usage == null ? null : String.valueOf(usage), plugin);
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        });
        for (Permission permission : description.getPermissions()) {
            if (pluginManager.getPermission(permission.getName()) == null) pluginManager.addPermission(permission);
        }
        try {
            plugin.onLoad();
            info("Enabling " + full);
            plugin.setEnabled(true);
        } catch (Throwable t) {
            log(Level.SEVERE, null, "Error occurred while enabling " + full, t);
            pluginManager.disablePlugin(plugin);
        }
    }

    /** The plugin.yml command with this name or alias ("plugin:name" works too), or null. */
    public PluginCommand getPluginCommand(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        int colon = key.indexOf(':');
        if (colon >= 0 && plugin != null && key.substring(0, colon).equals(plugin.getName().toLowerCase(Locale.ROOT))) {
            key = key.substring(colon + 1);
        }
        return commands.get(key);
    }

    // ------------------------------------------------------------------ commands

    /** Runs a command line (without "/") for the sender; false for unknown commands. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = parts.length == 0 ? null : getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        JavaPlugin owner = (JavaPlugin) command.getPlugin();
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + owner.getName()
                    + " - plugin is disabled.");
            return true;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        try {
            boolean done = command.getExecutor() != null
                    && command.getExecutor().onCommand(sender, command, label, args);
            if (!done && command.getUsage() != null) {
                for (String line : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
            }
        } catch (Throwable t) {
            log(Level.SEVERE, null, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + owner.getName() + " v" + owner.getDescription().getVersion(), t);
            sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The completions for a partial command line (without "/"), as a client would ask for them. */
    public List<String> tabComplete(CommandSender sender, String partial) {
        String[] parts = partial.split(" ", -1);
        List<String> out = new ArrayList<>();
        if (parts.length == 1) {
            for (String name : commands.keySet()) if (name.startsWith(parts[0].toLowerCase(Locale.ROOT))) out.add(name);
            return out;
        }
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || command.getTabCompleter() == null || !command.getPlugin().isEnabled()) return out;
        List<String> found = command.getTabCompleter().onTabComplete(sender, command,
                parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        return found == null ? out : found;
    }

    // ------------------------------------------------------------------ players

    /** The online player with this name (any case), or null. */
    public StandinPlayer player(String name) {
        for (StandinPlayer p : online) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    boolean isKnown(UUID id) {
        synchronized (known) {
            return known.containsKey(id);
        }
    }

    void addOnline(StandinPlayer player) {
        online.add(player);
        synchronized (known) {
            known.put(player.getUniqueId(), player.getName());
            saveKnown();
        }
    }

    void removeOnline(StandinPlayer player) {
        online.remove(player);
    }

    private File knownFile() {
        return new File(folder, "known-players.txt");
    }

    private void loadKnown() {
        try {
            if (!knownFile().exists()) return;
            for (String name : Files.readAllLines(knownFile().toPath(), StandardCharsets.UTF_8)) {
                if (!name.isBlank()) known.put(uuidOf(name.trim()), name.trim());
            }
        } catch (IOException e) {
            log(Level.WARNING, null, "Could not read " + knownFile(), e);
        }
    }

    private void saveKnown() {
        try {
            Files.write(knownFile().toPath(), known.values(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log(Level.WARNING, null, "Could not write " + knownFile(), e);
        }
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    public Player getPlayer(UUID id) {
        for (StandinPlayer p : online) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public Player getPlayerExact(String name) {
        return player(name);
    }

    /** Every player who ever joined; online ones as their Player. */
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> out = new ArrayList<>();
        synchronized (known) {
            known.forEach((id, name) -> {
                Player p = getPlayer(id);
                out.add(p != null ? p : new StandinOfflinePlayer(this, id, name));
            });
        }
        return out.toArray(new OfflinePlayer[0]);
    }

    /** Sends the message to every player and the console; returns the number of players. */
    public int broadcastMessage(String message) {
        for (StandinPlayer p : online) p.sendMessage(message);
        console.sendMessage(message);
        return online.size();
    }

    // ------------------------------------------------------------------ the rest of the server

    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    public StandinScheduler getScheduler() {
        return scheduler;
    }

    public StandinConsole getConsoleSender() {
        return console;
    }

    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new StandinInventory(holder, size, title, "CHEST");
    }

    public StandinWorld world() {
        return world;
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public List<World> getWorlds() {
        return List.of(world);
    }
}
