/*
 * Shows a crate's prizes across pages in every inventory row except the last, which holds the
 * navigation buttons and the filler. Each draw rebuilds the prize list, optionally drops prizes
 * with weight zero or less, clamps the page and places that page's prizes from slot 0. Previous
 * and next buttons change the page field and refresh. Prize lore adds chance and weight text when
 * the crate enables it, plus one-time lore that depends on whether the viewer already owns the
 * prize.
 */
package com.dralario.crates.gui;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Prize;
import com.dralario.crates.data.PlayerData;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Paginated prize preview. Weight-0 prizes are hidden by default. */
public final class PreviewMenu extends Menu {

    private final Crate crate;
    private final Runnable back;
    private int page;

    public PreviewMenu(GokilCrates plugin, Player viewer, Crate crate, Runnable back) {
        super(plugin, viewer);
        this.crate = crate;
        this.back = back;
        create(crate.previewRows, Text.replace(crate.previewTitle, "crate", crate.displayName));
    }

    @Override
    protected void draw() {
        PlayerData data = plugin.data().get(viewer);
        // Prize slots are every slot except the bottom row, for example 45 in a 54-slot inventory.
        int body = inv.getSize() - 9;
        List<Prize> list = new ArrayList<>(crate.prizes.values());
        if (Gui.sec(plugin, "preview").getBoolean("hide-zero-weight", true)) {
            // Negative weights are hidden along with zero when the option is on.
            list.removeIf(prize -> prize.weight <= 0);
        }

        // Ceiling division over the prize area: 46 prizes with 45 slots gives 2 pages.
        int pages = Math.max(1, (list.size() + body - 1) / body);
        page = Math.max(0, Math.min(page, pages - 1));

        for (int i = 0; i < body; i++) {
            int idx = page * body + i;
            if (idx >= list.size()) break;
            set(i, prizeItem(list.get(idx), data), null);
        }

        // First slot of the bottom row; the nav button slots are offsets from here.
        int row = inv.getSize() - 9;
        java.util.function.Function<String, String> nav = s -> Text.replace(s,
                "page", page + 1, "pages", pages, "crate", crate.displayName);
        nav(row, "previous", page > 0, nav, () -> { page--; refresh(); });
        nav(row, "next", page < pages - 1, nav, () -> { page++; refresh(); });
        if (back != null) nav(row, "back", true, nav, back);
        else nav(row, "close", true, nav, viewer::closeInventory);

        ItemStack filler = Gui.filler(plugin, "preview");
        // Filler only goes into empty bottom-row slots; unused prize slots on the last page stay
        // empty.
        for (int i = row; i < inv.getSize(); i++) if (inv.getItem(i) == null && filler != null) inv.setItem(i, filler);
    }

    private void nav(int row, String key, boolean show, java.util.function.Function<String, String> tf, Runnable action) {
        // Hidden buttons and keys with no configured item are skipped; the slot offset is clamped
        // to 0..8 and defaults to 4, so unconfigured buttons share the middle slot.
        if (!show) return;
        ItemStack item = Gui.item(plugin, "preview." + key, tf);
        if (item == null) return;
        set(row + Math.max(0, Math.min(8, plugin.gui().getInt("preview." + key + ".slot", 4))), item, e -> action.run());
    }

    private ItemStack prizeItem(Prize prize, PlayerData data) {
        ItemStack base = prize.display.build();
        List<String> lore = new ArrayList<>();

        java.util.function.Function<String, String> tf = s -> Text.replace(s,
                "chance", Text.format(crate.chance(prize)),
                "weight", Text.format(prize.weight),
                "coins", Text.number(prize.duplicateCoins),
                "currency", crate.currency(prize.duplicateCoins),
                "crate", crate.displayName);
        // Chance lore depends on the crate setting, while one-time lore below is added either way.
        if (crate.previewShowChance) {
            for (String line : plugin.gui().getStringList("preview.prize-lore")) lore.add(tf.apply(line));
        }

        if (prize.oneTime) {
            // Without loaded data a one-time prize is shown as not owned.
            boolean owned = data != null && data.owns(crate.id, prize.id);
            for (String line : plugin.gui().getStringList(owned ? "preview.one-time-owned-lore" : "preview.one-time-lore")) {
                lore.add(tf.apply(line));
            }
        }
        // With no lore lines the built display stack is returned as is.
        return lore.isEmpty() ? base : Items.withLore(base, lore);
    }
}
