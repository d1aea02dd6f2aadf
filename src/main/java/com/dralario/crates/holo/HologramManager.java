/*
 * Shows floating text above crate blocks, using DecentHolograms through reflection or vanilla text
 * display entities, with NONE turning it off. start() picks the provider, clears old tagged
 * displays, builds everything through refresh() and schedules two timers. ensureDisplays
 * re-creates displays that are missing or invalid, and updateDynamic rewrites scheduled crates'
 * text and updates per-player visibility. Crates whose lines contain %access% get two hidden
 * displays per block, and each nearby player is shown the one that matches their access. Every map
 * is keyed by the block key, and the second display of a pair uses that key plus the "#no" suffix.
 */
package com.dralario.crates.holo;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.CrateManager;
import com.dralario.crates.gui.Gui;
import com.dralario.crates.util.Tasks;
import com.dralario.crates.util.Text;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataType;

public final class HologramManager {

    /**
     * DISPLAY means text display entities; NONE makes refresh and updateDynamic return before
     * touching any hologram.
     */
    private enum Provider { DECENTHOLOGRAMS, DISPLAY, NONE }

    /**
     * Suffix added to a block key for the second display of a per-player pair, in both displays
     * and lastText.
     */
    private static final String NO = "#no";

    private final GokilCrates plugin;
    private final NamespacedKey tag;

    private Provider provider = Provider.NONE;
    /**
     * Block key to DecentHolograms hologram name, filled only for holograms that were created
     * successfully.
     */
    private final Map<String, String> dhNames = new ConcurrentHashMap<>();

    private final Map<String, TextDisplay> displays = new ConcurrentHashMap<>();
    /**
     * Last text sent per key, so unchanged text is not pushed again on each update tick.
     */
    private final Map<String, String> lastText = new ConcurrentHashMap<>();

    private final Map<String, Pair> pairs = new ConcurrentHashMap<>();
    /**
     * Crate id to whether any raw line contains %access%; cleared on refresh so edited lines are
     * read again.
     */
    private final Map<String, Boolean> perPlayerCache = new ConcurrentHashMap<>();
    /**
     * Reused by updateVisibility for every getLocation call, so the per-tick distance checks make
     * no new Location objects.
     */
    private final Location scratch = new Location(null, 0, 0, 0);

    private Tasks.Handle watchdog;
    private Tasks.Handle updater;
    /**
     * Incremented by each refresh; queued region tasks compare their captured value and do nothing
     * once it has moved on.
     */
    private final AtomicInteger generation = new AtomicInteger();
    private boolean anyDynamic;
    private boolean papiEnabled;
    private boolean swept;

    /**
     * Squared distance, so distances are compared without a square root; the default is 128
     * blocks, 16384.
     */
    private double visibleRange2 = 128.0 * 128.0;

    /**
     * Displays shown to players with and without access to the crate, plus that crate's id for
     * looking up access again.
     */
    private static final class Pair {
        final TextDisplay yes;
        final TextDisplay no;
        final String crate;

        Pair(TextDisplay yes, TextDisplay no, String crate) {
            this.yes = yes;
            this.no = no;
            this.crate = crate;
        }
    }

    public HologramManager(GokilCrates plugin) {
        this.plugin = plugin;
        this.tag = new NamespacedKey(plugin, "hologram");
    }

    public void start() {
        // "AUTO" and any unknown value choose DecentHolograms when it is enabled, otherwise text
        // displays; an explicit DECENTHOLOGRAMS falls back the same way.
        String configured = plugin.getConfig().getString("holograms.provider", "AUTO").toUpperCase(Locale.ROOT);
        boolean dh = Bukkit.getPluginManager().isPluginEnabled("DecentHolograms");
        provider = switch (configured) {
            case "NONE" -> Provider.NONE;
            case "DISPLAY" -> Provider.DISPLAY;
            case "DECENTHOLOGRAMS" -> dh ? Provider.DECENTHOLOGRAMS : Provider.DISPLAY;
            default -> dh ? Provider.DECENTHOLOGRAMS : Provider.DISPLAY;
        };
        if (Tasks.folia() && provider != Provider.NONE) provider = Provider.DISPLAY;

        papiEnabled = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
        // Config values below 1 are raised to 1, so view-range 2.0 gives 256 blocks and
        // visibleRange2 = 65536.
        double vr = 128.0 * Math.max(1.0, plugin.getConfig().getDouble("holograms.display.view-range", 1.0));
        visibleRange2 = vr * vr;

        // Runs only once per manager because of the swept flag, and is skipped on Folia.
        if (!Tasks.folia()) sweepLeftovers();
        refresh();

        if (watchdog != null) watchdog.cancel();
        watchdog = null;
        if (provider != Provider.NONE) {
            watchdog = Tasks.globalTimer(this::ensureDisplays, 100L, 100L);
        }

        if (updater != null) updater.cancel();
        // The update period is never less than 10 ticks. This timer is scheduled even with
        // provider NONE, where updateDynamic returns at once.
        long period = Math.max(10L, plugin.getConfig().getLong("holograms.update-ticks", 20L));
        updater = Tasks.globalTimer(this::updateDynamic, period, period);
    }

