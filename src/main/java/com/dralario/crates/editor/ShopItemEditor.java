/*
 * Edits one entry under shop.items in a crate's config, chosen by the item id given at
 * construction. draw resolves the item's reward to build a preview. It then offers buttons for the
 * reward, price, limit, slot, icon, permission and deletion. Each button writes beneath the item's
 * own section through path. reopen falls back to the shop list once the entry is gone.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Reward;
import com.dralario.crates.crate.ShopItem;
import com.dralario.crates.gui.ConfirmMenu;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Text;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Editor for one shop item: reward, price, limit, slot, icon, permission. */
public final class ShopItemEditor extends EditorMenu {

    /**
     * Key of the edited entry under shop.items; every path built by path() sits beneath it.
     */
    private final String itemId;

    public ShopItemEditor(GokilCrates plugin, Player viewer, String crateId, String itemId) {
        super(plugin, viewer, crateId, 4, crateId + " \u00bb Shop \u00bb " + itemId);
        this.itemId = itemId;
    }

    @Override
    protected void reopen() {
        Crate crate = crate();
        if (crate == null) return;
        // The entry may have been removed, for example by the delete button below, so the shop
        // list is shown instead.
        if (!crate.shopItems.containsKey(itemId)) {
            new ShopListEditor(plugin, viewer, crateId).open();
            return;
        }
        new ShopItemEditor(plugin, viewer, crateId, itemId).open();
    }

    /**
     * For itemId gold and key price this gives shop.items.gold.price.
     */
    private String path(String key) { return "shop.items." + itemId + "." + key; }

    @Override
    protected void draw() {
        Crate crate = crate();
        if (crate == null) return;
        ShopItem item = crate.shopItems.get(itemId);
        // An id missing from the loaded shop items leaves the menu undrawn.
        if (item == null) return;
        Reward reward = item.resolve(crate);

        // A reward that does not resolve is shown as a barrier. This preview is also the fallback
        // icon and the item shown in the delete confirmation.
        ItemStack preview = reward != null ? reward.display.build() : new ItemStack(Material.BARRIER);
        set(4, Items.withLore(preview, Arrays.asList("",
                "<gold>Reward: <white>" + (item.prizeId.isEmpty() ? "own item"
                        : "prize " + item.prizeId),
                "<gray>Linking a 1x prize marks it as owned",
                "<gray>when bought.",
                "<yellow>Click: pick another reward")), e ->
                    new RewardPicker(plugin, viewer, crateId, "Shop reward",
                            (id, stack) -> {
                        // The crate is looked up again inside the callback rather than reusing the
                        // one captured at draw time.
                        Crate c = crate();
                        if (c == null) return;
                        c.cfg.set(path("prize"), id);
                        // The old stored reward is cleared first, so switching from an own item to
                        // a prize leaves no stale item. A null id means an item was picked rather
                        // than a prize: prize is then removed and the stack is stored under
                        // reward.
                        c.cfg.set(path("reward"), null);
                        if (id == null) storeReward(c.cfg, path("reward"), stack);
                        // This callback writes cfg directly, so it saves and reopens on its own.
                        plugin.crates().save(c);
                        reopen();
                    }, this::reopen).open());

        set(10, button(Material.GOLD_INGOT, "<gold>Price: <white>"
                        + Text.number(item.price) + " " + crate.currency(item.price), "",
                "<yellow>Click: type a price"),
                e -> ask("Price in " + crate.currencyPlural, in -> {
                    // parseLong throws on input such as 12k, so nothing is saved. Negative prices
                    // are clamped, so -5 is stored as 0.
                    long price = Long.parseLong(in.trim());
                    edit(c -> c.set(path("price"), Math.max(0L, price)));
                }));
        set(12, button(Material.BARRIER, "<gold>Limit per player: <white>"
                + (item.limit <= 0 ? "none" : item.limit), "",
                "<yellow>Click: type a limit (0 = none)"),
                e -> ask("Purchase limit per player (0 = none)", in -> {
                    // Same pattern as the price: a non-number aborts, and negatives become 0,
                    // which the lore displays as none.
                    int limit = Integer.parseInt(in.trim());
                    edit(c -> c.set(path("limit"), Math.max(0, limit)));
                }));
        set(14, button(Material.ITEM_FRAME, "<gold>Slot: <white>"
                + (item.slot < 0 ? "auto" : item.slot), "",
                "<yellow>Click: type a slot (-1 = auto)"),
                e -> ask("Slot in the shop GUI (-1 = automatic)", in -> {
                    // Stored as typed; any negative slot is displayed as auto.
                    int slot = Integer.parseInt(in.trim());
                    edit(c -> c.set(path("slot"), slot));
                }));

        set(16, Items.withLore(item.icon != null ? item.icon.build() : preview, Arrays.asList("",
                "<gold>Shop icon", "<yellow>Click with an item: custom icon",
                "<yellow>Right click: use the reward item")), e -> {
            // Removing the icon makes the item fall back to its reward's display, or to the
            // barrier if the reward does not resolve.
            if (e.isRightClick()) {
                edit(c -> c.set(path("icon"), null));
                return;
            }
            ItemStack held = offered(e);
            // offered gives null when the click carries no item, and the player is told to hold
            // one.
            if (held == null) { plugin.msg().send(viewer, "editor.hold-item"); return; }
            edit(c -> setStack(c, path("icon"), held));
        });

        set(22, button(Material.PAPER, "<gold>Permission: <white>"
                + (item.permission.isEmpty() ? "none" : item.permission), "",
                "<yellow>Click: type (none = clear)"),
                e -> ask("Permission needed to buy (none = clear)", in ->
                        edit(c -> c.set(path("permission"),
                                in.equalsIgnoreCase("none") ? null : in.trim()))));

        set(31, button(Material.LAVA_BUCKET, "<red><b>Delete shop item"), e ->
                new ConfirmMenu(plugin, viewer, preview, "<dark_red>Delete " + itemId + "?",
                        it -> it, () -> {
                    // Setting the whole entry to null removes the item with all its keys. The list
                    // is then opened, because reopen would find the entry gone.
                    edit(c -> c.set("shop.items." + itemId, null));
                    new ShopListEditor(plugin, viewer, crateId).open();
                }, this::reopen).open());

        // Back goes to the shop list, not the crate editor.
        back(27, () -> new ShopListEditor(plugin, viewer, crateId).open());
        fill(filler());
    }
}
