/*
 * Runs a per-crate shop where a viewer spends that crate's coins on configured items, and exposes
 * a static buy method that does the checks and the transaction. draw puts the balance and back or
 * close buttons in the bottom row, places items that have a valid fixed slot there, and spreads
 * the rest over the configured auto slots. A click either opens a confirmation menu (the default)
 * or buys at once. After confirming or cancelling, the shop is rebuilt from the crate currently
 * registered under the same id.
 */
package com.dralario.crates.gui;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Prize;
import com.dralario.crates.crate.Reward;
import com.dralario.crates.crate.ShopItem;
import com.dralario.crates.data.PlayerData;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Sounds;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Per-crate coin shop. Prices are in player-and-crate scoped coins. */
public final class ShopMenu extends Menu {

    private final Crate crate;
    private final Runnable back;

    public ShopMenu(GokilCrates plugin, Player viewer, Crate crate, Runnable back) {
        super(plugin, viewer);
        this.crate = crate;
        this.back = back;
        create(crate.shopRows, Text.replace(crate.shopTitle, "crate", crate.displayName));
    }

    @Override
    protected void draw() {
        PlayerData data = plugin.data().get(viewer);
        Map<String, String> placeholders = Gui.placeholders(plugin, viewer, data, crate);
        var tf = Gui.tf(plugin, viewer, placeholders);

        Gui.decorate(plugin, this, "shop", tf);
        // Start of the bottom row; it is both the button row offset and the upper bound for item
        // slots.
        int bottom = inv.getSize() - 9;
        bottomButton(bottom, "balance", tf, null);
        if (back != null) bottomButton(bottom, "back", tf, back); else bottomButton(bottom, "close", tf, viewer::closeInventory);

        List<Integer> auto = Gui.slots(Gui.sec(plugin, "shop"), "auto-slots");
        Set<Integer> fixed = new HashSet<>();
        // Every fixed slot is reserved, so auto-placed items never take a slot a fixed item
        // claims.
        for (ShopItem item : crate.shopItems.values()) if (item.slot >= 0) fixed.add(item.slot);
        // Lazily yields auto slots in configured order, skipping the bottom row and fixed slots;
        // with auto slots [10, 11, 12] and an item fixed at 11, auto items get 10 and then 12.
        Iterator<Integer> free = auto.stream().filter(s -> s < bottom && !fixed.contains(s)).iterator();

        for (ShopItem item : crate.shopItems.values()) {
            int target = item.slot;
            // Items with a negative or bottom-row slot take the next free auto slot and are not
            // drawn once those run out.
            if (target < 0 || target >= bottom) {
                if (!free.hasNext()) continue;
                target = free.next();
            }
            set(target, icon(item, data), e -> click(item));
        }
        fill(Gui.filler(plugin, "shop"));
    }

    private void bottomButton(int bottom, String key, java.util.function.Function<String, String> tf, Runnable action) {
        ItemStack item = Gui.item(plugin, "shop." + key, tf);
        // A missing item config skips the button; the offset is clamped to 0..8 (default 4), and a
        // null action gives a button with no click handler.
        if (item == null) return;
        set(bottom + Math.max(0, Math.min(8, plugin.gui().getInt("shop." + key + ".slot", 4))), item, action == null ? null : e -> action.run());
    }

    private ItemStack icon(ShopItem item, PlayerData data) {
        Reward reward = item.resolve(crate);
        ItemStack base = item.icon != null ? item.icon.build()
                : reward != null ? reward.display.build() : new ItemStack(Material.BARRIER);
        // Without loaded data, bought and coins are zero, so any item with a positive price shows
        // as unaffordable.
        int bought = data == null ? 0 : data.purchases(crate.id, item.id);
        // A limit of zero or less means unlimited, so such an item is never sold out.
        boolean soldOut = item.limit > 0 && bought >= item.limit;
        long coins = data == null ? 0 : data.coins(crate.id);

        // left is clamped at zero for items bought past their limit.
        java.util.function.Function<String, String> tf = s -> Text.replace(s,
                "price", Text.number(item.price),
                "currency", crate.currency(item.price),
                "bought", bought,
                "limit", item.limit,
                "left", Math.max(0, item.limit - bought),
                "coins", Text.number(coins));
        List<String> lore = new ArrayList<>();
        for (String line : plugin.gui().getStringList("shop.item-lore")) lore.add(tf.apply(line));
        if (item.limit > 0) for (String line : plugin.gui().getStringList("shop.limit-lore")) lore.add(tf.apply(line));

        // An empty prizeId skips the lookup; the owned lore only appears for a one-time prize the
        // viewer already owns.
        Prize prize = item.prizeId.isEmpty() ? null : crate.prizes.get(item.prizeId);
        if (prize != null && prize.oneTime && data != null && data.owns(crate.id, prize.id)) {
            for (String line : plugin.gui().getStringList("shop.owned-lore")) lore.add(tf.apply(line));
        }

        // Sold out takes precedence over balance; with price 100 and 100 coins the item shows as
        // buyable.
        String status = soldOut ? "sold-out-lore" : coins >= item.price ? "can-buy-lore" : "cannot-afford-lore";
        for (String line : plugin.gui().getStringList("shop." + status)) lore.add(tf.apply(line));

        ItemStack out = Items.withLore(base, lore);
        if (soldOut) {
            String material = plugin.gui().getString("shop.sold-out-material", "");
            if (!material.isEmpty()) out.setType(Items.material(material, out.getType()));
        }
        return out;
    }