    public void stop() {
        if (watchdog != null) watchdog.cancel();
        if (updater != null) updater.cancel();
        watchdog = null;
        updater = null;
        removeAll();
    }

    /**
     * Crate lines come first, then the shared schedule lines when the crate's schedule is enabled;
     * a new list is returned each time.
     */
    private List<String> rawLines(Crate crate) {
        List<String> raw = new ArrayList<>(crate.hologramLines);
        if (crate.schedule.enabled) {
            raw.addAll(plugin.getConfig().getStringList("holograms.schedule-lines"));
        }
        return raw;
    }

    private boolean perPlayer(Crate crate) {
        // On Folia, %access% lines are dropped in lines(), so no crate ever needs a pair there.
        if (Tasks.folia()) return false;
        Boolean cached = perPlayerCache.get(crate.id);
        if (cached != null) return cached;
        boolean found = false;
        for (String line : rawLines(crate)) {
            if (line.contains("%access%")) { found = true; break; }
        }
        perPlayerCache.put(crate.id, found);
        return found;
    }

    private boolean usesDisplay(Crate crate) {
        // DecentHolograms shows one text to everyone, so per-player crates use displays unless
        // PlaceholderAPI is enabled to resolve the access placeholder.
        return provider == Provider.DISPLAY
                || (provider == Provider.DECENTHOLOGRAMS && perPlayer(crate) && !papiEnabled);
    }

    /**
     * A null access leaves a %gokilcrates_access_<id>% placeholder in the text, while true or
     * false puts in the configured yes or no word.
     */
    private List<String> lines(Crate crate, Boolean access) {
        Map<String, String> ph = new HashMap<>();
        String none = plugin.msg().raw("placeholders.none");
        String yes = plugin.msg().raw("placeholders.yes");
        String no = plugin.msg().raw("placeholders.no");
        ph.put("crate", crate.displayName);
        ph.put("crate_id", crate.id);
        ph.put("prizes", String.valueOf(crate.prizes.size()));
        ph.put("permission", crate.permission.isEmpty() ? none : crate.permission);
        ph.put("rank_crate", crate.permission.isEmpty() ? no : yes);
        ph.put("access", access == null ? "%gokilcrates_access_" + crate.id + "%"
                : (access ? yes : no));
        // Gui.schedule gets the same map before any line is resolved.
        Gui.schedule(plugin, crate, ph);

        List<String> out = new ArrayList<>();
        for (String line : rawLines(crate)) {
            if (Tasks.folia() && line.contains("%access%")) continue;
            String resolved = Text.replace(line, ph);
            // A schedule line that colours and strips down to nothing is dropped; for example "§a
            // " becomes "" and is skipped.
            if (line.contains("%schedule_line%")
                    && Text.color(resolved).replaceAll("§.", "").trim().isEmpty()) {
                continue;
            }
            out.add(Text.color(resolved));
        }
        return out;
    }

    private static boolean dynamic(Crate crate) {
        return crate.schedule.enabled;
    }

