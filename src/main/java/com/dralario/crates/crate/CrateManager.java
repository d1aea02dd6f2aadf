package com.dralario.crates.crate;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.util.CowMap;
import com.dralario.crates.util.Tasks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * Loads crate definitions from crates/*.yml and the crate block network from locations.yml.
 */
public final class CrateManager {

    /** A placed crate block, identified by world + block coordinates. */
    public static final class CrateBlock {
        /**
         * The crate id keeps the case it was set with, but the key lowercases the world name, so
         * two blocks whose world names differ only in case share one slot.
         */
        public final String crate, world;
        public final int x, y, z;
        private final String key;

        public CrateBlock(String crate, String world, int x, int y, int z) {
            this.crate = crate;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.key = key(world, x, y, z);
        }

        public String key() {
            return key;
        }

        /**
         * Example: world "World" at 10, 64, -5 gives "world;10;64;-5". blockAt and removeBlock
         * build the same string, so this format must stay in step with them.
         */
        static String key(String world, int x, int y, int z) {
            return world.toLowerCase(Locale.ROOT) + ";" + x + ";" + y + ";" + z;
        }

        public Location location() {
            World w = Bukkit.getWorld(world);
            // Null while the world is not loaded.
            return w == null ? null : new Location(w, x, y, z);
        }
    }

    private final GokilCrates plugin;
    private final File folder;
    private final Map<String, Crate> crates = new CowMap<>();          // lowercase id -> crate
    private final Map<String, CrateBlock> blocks = new CowMap<>();     // key -> block

    /**
     * Packed coordinate set over {@link #blocks} so the block-break / interact listeners
     * can reject the vast majority of blocks without building a string key and hashing it.
     */
    private volatile Set<Long> blockPositions = new HashSet<>();

    public CrateManager(GokilCrates plugin) {
        this.plugin = plugin;
        this.folder = new File(plugin.getDataFolder(), "crates");
    }

    // ----------------------------------------------------------- loading