    private void click(ShopItem item) {
        // Confirmation is on unless shop.confirm is set to false.
        if (plugin.gui().getBoolean("shop.confirm", true)) {
            Reward reward = item.resolve(crate);
            ItemStack display = item.icon != null ? item.icon.build()
                    : reward != null ? reward.display.build() : new ItemStack(Material.BARRIER);
            // The confirm menu gets the same icon as the shop, a title and lore with the price
            // filled in, a confirm action that buys and then reopens, and a cancel action that
            // only reopens.
            new ConfirmMenu(plugin, viewer, display,
                    Text.replace(Gui.sec(plugin, "confirm").getString("title", "Confirm"),
                            "price", Text.number(item.price), "currency", crate.currency(item.price)),
                    lore -> Text.replace(lore, "price", Text.number(item.price), "currency", crate.currency(item.price)),
                    () -> { buy(plugin, viewer, crate, item); reopen(); },
                    this::reopen).open();
        } else {
            // Without confirmation the current menu stays open and just redraws to show the new
            // balance and counts.
            buy(plugin, viewer, crate, item);
            refresh();
        }
    }

    private void reopen() {
        // Re-fetching by id picks up a crate that has since been replaced; if it is gone or its
        // shop is off, the inventory closes.
        Crate current = plugin.crates().get(crate.id);
        if (current != null && current.shopEnabled) new ShopMenu(plugin, viewer, current, back).open();
        else viewer.closeInventory();
    }

    /**
     * Returns true only when the purchase completes; each check sends its own message and stops at
     * the first failure, and only sold-out and not-enough-coins also play the error sound.
     */
    public static boolean buy(GokilCrates plugin, Player viewer, Crate crate, ShopItem item) {
        PlayerData data = plugin.data().get(viewer);
        if (data == null) { plugin.msg().send(viewer, "data-loading"); return false; }
        if (!crate.shopEnabled) { plugin.msg().send(viewer, "shop.disabled", "crate", crate.displayName); return false; }
        if (!item.permission.isEmpty() && !viewer.hasPermission(item.permission)) { plugin.msg().send(viewer, "no-permission"); return false; }
        Reward reward = item.resolve(crate);
        if (reward == null) { plugin.msg().send(viewer, "shop.broken"); return false; }
        // Same limit rule as the icon: only positive limits are enforced.
        if (item.limit > 0 && data.purchases(crate.id, item.id) >= item.limit) {
            plugin.msg().send(viewer, "shop.sold-out", "item", reward.name());
            Sounds.play(viewer, plugin.getConfig().getString("sounds.error", ""));
            return false;
        }
        long current = data.coins(crate.id);
        // missing is the shortfall, for example price 250 with 100 coins gives 150.
        if (current < item.price) {
            plugin.msg().send(viewer, "shop.not-enough",
                    "price", Text.number(item.price), "coins", Text.number(current),
                    "currency", crate.currency(item.price), "missing", Text.number(item.price - current));
            Sounds.play(viewer, plugin.getConfig().getString("sounds.error", ""));
            return false;
        }
        // Counts empty storage slots; the check is skipped when the requirement is zero or less or
        // when the reward gives no items.
        int slots = plugin.getConfig().getInt("opening.required-free-slots", 1);
        int free = 0;
        for (ItemStack stack : viewer.getInventory().getStorageContents()) if (Items.isEmpty(stack)) free++;
        if (slots > 0 && free < slots && !reward.items.isEmpty()) {
            plugin.msg().send(viewer, "open.inventory-full", "slots", slots); return false;
        }
        // Coins are taken and the purchase is recorded before the reward is given, and a one-time
        // prize is marked owned at the same point.
        data.addCoins(crate.id, -item.price);
        data.addPurchase(crate.id, item.id);
        if (reward instanceof Prize prize && prize.oneTime) data.setOwned(crate.id, prize.id, true);
        plugin.open().give(viewer, crate, reward, true, data.spins(crate.id), true);
        plugin.msg().send(viewer, "shop.bought", "item", reward.name(), "price", Text.number(item.price),
                "currency", crate.currency(item.price), "coins", Text.number(data.coins(crate.id)));
        Sounds.play(viewer, plugin.getConfig().getString("sounds.purchase", ""));
        // Logs the player name, crate id, item id and the price as a negative amount.
        plugin.logLine("SHOP " + viewer.getName() + " " + crate.id + " " + item.id + " -" + item.price);
        return true;
    }
}
