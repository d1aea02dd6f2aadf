/*
 * Starts the crates plugin. On enable it merges and loads the config, messages and gui files,
 * picks a storage backend from storage.type, builds the managers and registers listeners and the
 * two commands. It then hands crate loading, hologram and particle start-up and loading of online
 * players to the global scheduler; ready() turns true only once that task ends. Each component
 * gets this plugin and can reach the others through the accessors at the end. reloadAll closes
 * menus and re-runs config, key and crate loading, and onDisable tears down with data.shutdown
 * last.
 */
package com.dralario.crates;

import com.dralario.crates.cmd.AdminCommand;
import com.dralario.crates.cmd.CratesCommand;
import com.dralario.crates.crate.CrateManager;
import com.dralario.crates.crate.Schedule;
import com.dralario.crates.data.DataManager;
import com.dralario.crates.data.MySqlStorage;
import com.dralario.crates.data.SqliteStorage;
import com.dralario.crates.data.Storage;
import com.dralario.crates.data.YamlStorage;
import com.dralario.crates.editor.ChatInput;
import com.dralario.crates.fx.ParticleManager;
import com.dralario.crates.gui.Menu;
import com.dralario.crates.holo.HologramManager;
import com.dralario.crates.hook.PapiExpansion;
import com.dralario.crates.key.KeyManager;
import com.dralario.crates.listener.CrateBlockListener;
import com.dralario.crates.listener.PlayerListener;
import com.dralario.crates.listener.ProtectListener;
import com.dralario.crates.open.AnimationSession;
import com.dralario.crates.open.OpenService;
import com.dralario.crates.util.ConfigUpdater;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Tasks;
import com.dralario.crates.util.Text;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.java.JavaPlugin;