    public void load() {
        // Drain any background writes first so a reload can't read a half-written file.
        try {
            // Waits at most 10 seconds. A timeout or failure is ignored and the reload goes ahead
            // anyway.
            plugin.data().submit(() -> null).get(10, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        }

        // Crates are dropped before the files are re-read, so get() returns null for every id
        // until the loop below refills the map.
        crates.clear();
        installExamples();
        Milestone.Mode defaultMode;
        try {
            // An unknown default-mode value falls back to FORCE instead of failing the load.
            defaultMode = Milestone.Mode.valueOf(
                    plugin.getConfig().getString("milestones.default-mode", "FORCE").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            defaultMode = Milestone.Mode.FORCE;
        }

        // Only *.yml files count, in any case. ".examples", ".tmp" files and ".deleted-<millis>"
        // backups never match.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files != null) {
            // Sorting fixes the load order. When two file names differ only in case, the later one
            // in sorted order wins the lowercase key.
            Arrays.sort(files);
            for (File file : files) {
                // Strips ".yml" and keeps the file's case, so "VIPCrate.yml" becomes id
                // "VIPCrate".
                String id = file.getName().substring(0, file.getName().length() - 4);
                try {
                    YamlConfiguration cfg = new YamlConfiguration();
                    cfg.load(file);
                    crates.put(id.toLowerCase(Locale.ROOT), new Crate(id, file, cfg, defaultMode));
                } catch (Exception ex) {
                    // A broken file is only logged, and the other crates still load.
                    plugin.getLogger().severe("Could not load crate " + file.getName() + ": " + ex.getMessage());
                }
            }
        }

        // Blocks are loaded even when they name a crate that did not load.
        loadBlocks();
        plugin.getLogger().info("Loaded " + crates.size() + " crate(s) and " + blocks.size() + " crate block(s).");
        changed();
    }

    /**
     * The example crates a fresh install should get out of the box. Each one is
     * offered at most once: names listed in .examples are never installed again, so
     * the file can be renamed, edited, or deleted freely without the plugin putting it
     * back. An example whose file already exists is only recorded, not overwritten.
     */
    private static final String[] EXAMPLES = {"ExampleCrate", "VIPCrate"};

    private void installExamples() {
        // Checked before mkdirs so a fresh install can be told apart from an existing folder.
        boolean existing = folder.exists();
        folder.mkdirs();
        File done = new File(folder, ".examples");
        Set<String> offered = new LinkedHashSet<>();
        try {
            if (done.exists()) {
                for (String line : Files.readAllLines(done.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.trim().isEmpty()) offered.add(line.trim());
                }
            } else if (existing) {
                // An existing crates folder without .examples counts ExampleCrate as already offered.
                offered.add("ExampleCrate");
            }
            // Forces .examples to be created on first run, even when nothing new is offered.
            boolean wrote = !done.exists();

            for (String name : EXAMPLES) {
                if (offered.contains(name)) continue;
                // The file is copied only if it is absent and bundled. Either way the name is
                // recorded, so it is never offered again.
                boolean bundled;
                try (InputStream in = plugin.getResource("crates/" + name + ".yml")) {
                    bundled = in != null;
                }
                if (!new File(folder, name + ".yml").exists() && bundled) {
                    plugin.saveResource("crates/" + name + ".yml", false);
                    if (existing) {
                        plugin.getLogger().info("Added the example crate " + name + " (crates/" + name
                                + ".yml). Delete it if you don't want it; it won't come back.");
                    }
                }
                offered.add(name);
                wrote = true;
            }
            // The LinkedHashSet keeps the previously recorded names first, in file order.
            if (wrote) Files.write(done.toPath(), offered, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not install the example crates: " + ex.getMessage());
        }
    }

    private void loadBlocks() {
        blocks.clear();
        File f = new File(plugin.getDataFolder(), "locations.yml");
        if (!f.exists()) return;
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
        for (String line : cfg.getStringList("blocks")) {
            String[] p = line.split(";");
            // Needs exactly crate;world;x;y;z. Any other field count is skipped without a log, as
            // is a non-numeric coordinate below.
            if (p.length != 5) continue;
            try {
                CrateBlock block = new CrateBlock(p[0], p[1], Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]));
                blocks.put(block.key(), block);
            } catch (NumberFormatException ignored) {
            }
        }
        // The fast-reject index has to be rebuilt after every change to blocks, or blockAt misses
        // new blocks.
        indexBlocks();
    }

    /** Packs x/z in 26 bits each (Minecraft's horizontal range +-3e7) and y in 12. */
    private static long position(int x, int y, int z) {
        // Bits 38-63 hold x, bits 12-37 hold z and bits 0-11 hold y. Negative values are masked
        // two's complement, so y=-64 stores as 4032. The world is not encoded and out-of-range
        // values wrap, so positions can collide. A collision only lets a block through to the full
        // key lookup in blockAt.
        return (((long) x & 0x3FFFFFFL) << 38) | (((long) z & 0x3FFFFFFL) << 12) | ((long) y & 0xFFFL);
    }

    private void indexBlocks() {
        Set<Long> set = new HashSet<>();
        for (CrateBlock b : blocks.values()) set.add(position(b.x, b.y, b.z));
        // Builds a new set and swaps the volatile reference, so readers never see a half-filled
        // set.
        blockPositions = set;
    }

    private void saveBlocks() {
        // The index is updated before the async write, so lookups see the change immediately.
        indexBlocks();
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.options().header("GokilCrates crate blocks: crate;world;x;y;z. Use /gcrates set and /gcrates remove in game.");
        List<String> lines = new ArrayList<>();
        for (CrateBlock b : blocks.values()) {
            lines.add(b.crate + ";" + b.world + ";" + b.x + ";" + b.y + ";" + b.z);
        }
        cfg.set("blocks", lines);
        changed();
        // Serialized on the calling thread. The async task only writes this snapshot string, never
        // the live config.
        String contents = cfg.saveToString();
        File dest = new File(plugin.getDataFolder(), "locations.yml");
        plugin.data().async(() -> writeFile(dest, contents));
    }