    public void refresh() {
        removeAll();
        perPlayerCache.clear();
        anyDynamic = false;
        if (provider == Provider.NONE) return;
        // Region tasks queued below capture gen and stay valid only until the next refresh.
        int gen = generation.incrementAndGet();

        int index = 0;
        for (CrateManager.CrateBlock block : plugin.crates().blocks()) {
            Crate crate = plugin.crates().get(block.crate);
            Location loc = block.location();
            if (crate == null || !crate.hologram || loc == null || crate.hologramLines.isEmpty()) continue;
            if (dynamic(crate)) anyDynamic = true;
            // Centres on the block and raises it by the crate's hologram height, e.g. block
            // 10,64,-3 with height 1.5 gives 10.5,65.5,-2.5.
            Location at = loc.add(0.5, crate.hologramHeight, 0.5);

            // If dhCreate fails, provider becomes DISPLAY, so later blocks in this same loop take
            // the display branch.
            if (!usesDisplay(crate)) {
                List<String> lines = lines(crate, null);
                lastText.put(block.key(), String.join("\n", lines));
                // The running index keeps names unique per block; e.g. index 3 and crate
                // "Vote-Key" give "gokilcrates_3_votekey".
                String name = "gokilcrates_" + index++ + "_"
                        + block.crate.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
                if (dhCreate(name, at, lines)) dhNames.put(block.key(), name);
            } else {
                // Displays are not spawned in unloaded chunks; the watchdog spawns them once the
                // chunk is loaded.
                if (!at.getWorld().isChunkLoaded(at.getBlockX() >> 4, at.getBlockZ() >> 4)) continue;
                Tasks.onRegion(at, () -> {
                    // Skipped when a newer refresh has run or another task already spawned this
                    // block.
                    if (gen != generation.get() || displays.containsKey(block.key())) return;
                    spawnFor(block, crate, at);
                });
            }
        }
        // Shows each nearby player the correct half of any pairs that already exist.
        updateVisibility();
    }

    private void spawnFor(CrateManager.CrateBlock block, Crate crate, Location at) {
        if (perPlayer(crate)) {
            // Two hidden displays per block; updateVisibility shows each player the matching one.
            List<String> yes = lines(crate, true);
            List<String> no = lines(crate, false);
            lastText.put(block.key(), String.join("\n", yes));
            lastText.put(block.key() + NO, String.join("\n", no));

            TextDisplay yesDisplay = spawn(at, yes, true);
            TextDisplay noDisplay = spawn(at, no, true);
            displays.put(block.key(), yesDisplay);
            displays.put(block.key() + NO, noDisplay);
            pairs.put(block.key(), new Pair(yesDisplay, noDisplay, crate.id));
        } else {
            // Without a pair, no %access% line is left here, so the false argument has no effect
            // on the text.
            List<String> lines = lines(crate, false);
            lastText.put(block.key(), String.join("\n", lines));
            displays.put(block.key(), spawn(at, lines, false));
        }
    }

    private void updateDynamic() {
        if (provider == Provider.NONE) return;

        if (anyDynamic) {
            // Lines are built once per crate id and access value per tick, so several blocks of
            // one crate share the work.
            Map<String, List<String>> cache = new HashMap<>();
            for (CrateManager.CrateBlock block : plugin.crates().blocks()) {
                Crate crate = plugin.crates().get(block.crate);
                if (crate == null || !crate.hologram) continue;
                if (!dynamic(crate)) continue;
                String key = block.key();

                if (!usesDisplay(crate)) {
                    String name = dhNames.get(key);
                    if (name == null) continue;
                    List<String> lines = built(cache, crate, null);
                    String text = String.join("\n", lines);
                    // lastText changes only when the DecentHolograms update worked, so a failed
                    // update is tried again next tick.
                    if (!text.equals(lastText.get(key)) && dhSetLines(name, lines)) lastText.put(key, text);
                    continue;
                }

                if (!displays.containsKey(key)) continue;

                if (perPlayer(crate)) {
                    setText(key, String.join("\n", built(cache, crate, true)));
                    setText(key + NO, String.join("\n", built(cache, crate, false)));
                } else {
                    setText(key, String.join("\n", built(cache, crate, false)));
                }
            }
        }

        // Runs even with no scheduled crates, so players moving into range get the right display.
        updateVisibility();
    }

    private List<String> built(Map<String, List<String>> cache, Crate crate, Boolean access) {
        // The key joins crate id and access, e.g. "vote|true", "vote|false" or "vote|null".
        return cache.computeIfAbsent(crate.id + "|" + access, k -> lines(crate, access));
    }

