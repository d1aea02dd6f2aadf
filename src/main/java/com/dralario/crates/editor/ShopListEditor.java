/*
 * Lists a crate's shop items in slots 0 to 44 and shop-wide settings in the bottom row, slots 45
 * to 53. Each item icon opens a ShopItemEditor for that id. The add button chains a RewardPicker
 * and a price prompt, writes a new entry straight into the crate's YAML and then saves it. The
 * settings buttons write keys under shop through edit, using the crate as loaded when the menu was
 * drawn. Shop rows step by one and are clamped to 2 through 6, so a right click at 2 keeps 2.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Reward;
import com.dralario.crates.crate.ShopItem;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Editor listing for a crate's shop items and shop settings. */
public final class ShopListEditor extends EditorMenu {

    public ShopListEditor(GokilCrates plugin, Player viewer, String crateId) {
        super(plugin, viewer, crateId, 6, crateId + " \u00bb Shop");
    }

    @Override
    protected void reopen() {
        if (crate() != null) new ShopListEditor(plugin, viewer, crateId).open();
    }

    @Override
    protected void draw() {
        Crate crate = crate();
        if (crate == null) return;

        int slot = 0;
        for (ShopItem item : crate.shopItems.values()) {
            // Only the first 45 items get a slot; any further ones are not listed here, though
            // nothing removes them from the config.
            if (slot >= 45) break;
            Reward reward = item.resolve(crate);
            // Icon priority: the custom shop icon first, then the resolved reward's display, then
            // a barrier.
            ItemStack icon = item.icon != null ? item.icon.build()
                    : reward != null ? reward.display.build() : new ItemStack(Material.BARRIER);
            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add("<dark_gray>id: " + item.id);
            lore.add("<gray>Price: <white>" + Text.number(item.price) + " "
                    + crate.currency(item.price));
            lore.add("<gray>Limit per player: <white>"
                    + (item.limit <= 0 ? "none" : item.limit));
            lore.add("<gray>Slot: <white>" + (item.slot < 0 ? "auto" : item.slot));
            // An empty prize id means the item stores its own reward; if that reward also fails to
            // resolve, it is flagged none in red.
            lore.add("<gray>Reward: <white>" + (item.prizeId.isEmpty()
                    ? (reward == null ? "<red>none" : "own item") : "prize " + item.prizeId));
            lore.add("");
            lore.add("<yellow>Click: edit");
            set(slot++, Items.withLore(icon, lore), e ->
                    new ShopItemEditor(plugin, viewer, crate.id, item.id).open());
        }

        set(45, button(Material.EMERALD, "<green><b>Add shop item",
                "<gray>Pick a prize or an item,", "<gray>then type the price."),
                e -> new RewardPicker(plugin, viewer, crateId, "New shop item", (prize, stack) ->
                        ask("Price in " + crate.currencyPlural, in -> {
                            // A non-numeric price throws here, before anything is written.
                            long price = Long.parseLong(in.trim());
                            // The crate is fetched again because this runs only after the chat
                            // answer arrives.
                            Crate c = crate();
                            if (c == null) return;
                            YamlConfiguration cfg = c.cfg;
                            // The key starts from the prize id, or from a sanitised display name
                            // for a picked item. uniqueKey derives the final key from this base
                            // and the existing shop.items section.
                            String base = prize != null ? prize
                                    : safeId(Items.displayName(stack));
                            String key = uniqueKey(cfg.getConfigurationSection("shop.items"), base);
                            String path = "shop.items." + key;
                            cfg.set(path + ".price", Math.max(0L, price));
                            // New items default to an automatic slot (-1) and no purchase limit
                            // (0), which matches how the item editor displays those values.
                            cfg.set(path + ".slot", -1);
                            cfg.set(path + ".limit", 0);
                            // A prize is linked by its id; otherwise the picked stack itself is
                            // stored under reward.
                            if (prize != null) cfg.set(path + ".prize", prize);
                            else storeReward(cfg, path + ".reward", stack);
                            // The YAML was edited directly, so the crate is saved explicitly here.
                            plugin.crates().save(c);
                            plugin.msg().send(viewer, "editor.shop-added", "item", key);
                        }), this::reopen).open());

        set(46, button(crate.shopEnabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "<gold>Shop: " + (crate.shopEnabled ? "<green>ON" : "<red>OFF"), "",
                "<yellow>Click: toggle"),
                e -> edit(c -> c.set("shop.enabled", !crate.shopEnabled)));

        set(47, button(Material.GOLD_NUGGET, "<gold>Currency name",
                "<gray>Singular: <white>" + crate.currencySingular,
                "<gray>Plural: <white>" + crate.currencyPlural, "",
                "<yellow>Click: type singular|plural",
                "<dark_gray>e.g. Drip Coin|Drip Coins"), e ->
                ask("Currency name as singular|plural", in -> {
                    // Drip Coin|Drip Coins gives both names. Without a bar, as in Gem, the plural
                    // becomes Gems. Text after a second bar is ignored.
                    String[] parts = in.split("\\|");
                    edit(c -> {
                        c.set("shop.currency.singular", parts[0].trim());
                        c.set("shop.currency.plural",
                                (parts.length > 1 ? parts[1] : parts[0] + "s").trim());
                    });
                }));
        set(48, button(Material.SUNFLOWER, "<gold>Coins per open: <white>"
                + crate.coinsPerOpen, "<gray>Coins every spin gives (0 = none).", "",
                "<yellow>Click: type an amount"),
                e -> ask("Coins given per open", in -> {
                    // Negative amounts are stored as 0, which means no coins per open.
                    long coins = Long.parseLong(in.trim());
                    edit(c -> c.set("shop.coins-per-open", Math.max(0L, coins)));
                }));
        set(49, button(Material.OAK_SIGN, "<gold>Shop title",
                "<white>" + crate.shopTitle, "", "<yellow>Click: type a title"),
                e -> ask("Shop GUI title", in -> edit(c -> c.set("shop.title", in))));
        set(50, button(Material.CHEST, "<gold>Shop rows: <white>" + crate.shopRows,
                "<gray>The last row holds balance/back.", "", "<yellow>Left +1  <gray>| <yellow>Right -1"),
                e -> edit(c -> c.set("shop.rows",
                        Math.max(2, Math.min(6, crate.shopRows + (e.isRightClick() ? -1 : 1))))));

        // Back returns to the crate's main editor.
        back(53, () -> new CrateEditor(plugin, viewer, crate.id).open());
        // Only the control row is padded with filler; unused item slots in 0 to 44 stay empty.
        for (int i = 45; i < 54; i++) if (inv.getItem(i) == null) inv.setItem(i, filler());
    }
}