public final class GokilCrates extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so get() returns null
     * before enable and after disable.
     */
    private static GokilCrates instance;

    private final Msg msg = new Msg(this);
    /**
     * Replaced on every loadConfigFiles call; bundled gui.yml values act as defaults and fill
     * unset leaves.
     */
    private YamlConfiguration gui;

    private DataManager data;
    private CrateManager crates;
    private KeyManager keys;
    private OpenService open;
    private HologramManager holograms;
    private ParticleManager particles;
    private ChatInput chat;
    /**
     * Assigned only after register() succeeds, so onDisable unregisters only a hook that really
     * registered.
     */
    private Object papi;          // PapiExpansion or null
    private Tasks.Handle autosave;
    /**
     * Turns true only at the end of the deferred global task, after crates, holograms, particles
     * and online player data have started. Nothing shown resets it.
     */
    private boolean ready;

    public static GokilCrates get() { return instance; }

    @Override
    public void onEnable() {
        instance = this;
        Tasks.init(this);
        Items.setLogger(getLogger());

        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        // Runs ConfigUpdater and reloadConfig, so the storage settings read below come from the
        // updated config.yml.
        loadConfigFiles();

        // storage
        String type = getConfig().getString("storage.type", "YAML").toUpperCase(Locale.ROOT);
        Storage storage;
        try {
            // The type is upper-cased first, so "sqlite" matches SQLITE. MARIADB shares the MySQL
            // backend, and any unknown value falls to YAML.
            switch (type) {
                case "MYSQL", "MARIADB" -> storage = new MySqlStorage(getConfig().getConfigurationSection("storage.mysql"));
                case "SQLITE" -> storage = new SqliteStorage(getDataFolder(), getConfig().getString("storage.sqlite.file", "data.db"));
                default -> {
                    // Rewritten so the log line below reports YAML rather than the unknown value.
                    type = "YAML";
                    storage = new YamlStorage(getDataFolder());
                }
            }
        } catch (Exception e) {
            // A constructor failure disables the plugin and returns before any manager is built,
            // so those fields stay null; the null checks in onDisable and logLine rely on this.
            getLogger().log(Level.SEVERE, "Could not start " + type + " storage. "
                    + "GokilCrates is disabled to protect player data.", e);
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Storage: " + type);

        data = new DataManager(this, storage);
        crates = new CrateManager(this);
        keys = new KeyManager(this);
        open = new OpenService(this);
        holograms = new HologramManager(this);
        particles = new ParticleManager(this);
        chat = new ChatInput(this);
        // Keys load synchronously here, unlike crates.load, which waits for the global task.
        keys.load();
        keys.loadLedger();

        // listeners & commands
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new CrateBlockListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ProtectListener(this), this);
        Bukkit.getPluginManager().registerEvents(chat, this);

        AdminCommand admin = new AdminCommand(this);
        PluginCommand gok = getCommand("gokilcrates");
        // getCommand returns null for a command the plugin descriptor doesn't declare; the command
        // is then left unwired without a message.
        if (gok != null) { gok.setExecutor(admin); gok.setTabCompleter(admin); }
        CratesCommand pub = new CratesCommand(this);
        PluginCommand c = getCommand("crates");
        if (c != null) { c.setExecutor(pub); c.setTabCompleter(pub); }

        // Crate blocks live in world chunks, so crate state loads on the global scheduler.
        Tasks.global(() -> {
            crates.load();
            holograms.start();
            particles.start();
            // Players already online when the plugin enables have their data loaded here, by id
            // and name.
            for (Player p : Bukkit.getOnlinePlayers()) data.loadAsync(p.getUniqueId(), p.getName());
            ready = true;
        });

        // hooks
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // Set before the registration attempt, so Text keeps resolving placeholders even if
            // the expansion fails to register.
            Text.setPapi(true);
            // Isolated: a hook failure must never abort startup — and must surface, not be swallowed.
            try {
                PapiExpansion exp = new PapiExpansion(this);
                exp.register();
                papi = exp;
            } catch (Throwable t) {
                getLogger().warning("PlaceholderAPI hook failed: " + t);
            }
        }

        // Clamped to at least 10 seconds and turned into ticks at 20 per second: the default 60
        // gives 1200 ticks, and 5 becomes 10, or 200 ticks. The same value serves as both first
        // delay and period.
        int autoSec = Math.max(10, getConfig().getInt("storage.autosave-seconds", 60));
        autosave = Tasks.globalTimer(data::saveDirty, autoSec * 20L, autoSec * 20L);

        getLogger().info("GokilCrates " + getDescription().getVersion() + " by Dralario enabled.");
    }

    @Override
    public void onDisable() {
        // The timer is cancelled first, so saveDirty can't run again while teardown proceeds
        // toward data.shutdown.
        if (autosave != null) autosave.cancel();
        if (open != null) open.finishAll();
        // On Folia closing an inventory must run on the player's region thread, so it is
        // skipped at shutdown.
        if (!Tasks.folia()) {
            for (Player p : Bukkit.getOnlinePlayers()) {
                // Only inventories whose holder is a Menu are closed; other open inventories stay.
                if (p.getOpenInventory().getTopInventory().getHolder() instanceof Menu) p.closeInventory();
            }
        }
        if (holograms != null) holograms.stop();
        if (particles != null) particles.stop();
        if (papi instanceof PapiExpansion px) try { px.unregister(); } catch (Throwable ignored) {}
        // Shutdown of the data layer comes last among the managers, after sessions are finished
        // and display tasks stopped.
        if (data != null) data.shutdown();
        instance = null;
    }

    private void loadConfigFiles() {
        for (String f : new String[]{"config.yml", "messages.yml", "gui.yml"}) {
            // Each bundled file is merged into the data folder before anything is read.
            ConfigUpdater.update(this, f);
        }
        reloadConfig();

        // Schedule timezone: an unparseable zone is reported and falls back to the server
        // timezone. Applied here so a reload picks it up.
        String tz = getConfig().getString("schedule.timezone");
        try {
            // A missing or empty value means the system zone. ZoneId.of throws for an id it can't
            // parse, and that is caught below.
            Schedule.defaultZone = (tz == null || tz.isEmpty()) ? ZoneId.systemDefault() : ZoneId.of(tz);
        } catch (Exception badZone) {
            getLogger().warning("Unknown schedule.timezone '" + tz + "', using the server timezone.");
            Schedule.defaultZone = ZoneId.systemDefault();
        }

        // Messages load after the config so a reload picks up both together.
        msg.load();

        java.io.File guiFile = new java.io.File(getDataFolder(), "gui.yml");
        // saveResource with false never overwrites a user's edited gui.yml.
        if (!guiFile.exists()) saveResource("gui.yml", false);
        gui = YamlConfiguration.loadConfiguration(guiFile);
        try (var reader = new java.io.InputStreamReader(getResource("gui.yml"), java.nio.charset.StandardCharsets.UTF_8)) {
            YamlConfiguration guiDef = YamlConfiguration.loadConfiguration(reader);
            gui.setDefaults(guiDef);
            // Copy built-in leaves that the user file doesn't set so new GUI options arrive automatically.
            for (String key : guiDef.getKeys(true)) {
                if (guiDef.isConfigurationSection(key) || gui.isSet(key)) continue;
                gui.set(key, guiDef.get(key));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Storage isn't rebuilt and the ledger isn't reloaded, so storage settings take effect only on
     * enable.
     */
    public void reloadAll() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Closing runs on each player's own entity scheduler.
            Tasks.onEntity(p, () -> {
                var h = p.getOpenInventory().getTopInventory().getHolder();
                // Animation sessions are left open so openings in progress can finish.
                if (h instanceof Menu && !(h instanceof AnimationSession)) p.closeInventory();
            });
        }
        // Config load + crate/block work runs on the global scheduler.
        Tasks.onGlobal(() -> {
            // Reapplies the schedule timezone, messages and gui along with config.yml.
            loadConfigFiles();
            keys.load();
            crates.load();
            holograms.start();
            particles.start();
        });
    }

    // --- monthly log (async) ---
    public void logLine(String line) {
        // Skips logging when settings.log-to-file is false (it defaults to true) or when storage
        // never started.
        if (!getConfig().getBoolean("settings.log-to-file", true) || data == null) return;
        java.text.SimpleDateFormat ts = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The yyyy-MM part of the name gives one log file per month.
        java.io.File file = new java.io.File(getDataFolder(),
                "logs/gokilcrates-" + new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date()) + ".log");
        // The timestamp and file path are fixed on the calling thread at call time, so a delayed
        // write still carries the call's time.
        String entry = "[" + ts.format(new java.util.Date()) + "] " + line + System.lineSeparator();
        // Write errors are ignored so they can't break the async worker.
        data.async(() -> {
            try {
                // Creates the logs folder on first use.
                file.getParentFile().mkdirs();
                // CREATE plus APPEND starts the monthly file if missing and otherwise adds to its
                // end.
                java.nio.file.Files.write(file.toPath(), entry.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (Exception ignored) {}
        });
    }

    public boolean ready() { return ready; }
    public Msg msg() { return msg; }
    public YamlConfiguration gui() { return gui; }
    public DataManager data() { return data; }
    public CrateManager crates() { return crates; }
    public KeyManager keys() { return keys; }
    public OpenService open() { return open; }
    public HologramManager holograms() { return holograms; }
    public ParticleManager particles() { return particles; }
    public ChatInput chat() { return chat; }
}
