/*
 * Builds a paged chest menu of one crate's milestones for a viewer, with a progress bar toward the
 * next milestone. The constructor reads rows and title from the "milestones" GUI section and
 * creates the inventory. Each draw recomputes progress from the viewer's current spin count, so
 * the previous and next buttons only change the page field and call refresh. Each icon is put in a
 * claimed, next or locked bucket by comparing the viewer's progress with the milestone's spin
 * threshold, and that bucket selects its lore and name from config.
 */
package com.dralario.crates.gui;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Milestone;
import com.dralario.crates.crate.Reward;
import com.dralario.crates.data.PlayerData;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Paginated milestone list; claimed milestones can glow or switch material. */
public final class MilestoneMenu extends Menu {

    private final Crate crate;
    private final Runnable back;
    /**
     * Zero-based page index; it can be out of range after milestones change, so draw clamps it
     * before use.
     */
    private int page;

    public MilestoneMenu(GokilCrates plugin, Player viewer, Crate crate, Runnable back) {
        super(plugin, viewer);
        this.crate = crate;
        this.back = back;

        ConfigurationSection sec = Gui.sec(plugin, "milestones");
        create(sec.getInt("rows", 6), Text.replace(sec.getString("title", "%crate% Milestones"), "crate", crate.displayName));
    }

    @Override
    protected void draw() {
        ConfigurationSection sec = Gui.sec(plugin, "milestones");
        PlayerData data = plugin.data().get(viewer);
        // With no loaded player data the viewer counts as having zero spins, so no milestone shows
        // as claimed.
        long spins = data == null ? 0 : data.spins(crate.id);
        // The crate turns total spins into the progress value used for claimed checks, remaining
        // counts and the bar; raw spins are used only to find the next milestone.
        long cycle = crate.progressSpins(spins);
        Map<String, String> ph = Gui.placeholders(plugin, viewer, data, crate);
        Milestone next = crate.nextMilestone(spins);
        long prev = 0;
        if (next != null) {
            // The largest threshold strictly below the next milestone is where the bar starts;
            // with no lower milestone the bar starts at zero.
            Integer lower = crate.milestones.lowerKey(next.spins);
            prev = lower == null ? 0 : lower;
        }
        // For example, with a previous milestone at 10, the next at 25 and progress 16, the ratio
        // is (16 - 10) / 15 = 0.4; Math.max(1, ...) avoids dividing by zero, and with no next
        // milestone the bar is full.
        double ratio = next == null ? 1.0 : (cycle - prev) / (double) Math.max(1, next.spins - prev);
        ph.put("bar", bar(ratio));
        ph.put("loop", plugin.msg().raw(crate.milestonesLoop ? "milestone.loop-on" : "milestone.loop-off"));
        var tf = Gui.tf(plugin, viewer, ph);

        Gui.decorate(plugin, this, "milestones", tf);
        Gui.button(plugin, this, "milestones.progress", tf, null);

        List<Integer> slots = Gui.slots(sec, "slots");
        List<Milestone> list = new ArrayList<>(crate.milestones.values());
        // At least one per page, so the page count below never divides by zero; with no slots
        // configured the loop places nothing.
        int perPage = Math.max(1, slots.size());
        // Ceiling division: 7 milestones over 3 slots gives (7 + 2) / 3 = 3 pages, and an empty
        // list still gives 1 page.
        int pages = Math.max(1, (list.size() + perPage - 1) / perPage);
        page = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < perPage && i < slots.size(); i++) {
            // On page 1 with 3 slots, slot i shows milestone 3 + i, in the map's key order.
            int idx = page * perPage + i;
            if (idx >= list.size()) break;
            Milestone m = list.get(idx);
            set(slots.get(i), icon(m, cycle, next), null);
        }

        // Page numbers are shown one-based, so page 0 reads as "1".
        java.util.function.Function<String, String> nav = s -> Text.replace(s, "page", page + 1, "pages", pages);
        if (page > 0) Gui.button(plugin, this, "milestones.previous", nav, e -> { page--; refresh(); });
        if (page < pages - 1) Gui.button(plugin, this, "milestones.next", nav, e -> { page++; refresh(); });
        // A caller-supplied back action replaces the close button; only one of the two is drawn.
        if (back != null) Gui.button(plugin, this, "milestones.back", nav, e -> back.run());
        else Gui.button(plugin, this, "milestones.close", nav, e -> viewer.closeInventory());
        fill(Gui.filler(plugin, "milestones"));
    }

    private ItemStack icon(Milestone m, long cycle, Milestone next) {
        Reward reward = m.resolve(crate);
        // A milestone counts as claimed once progress reaches its threshold; the next one is
        // matched by threshold, not by identity.
        boolean claimed = cycle >= m.spins;
        boolean isNext = next != null && next.spins == m.spins;
        String bucket = claimed ? "claimed" : isNext ? "next" : "locked";

        // Icon fallback order is the milestone's own icon, then the resolved reward's display,
        // then a barrier when neither exists.
        ItemStack base = m.icon != null ? m.icon.build()
                : reward != null ? reward.display.build() : new ItemStack(Material.BARRIER);
        // remaining is clamped at zero so claimed milestones never show a negative count; an empty
        // milestone name falls back to its spin threshold.
        java.util.function.Function<String, String> tf = s -> Text.replace(s,
                "spins", m.spins,
                "remaining", Math.max(0, m.spins - cycle),
                "progress", cycle,
                "reward", reward == null ? "?" : reward.name(),
                "mode", plugin.msg().raw(m.mode == Milestone.Mode.FORCE ? "milestone.mode-force" : "milestone.mode-bonus"),
                "name", m.name.isEmpty() ? String.valueOf(m.spins) : m.name);

        List<String> lore = new ArrayList<>();
        for (String line : plugin.gui().getStringList("milestones." + bucket + "-lore")) lore.add(tf.apply(line));
        ItemStack out = Items.withLore(base, lore);

        // glowCopy returns a new stack, so the result replaces out before the material and name
        // are changed.
        if (claimed && plugin.gui().getBoolean("milestones.glow-claimed", true)) out = Items.glowCopy(out);
        String claimedMaterial = plugin.gui().getString("milestones.claimed-material", "");
        // The current type is passed as the fallback when the configured material name cannot be
        // resolved.
        if (claimed && !claimedMaterial.isEmpty()) out.setType(Items.material(claimedMaterial, out.getType()));
        String customName = plugin.gui().getString("milestones." + bucket + "-name", "");
        if (!customName.isEmpty()) {
            ItemMeta meta = out.getItemMeta();
            if (meta != null) {
                // %item% takes the name of the unmodified base stack, before lore, glow or
                // material changes.
                meta.setDisplayName(Text.item(tf.apply(customName.replace("%item%", Items.displayName(base)))));
                out.setItemMeta(meta);
            }
        }
        return out;
    }

    private String bar(double ratio) {
        double clamped = Math.max(0, Math.min(1, ratio));
        int length = plugin.gui().getInt("milestones.bar.length", 20);
        String filled = plugin.gui().getString("milestones.bar.filled", "<green>|");
        String empty = plugin.gui().getString("milestones.bar.empty", "<dark_gray>|");
        // Example: ratio 0.4 with length 20 gives 8 filled segments followed by 12 empty ones;
        // clamping keeps the count within 0..length.
        int on = (int) Math.round(clamped * length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(i < on ? filled : empty);
        return sb.toString();
    }
}
