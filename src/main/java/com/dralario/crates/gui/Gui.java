package com.dralario.crates.gui;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Milestone;
import com.dralario.crates.crate.Reward;
import com.dralario.crates.crate.Schedule;
import com.dralario.crates.data.PlayerData;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Helpers shared by the menu classes: section access, slot parsing, placeholders. */
public final class Gui {
    private Gui() {}

    /** The section at {@code path}, or an empty one if missing — never null. */
    public static ConfigurationSection sec(GokilCrates p, String path) {
        ConfigurationSection s = p.gui().getConfigurationSection(path);
        // The empty section is created in the loaded GUI config, so later lookups of the same path
        // find it instead of null.
        return s != null ? s : p.gui().createSection(path);
    }

    /**
     * Builds a button item only if the {@code path} section exists and is not explicitly
     * disabled. Lets crate owners remove any launcher (info icon, preview, milestones,
     * shop, etc.) from their menus without touching code — the menu just slides the slot
     * back to filler.
     */
    public static ItemStack item(GokilCrates p, String path, Function<String, String> tf) {
        ConfigurationSection s = p.gui().getConfigurationSection(path);
        // A missing section or enabled: false suppresses the item. enabled defaults to true.
        if (s == null || !s.getBoolean("enabled", true)) return null;
        return Items.template(s, Material.STONE).build(tf);
    }

    /** Reads {@code <path>.slot} from the GUI file. */
    public static int slot(GokilCrates p, String path, int def) {
        return p.gui().getInt(path + ".slot", def);
    }

    /** Expands a {@code slots} list ({@code "10"} or {@code "10-16"} entries) into slot numbers. */
    public static List<Integer> slots(ConfigurationSection s, String key) {
        List<Integer> out = new ArrayList<>();
        for (Object o : s.getList(key, new ArrayList<>())) {
            String entry = String.valueOf(o).trim();
            // A range is inclusive, so "10-16" gives 10 through 16. A reversed range gives
            // nothing. A negative number such as "-1" splits into an empty first part that fails
            // to parse, so it is skipped, as are an open end such as "10-" and a lone "-". Any
            // unparseable entry is dropped silently. Results are neither deduplicated nor
            // range-checked; Menu.set ignores slots outside the inventory.
            if (entry.contains("-")) {
                String[] ab = entry.split("-", -1);
                try {
                    int from = Integer.parseInt(ab[0].trim()), to = Integer.parseInt(ab[1].trim());
                    for (int i = from; i <= to; i++) out.add(i);
                } catch (NumberFormatException ignored) { }
            } else {
                try { out.add(Integer.parseInt(entry)); } catch (NumberFormatException ignored) { }
            }
        }
        return out;
    }

    /** The filler item for a menu, or null when filler is disabled. */
    public static ItemStack filler(GokilCrates p, String menuPath) {
        ConfigurationSection s = p.gui().getConfigurationSection(menuPath + ".filler");
        if (s == null || !s.getBoolean("enabled", true)) return null;
        return Items.build(s, Material.BLACK_STAINED_GLASS_PANE);
    }

    /**
     * Renders every entry under {@code <menuPath>.decorations} — pure visual elements
     * (titles, hero icons, captions, dividers) with no click handler. Each entry is an
     * Items template plus a {@code slots} list parsed with {@link #slots}. Crate owners use
     * this to dress up menus without touching code.
     */
    public static void decorate(GokilCrates p, Menu menu, String menuPath,
                                java.util.function.Function<String, String> tf) {
        ConfigurationSection root = p.gui().getConfigurationSection(menuPath + ".decorations");
        if (root == null) return;
        // Decorations are drawn in key order, so a later entry overwrites an earlier one where
        // slots overlap. Entries that are not sections are skipped. One item instance fills all of
        // an entry's slots.
        for (String key : root.getKeys(false)) {
            ConfigurationSection d = root.getConfigurationSection(key);
            if (d == null) continue;
            ItemStack item = Items.template(d, Material.GRAY_STAINED_GLASS_PANE).build(tf);
            for (int s : slots(d, "slots")) menu.set(s, item, null);
        }
    }