    // ----------------------------------------------------------- queries

    public Crate get(String id) {
        return id == null ? null : crates.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<Crate> all() {
        return Collections.unmodifiableCollection(crates.values());
    }

    public List<String> ids() {
        List<String> out = new ArrayList<>();
        for (Crate c : crates.values()) out.add(c.id);
        return out;
    }

    public CrateBlock blockAt(Block block) {
        // Cheap reject for the common case: most blocks broken or clicked are not crates.
        if (!blockPositions.contains(position(block.getX(), block.getY(), block.getZ())))
            return null;
        // A false positive from the packed index is settled here by the world-qualified key.
        return blocks.get(CrateBlock.key(block.getWorld().getName(), block.getX(), block.getY(), block.getZ()));
    }

    /** All registered crate blocks. Unmodifiable. */
    public Collection<CrateBlock> blocks() {
        return Collections.unmodifiableCollection(blocks.values());
    }

    // ----------------------------------------------------------- editing

    public void setBlock(Block block, Crate crate) {
        // Replaces any existing crate block at the same world and position.
        CrateBlock b = new CrateBlock(crate.id, block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
        blocks.put(b.key(), b);
        saveBlocks();
        plugin.holograms().refresh();
    }

    public boolean removeBlock(Block block) {
        CrateBlock removed = blocks.remove(CrateBlock.key(block.getWorld().getName(), block.getX(), block.getY(), block.getZ()));
        if (removed == null) return false;
        saveBlocks();
        plugin.holograms().refresh();
        return true;
    }

    /** Adds or replaces the given blocks in one save. */
    public void replaceBlocks(List<CrateBlock> network) {
        // Unlike setBlock, this does not refresh holograms.
        for (CrateBlock b : network) blocks.put(b.key(), b);
        saveBlocks();
    }

    /** Writes a crate's in-memory config to disk and reloads the crate object. */
    public Crate save(Crate crate) {
        // Snapshots the config before the async write. Callers must use the returned Crate,
        // because the passed one is replaced in the map.
        String contents = crate.cfg.saveToString();
        File dest = crate.file;
        plugin.data().async(() -> writeFile(dest, contents));
        return reloadOne(crate.id, crate.file, crate.cfg);
    }

    private Crate reloadOne(String id, File file, YamlConfiguration cfg) {
        Milestone.Mode mode;
        try {
            mode = Milestone.Mode.valueOf(
                    plugin.getConfig().getString("milestones.default-mode", "FORCE").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            mode = Milestone.Mode.FORCE;
        }
        // Round-trip through a string so the live crate config is a distinct, fully
        // parsed object rather than the editor's in-progress tree.
        YamlConfiguration parsed = new YamlConfiguration();
        try {
            parsed.loadFromString(cfg.saveToString());
        } catch (Exception e) {
            // If the round trip fails, the live crate shares the editor's config object.
            parsed = cfg;
        }
        Crate reloaded = new Crate(id, file, parsed, mode);
        crates.put(id.toLowerCase(Locale.ROOT), reloaded);
        rebuildRanks();
        plugin.holograms().refresh();
        changed();
        return reloaded;
    }

    private void changed() {
        rebuildRanks();
        // Permission registration is handed to Tasks.onGlobal instead of running inline.
        Tasks.onGlobal(this::refreshPermissions);
    }

    // ----------------------------------------- rank crates / opening permissions

    /** Permissions registered by name, kept to detect removals. */
    private final Set<String> registeredPerms = new HashSet<>();
    /**
     * An empty string means no warning is currently being reported.
     */
    private String lastRankWarning = "";

    /**
     * The opening permission node for a crate.
     * <p>
     * Crates with a {@code permission} are "rank" crates; only the first
     * {@code rank-crates.max} of them can be opened, the rest are over the limit.
     * Crates without one are unaffected.
     */
    public static String openPermission(Crate crate) {
        // Every crate gets this node, whether or not it has a permission, e.g. id "VIPCrate" gives
        // "gokilcrates.open.vipcrate".
        return "gokilcrates.open." + crate.id.toLowerCase(Locale.ROOT);
    }

    /** 0 from the config means "no limit". */
    public int rankLimit() {
        // Negative values also mean no limit, because callers only apply max > 0.
        return plugin.getConfig().getInt("rank-crates.max", 3);
    }

    /** Crates that carry a permission, i.e. the ones counted against the limit. */
    public List<Crate> rankCrates() {
        return rankCache;
    }

    private volatile List<Crate> rankCache = Collections.emptyList();

    private volatile Set<String> overLimit = new HashSet<>();

    private void rebuildRanks() {
        List<Crate> list = new ArrayList<>();
        for (Crate c : crates.values()) if (!c.permission.isEmpty()) list.add(c);
        // The ones over the limit are decided alphabetically by lowercase id. With max 3 and rank
        // crates a, b, c, d, only d is over.
        list.sort(Comparator.comparing(c -> c.id.toLowerCase(Locale.ROOT)));
        rankCache = Collections.unmodifiableList(list);
        // Rank crates beyond the limit, by lowercase id.
        Set<String> over = new HashSet<>();
        int max = rankLimit();
        if (max > 0) {
            for (int i = max; i < list.size(); i++) over.add(list.get(i).id.toLowerCase(Locale.ROOT));
        }
        overLimit = over;
    }

    /** True if this crate is a rank crate beyond the first {@code rank-crates.max}. */
    public boolean overRankLimit(Crate crate) {
        return !overLimit.isEmpty() && overLimit.contains(crate.id.toLowerCase(Locale.ROOT));
    }

    private void refreshPermissions() {
        PluginManager pm = Bukkit.getPluginManager();
        try {
            Permission parent = pm.getPermission("gokilcrates.open.*");
            if (parent == null) {
                // Defaults to TRUE, so everyone can open every crate unless a permission plugin
                // denies it.
                parent = new Permission("gokilcrates.open.*", "Open every crate", PermissionDefault.TRUE);
                pm.addPermission(parent);
            }

            boolean changedParent = false;
            Set<String> wanted = new HashSet<>();
            for (Crate c : crates.values()) {
                String node = openPermission(c);
                wanted.add(node);
                // Only nodes created here are attached to the parent. A node that already exists
                // is left as it is.
                if (pm.getPermission(node) == null) {
                    Permission p = new Permission(node, "Open the crate " + c.id, PermissionDefault.TRUE);
                    pm.addPermission(p);
                    p.addParent(parent, true);
                    changedParent = true;
                }
            }
            // Forget crates that no longer exist.
            for (String old : registeredPerms) {
                if (wanted.contains(old)) continue;
                parent.getChildren().remove(old);
                pm.removePermission(old);
                changedParent = true;
            }
            // Recalculates the parent only when a child was added or removed.
            if (changedParent) parent.recalculatePermissibles();
            registeredPerms.clear();
            registeredPerms.addAll(wanted);
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not register crate permissions: " + ex.getMessage());
        }
        // Runs even if registration failed.
        warnIfTooMany();
    }

    /** Warns when rank crates exceed the limit, only when the warning text changes. */
    private void warnIfTooMany() {
        int max = rankLimit();
        List<Crate> ranks = rankCrates();
        String warning = "";
        if (max > 0 && ranks.size() > max) {
            List<String> extra = new ArrayList<>();
            for (int i = max; i < ranks.size(); i++) extra.add(ranks.get(i).id);
            warning = "Only " + max + " rank crates (crates with a permission) are allowed, but "
                    + ranks.size() + " have one. These can't be opened until one is unlocked or "
                    + "rank-crates.max is raised: " + String.join(", ", extra);
        }
        // Logs only when the text changes. Because the stored text is cleared once the condition
        // goes away, the same warning logs again if it comes back.
        if (!warning.isEmpty() && !warning.equals(lastRankWarning)) plugin.getLogger().warning(warning);
        lastRankWarning = warning;
    }

    public Milestone.Mode defaultMode() {
        try {
            return Milestone.Mode.valueOf(
                    plugin.getConfig().getString("milestones.default-mode", "FORCE").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Milestone.Mode.FORCE;
        }
    }

    /** Creates a new crate whose prizes, milestones and shop items start empty, then registers it. */
    public Crate create(String id) {
        // The id becomes the file name as given, and an existing crate with the same lowercase id
        // is replaced.
        File file = new File(folder, id + ".yml");
        YamlConfiguration cfg = new YamlConfiguration();
        // Start from the bundled example so timing/animation/hologram keys exist.
        try (InputStreamReader r = new InputStreamReader(
                plugin.getResource("crates/ExampleCrate.yml"), StandardCharsets.UTF_8)) {
            // If the template resource is missing, the null stream makes the reader throw. That is
            // logged, and the keys below are still set on an empty config.
            cfg.load(r);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Template crate missing", ex);
        }

        // Then blank out the content so it starts empty.
        cfg.set("display-name", "<gold><b>" + id + "</b>");
        cfg.set("animation.title", "<gold><b>" + id + "</b> <dark_gray>\u00bb <gray>Rolling...");
        cfg.set("preview.title", "<gold><b>" + id + "</b> <dark_gray>\u00bb <gray>Rewards");
        cfg.set("shop.title", "<gold><b>" + id + "</b> <dark_gray>\u00bb <gray>Shop");
        cfg.set("shop.currency.singular", id + " Coin");
        cfg.set("shop.currency.plural", id + " Coins");
        cfg.set("menu.slot", -1);
        cfg.set("prizes", null);
        // The null set removes the template's entries, and createSection leaves an empty section
        // so the key still exists.
        cfg.createSection("prizes");
        cfg.set("milestones.enabled", false);
        cfg.set("milestones.list", null);
        cfg.createSection("milestones.list");
        cfg.set("shop.enabled", false);
        cfg.set("shop.items", null);
        cfg.createSection("shop.items");
        cfg.set("menu.icon.name", "<gold><b>" + id + "</b>");
        cfg.set("key.item.name", "<gold><b>" + id + " Key</b>");
        cfg.set("hologram.lines", Arrays.asList(
                "<gold><b>" + id + "</b>",
                "<gray>Left click <white>open <dark_gray>\u2022 <gray>Right click <white>menu"));

        // FORCE is provisional: save() rebuilds the crate with the configured default mode.
        Crate crate = new Crate(id, file, cfg, Milestone.Mode.FORCE);
        crates.put(id.toLowerCase(Locale.ROOT), crate);
        rebuildRanks();
        // Route through save() so reloadOne/changed run, registering this crate's open
        // permission immediately.
        return save(crate);
    }

    public void delete(Crate crate) {
        crates.remove(crate.id.toLowerCase(Locale.ROOT));
        rebuildRanks();
        // Iterates over a copy because entries are removed during the loop. Matching ignores case.
        for (CrateBlock b : new ArrayList<>(blocks.values())) {
            if (b.crate.equalsIgnoreCase(crate.id)) blocks.remove(b.key());
        }
        saveBlocks();
        File file = crate.file;
        plugin.data().async(() -> {
            // Move the crate file aside instead of erasing it; delete only if the rename fails.
            File backup = new File(file.getParentFile(), file.getName() + ".deleted-" + System.currentTimeMillis());
            if (!file.renameTo(backup)) file.delete();
        });
        plugin.holograms().refresh();
        changed();
    }

    private void writeFile(File file, String contents) {
        try {
            file.getParentFile().mkdirs();
            // The temp file sits in the same folder so the move stays on the same file system.
            // Readers see either the old file or the new one, never a partial write.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            Files.write(tmp.toPath(), contents.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            // Only logged: the in-memory state has already changed, even though the disk has not.
            plugin.getLogger().log(Level.SEVERE, "Could not write " + file, ex);
        }
    }
}