    private void setText(String key, String text) {
        if (text.equals(lastText.get(key))) return;
        TextDisplay display = displays.get(key);
        if (display == null) return;
        // The text is recorded at once and written to the entity later on its own scheduler,
        // skipped if it is no longer valid.
        lastText.put(key, text);
        Tasks.onEntity(display, () -> { if (display.isValid()) display.setText(text); });
    }

    private void updateVisibility() {
        if (pairs.isEmpty()) return;
        for (Pair pair : pairs.values()) {
            TextDisplay yes = pair.yes;
            TextDisplay no = pair.no;
            if (!no.isValid() || !yes.isValid()) continue;
            Crate crate = plugin.crates().get(pair.crate);
            if (crate == null) continue;
            // The yes display's position is the centre for the distance check; both displays are
            // spawned at the same point.
            Location loc = yes.getLocation(scratch);
            double cx = loc.getX(), cy = loc.getY(), cz = loc.getZ();
            for (Player player : no.getWorld().getPlayers()) {
                Location p = player.getLocation(scratch);
                double dx = p.getX() - cx;
                double dy = p.getY() - cy;
                double dz = p.getZ() - cz;
                // Players out of range are skipped and keep whatever visibility they had before.
                if (dx * dx + dy * dy + dz * dz > visibleRange2) continue;
                boolean access = plugin.open().hasAccess(player, crate);
                TextDisplay show = access ? yes : no;
                TextDisplay hide = access ? no : yes;
                // Each display is shown or hidden only when that would change what the player
                // sees.
                if (!player.canSee(show)) player.showEntity(plugin, show);
                if (player.canSee(hide)) player.hideEntity(plugin, hide);
            }
        }
    }