    /**
     * Reads an action/navigation button from {@code path} and places it at
     * {@code <path>.slot} — or nothing if the section is absent or disabled, or if
     * {@code slot} is missing or negative. The click handler may be null when the
     * menu just inert-decorates the slot.
     */
    public static void button(GokilCrates p, Menu menu, String path,
                              java.util.function.Function<String, String> tf,
                              Consumer<InventoryClickEvent> click) {
        ItemStack it = item(p, path, tf);
        if (it == null) return;
        // A missing or negative slot hides the button even if the section is enabled.
        int s = p.gui().getInt(path + ".slot", -1);
        if (s < 0) return;
        menu.set(s, it, click);
    }

    /** Placeholder map for a crate + player, used by every menu. */
    public static Map<String, String> placeholders(GokilCrates p, Player viewer, PlayerData d, Crate crate) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("crate", crate.displayName);
        m.put("crate_id", crate.id);
        // With no player data, every count reads 0. With no viewer, physical keys read 0 and the
        // player name falls back to the stored name or "".
        long keys = d == null ? 0 : d.keys(crate.id);
        int physical = viewer == null ? 0 : p.keys().displayCount(viewer, crate);
        m.put("virtual_keys", Text.number(keys));
        m.put("physical_keys", Text.number(physical));
        // "keys" is virtual plus physical, for example 3 + 2 = 5.
        m.put("keys", Text.number(keys + physical));
        long coins = d == null ? 0 : d.coins(crate.id);
        m.put("coins", Text.number(coins));
        m.put("currency", crate.currencyPlural);
        m.put("currency_singular", crate.currencySingular);
        m.put("currency_auto", crate.currency(coins)); // singular/plural matched to `coins`
        long spins = d == null ? 0 : d.spins(crate.id);
        m.put("spins", Text.number(spins));
        m.put("progress_spins", Text.number(crate.progressSpins(spins)));
        m.put("opened", Text.number(d == null ? 0 : d.opened(crate.id)));
        m.put("total_opened", Text.number(d == null ? 0 : d.totalOpened()));
        Milestone next = crate.nextMilestone(spins);
        String dash = p.msg().raw("placeholders.none");
        if (next != null) {
            Reward reward = next.resolve(crate);
            m.put("next_milestone", String.valueOf(next.spins));
            // This is the distance from the progress count, not the raw spin count. For example, a
            // milestone at 50 with progress 35 gives 15.
            m.put("next_milestone_in", Text.number(next.spins - crate.progressSpins(spins)));
            m.put("next_milestone_reward", reward == null ? dash : reward.name());
        } else {
            m.put("next_milestone", dash);
            m.put("next_milestone_in", dash);
            m.put("next_milestone_reward", dash);
        }
        m.put("prizes", String.valueOf(crate.prizes.size()));
        m.put("owned", String.valueOf(d == null ? 0 : d.ownedCount(crate.id)));
        String nm = viewer == null ? (d != null && d.name != null ? d.name : "") : viewer.getName();
        m.put("player", nm);
        // Schedule / time-gating placeholders.
        schedule(p, crate, m);
        // Access placeholders.
        String yes = p.msg().raw("placeholders.yes");
        String no = p.msg().raw("placeholders.no");
        // An empty permission shows the "none" text and marks the crate as not a rank crate.
        m.put("permission", crate.permission.isEmpty() ? dash : crate.permission);
        m.put("rank_crate", crate.permission.isEmpty() ? no : yes);
        m.put("access", viewer == null ? dash : (p.open().hasAccess(viewer, crate) ? yes : no));
        return m;
    }

    /** Formats a duration using the {@code schedule.units.*} labels from the messages. */
    public static String duration(GokilCrates p, long millis) {
        return Schedule.duration(millis, p.msg().raw("schedule.units.day"),
                p.msg().raw("schedule.units.hour"), p.msg().raw("schedule.units.minute"),
                p.msg().raw("schedule.units.second"));
    }

    /** Adds the schedule placeholders (countdown + full state, season, windows) to {@code m}. */
    public static void schedule(GokilCrates p, Crate crate, Map<String, ? super String> m) {
        Schedule s = crate.schedule;
        long now = System.currentTimeMillis();
        String dash = p.msg().raw("placeholders.none");
        if (!s.enabled) {
            m.put("status", p.msg().raw(crate.enabled ? "schedule.status.always" : "schedule.status.disabled"));
            m.put("countdown", "");
            m.put("schedule_line", "");
            m.put("opens_in", dash);
            m.put("closes_in", dash);
            m.put("season_start", dash);
            m.put("season_end", dash);
            m.put("open_hours", dash);
            m.put("open_days", dash);
            return;
        }
        Schedule.State state = s.state(now);
        long change = s.nextChange(now);
        // The countdown is empty when there is no upcoming change (nextChange ≤ 0).
        String countdown = change > 0 ? duration(p, change - now) : "";
        String key = switch (state) {
            case OPEN -> "open";
            // A crate that has not started but has no known start time is shown as closed.
            case NOT_STARTED -> change > 0 ? "not-started" : "closed";
            case ENDED -> "ended";
            // Any other state reads "closed" while a change is pending, otherwise "ended".
            default -> change > 0 ? "closed" : "ended";
        };
        m.put("status", p.msg().raw("schedule.status." + key));
        m.put("countdown", countdown);
        // A non-open state uses the opens-in line unless it resolved to "ended". With an empty
        // countdown, the time inserted is blank.
        m.put("schedule_line", state == Schedule.State.OPEN
                ? (change > 0 ? p.msg().raw("schedule.line.closes-in", "time", countdown) : p.msg().raw("schedule.line.open"))
                : (key.equals("ended") ? p.msg().raw("schedule.line.ended")
                        : p.msg().raw("schedule.line.opens-in", "time", countdown)));
        m.put("opens_in", state != Schedule.State.OPEN && change > 0 ? countdown : dash);
        m.put("closes_in", state == Schedule.State.OPEN && change > 0 ? countdown : dash);
        m.put("season_start", s.describeStart().isEmpty() ? dash : s.describeStart());
        m.put("season_end", s.describeEnd().isEmpty() ? dash : s.describeEnd());
        m.put("open_hours", s.windowsText().isEmpty() ? p.msg().raw("schedule.all-day") : s.windowsText());
        m.put("open_days", s.daysText().isEmpty() ? p.msg().raw("schedule.every-day") : s.daysText());
    }

    /**
     * Appends {@code lore} lines to {@code item}'s existing lore, dropping any
     * {@code %schedule_line%} line that resolved to nothing visible.
     */
    public static ItemStack addLore(ItemStack item, List<String> lore,
                                    Function<String, String> tf) {
        if (item == null || lore == null || lore.isEmpty()) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // Existing lore is kept and the new lines are appended after it.
        List<String> out = meta.hasLore() && meta.getLore() != null
                ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        for (String line : lore) {
            String resolved = tf.apply(line);
            // Omit a schedule line that resolved to nothing but colour codes
            // rather than leave a blank entry in the lore.
            if (line.contains("%schedule_line%")
                    && Text.color(resolved).replaceAll("§.", "").trim().isEmpty()) continue;
            out.add(Text.color(resolved));
        }
        meta.setLore(out);
        item.setItemMeta(meta);
        return item;
    }

    /** A tf function that applies placeholders and PlaceholderAPI to GUI strings. */
    public static java.util.function.Function<String, String> tf(GokilCrates p, Player viewer,
                                                                 Map<String, String> m) {
        // The menu's own placeholders are replaced first, then PlaceholderAPI runs on the result.
        return s -> Text.papi(viewer, Text.replace(s, m));
    }
}