    /**
     * The Folia watchdog drops map entries for unloaded chunks, then queues a region task for each
     * loaded block to respawn a missing or invalid display.
     */
    private void ensureDisplaysByRegion() {
        int gen = generation.get();
        for (CrateManager.CrateBlock block : plugin.crates().blocks()) {
            Crate crate = plugin.crates().get(block.crate);
            Location loc = block.location();
            if (crate == null || !crate.hologram || loc == null || crate.hologramLines.isEmpty()) continue;
            if (!loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4)) {
                displays.remove(block.key());
                continue;
            }
            Location at = loc.add(0.5, crate.hologramHeight, 0.5);
            Tasks.at(at, () -> {
                TextDisplay existing = displays.get(block.key());
                // Returns when a refresh has run since this pass started, or the display is still
                // valid.
                if (gen != generation.get() || (existing != null && existing.isValid())) return;
                if (existing != null) existing.remove();
                spawnFor(block, crate, at);
            });
        }
    }

    private void ensureDisplays() {
        if (Tasks.folia()) {
            ensureDisplaysByRegion();
            return;
        }
        boolean created = false;
        for (CrateManager.CrateBlock block : plugin.crates().blocks()) {
            Crate crate = plugin.crates().get(block.crate);
            Location loc = block.location();
            if (crate == null || !crate.hologram || loc == null || crate.hologramLines.isEmpty()) continue;
            // DecentHolograms blocks have no displays for this watchdog to maintain.
            if (!usesDisplay(crate)) continue;
            boolean loaded = loc.getWorld().isChunkLoaded(loc.getBlockX() >> 4, loc.getBlockZ() >> 4);
            TextDisplay yes = displays.get(block.key());
            TextDisplay no = displays.get(block.key() + NO);
            boolean perPlayer = perPlayer(crate);
            // In an unloaded chunk both displays and their pair are removed and forgotten, so they
            // are spawned anew after the chunk loads.
            if (!loaded) {
                if (yes != null) yes.remove();
                if (no != null) no.remove();
                displays.remove(block.key());
                displays.remove(block.key() + NO);
                pairs.remove(block.key());
                continue;
            }
            // A single display needs only yes to be valid; a pair needs both, otherwise both are
            // removed and spawned again.
            if (yes != null && yes.isValid() && (!perPlayer || (no != null && no.isValid()))) continue;
            if (yes != null) yes.remove();
            if (no != null) no.remove();
            displays.remove(block.key() + NO);
            pairs.remove(block.key());
            spawnFor(block, crate, loc.add(0.5, crate.hologramHeight, 0.5));
            created = true;
        }
        // New pairs start hidden, so visibility is set at once instead of waiting for the update
        // timer.
        if (created) updateVisibility();
    }

    private TextDisplay spawn(Location at, List<String> lines, boolean hide) {
        return at.getWorld().spawn(at, TextDisplay.class, td -> {
            td.setText(String.join("\n", lines));
            td.setBillboard(Display.Billboard.CENTER);
            // Not saved with the chunk; the tag below lets sweepLeftovers find any that remain.
            td.setPersistent(false);
            td.setShadowed(plugin.getConfig().getBoolean("holograms.display.shadow", true));
            td.setSeeThrough(plugin.getConfig().getBoolean("holograms.display.see-through", false));
            // An alpha of zero or less turns off the default background.
            if (plugin.getConfig().getInt("holograms.display.background-alpha", 0) <= 0) {
                td.setDefaultBackground(false);
            }
            td.setViewRange((float) plugin.getConfig().getDouble("holograms.display.view-range", 1.0));
            // Pair halves start hidden from everyone until updateVisibility shows one to each
            // player in range.
            if (hide) td.setVisibleByDefault(false);
            td.getPersistentDataContainer().set(tag, PersistentDataType.BYTE, (byte) 1);
        });
    }

    private void removeAll() {
        for (String name : dhNames.values()) dhRemove(name);
        dhNames.clear();
        for (TextDisplay display : displays.values()) {
            if (display == null) continue;
            if (Tasks.folia()) {
                // On Folia, removal is queued on the entity's scheduler, and only while the plugin
                // is enabled.
                if (plugin.isEnabled()) Tasks.onEntity(display, display::remove);
            } else {
                display.remove();
            }
        }
        displays.clear();
        pairs.clear();
        lastText.clear();
    }

    /**
     * Removes every text display carrying this plugin's tag in loaded worlds, so displays left
     * from an earlier start are not doubled by new ones.
     */
    private void sweepLeftovers() {
        if (swept) return;
        swept = true;
        for (World world : Bukkit.getWorlds()) {
            for (TextDisplay display : world.getEntitiesByClass(TextDisplay.class)) {
                if (display.getPersistentDataContainer().has(tag, PersistentDataType.BYTE)) display.remove();
            }
        }
    }

    private boolean dhCreate(String name, Location at, List<String> lines) {
        try {
            // DecentHolograms is reached by reflection, so the plugin runs without it; any failure
            // switches the provider to text displays for every block.
            Class<?> api = Class.forName("eu.decentsoftware.holograms.api.DHAPI");
            // Removes any hologram with the same name first, so a repeated refresh replaces it
            // instead of failing.
            dhRemove(name);
            api.getMethod("createHologram", String.class, Location.class, boolean.class, List.class)
                    .invoke(null, name, at, false, lines);
            return true;
        } catch (Throwable e) {
            plugin.getLogger().warning("DecentHolograms hologram failed (" + e + "), switching to text displays.");
            provider = Provider.DISPLAY;
            // Holograms made before the switch are removed; the watchdog gives those blocks displays.
            for (String made : dhNames.values()) dhRemove(made);
            dhNames.clear();
            return false;
        }
    }

    /**
     * Returns true only when the hologram exists and a matching setHologramLines call was made;
     * any failure returns false.
     */
    private boolean dhSetLines(String name, List<String> lines) {
        try {
            Class<?> api = Class.forName("eu.decentsoftware.holograms.api.DHAPI");
            Object holo = api.getMethod("getHologram", String.class).invoke(null, name);
            if (holo == null) return false;
            // The first parameter is DecentHolograms' hologram type, so the method is matched by
            // name, parameter count and whether it accepts the object just fetched.
            for (Method method : api.getMethods()) {
                if (method.getName().equals("setHologramLines")
                        && method.getParameterCount() == 2
                        && method.getParameterTypes()[1] == List.class
                        && method.getParameterTypes()[0].isInstance(holo)) {
                    method.invoke(null, holo, lines);
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Failures are ignored, so removing a name that does not exist or running without
     * DecentHolograms has no effect.
     */
    private void dhRemove(String name) {
        try {
            Class.forName("eu.decentsoftware.holograms.api.DHAPI")
                    .getMethod("removeHologram", String.class).invoke(null, name);
        } catch (Throwable ignored) {
        }
    }
}
