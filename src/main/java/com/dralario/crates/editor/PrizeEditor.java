/*
 * Builds a five-row chest menu for one prize of one crate, drawing each control from a snapshot of
 * the prize taken when the menu is drawn. Each click handler writes one key under
 * "prizes.<prizeId>." in the crate config through edit, either at once or after a chat answer
 * collected by ask. The menu can outlive its prize: reopen falls back to the prize list once the
 * prize is gone, and draw leaves the inventory empty when the crate or prize cannot be found.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Prize;
import com.dralario.crates.gui.ConfirmMenu;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Edits a single prize: display item, weight, extra items and console commands. */
public final class PrizeEditor extends EditorMenu {

    /**
     * Key of the prize under the crate's "prizes" section; every config path this menu writes is
     * built from it.
     */
    private final String prizeId;

    public PrizeEditor(GokilCrates plugin, Player viewer, String crateId, String prizeId) {
        super(plugin, viewer, crateId, 5, crateId + " » " + prizeId);
        this.prizeId = prizeId;
    }

    /**
     * Rebuilds a fresh editor only while the prize still exists, so after the prize is deleted the
     * viewer lands on the prize list; when the crate itself is gone neither menu opens.
     */
    @Override
    protected void reopen() {
        Crate crate = crate();
        if (crate != null && crate.prizes.containsKey(prizeId)) {
            new PrizeEditor(plugin, viewer, crateId, prizeId).open();
        } else if (crate != null) {
            new PrizeListEditor(plugin, viewer, crateId).open();
        }
    }

    /**
     * Prefixes a sub-key with this prize's section, e.g. "weight" for prize "gem" gives
     * "prizes.gem.weight".
     */
    private String path(String sub) {
        return "prizes." + prizeId + "." + sub;
    }

    @Override
    protected void draw() {
        Crate crate = crate();
        Prize prize = crate == null ? null : crate.prizes.get(prizeId);
        // A missing crate or prize leaves the menu undrawn, so the handlers below never run with a
        // null crate or prize.
        if (prize == null) return;

        // Display item.
        set(4, Items.withLore(prize.display.build(), Arrays.asList("", "<gold>Display item",
                "<yellow>Click with an item: replace the display",
                "<yellow>Right click: rename (chat)")), e -> {
            // Right click takes a chat answer and stores it unchanged as the display name; any
            // other click replaces the whole display section with the offered stack.
            if (e.isRightClick()) {
                ask("Display name for " + prizeId, in -> edit(c -> c.set(path("display.name"), in)));
                return;
            }
            // A null offer means there is no item to use; the viewer is told to hold one and
            // nothing is written.
            ItemStack offered = offered(e);
            if (offered == null) {
                plugin.msg().send(viewer, "editor.hold-item");
                return;
            }
            edit(c -> setStack(c, path("display"), offered));
        });

        // Weight controls.
        set(10, button(Material.ANVIL, "<gold>Weight: <white>" + Text.format(prize.weight),
                "<gray>Chance: <white>" + Text.format(crate.chance(prize)) + "%",
                "", "<yellow>Left +1  <gray>| <yellow>Right -1",
                "<yellow>Shift left +10  <gray>| <yellow>Shift right -10"), e -> {
            // Shift picks a step of 10, right click makes it negative, and the sum is floored at
            // 0: weight 3 with shift-right gives 3 - 10 = -7, stored as 0. The base is the weight
            // captured at draw time.
            double step = e.isShiftClick() ? 10 : 1;
            double delta = e.isRightClick() ? -step : step;
            double next = Math.max(0, prize.weight + delta);
            edit(c -> c.set(path("weight"), next));
        });
        set(11, button(Material.WRITABLE_BOOK, "<gold>Set exact weight",
                "<gray>Type any number, e.g. 0.25"), e -> ask("Weight for " + prizeId, in -> {
            // A comma is accepted as the decimal separator, so "0,25" becomes 0.25; text that is
            // not a number makes parseDouble throw before edit is reached, and negatives are
            // stored as 0.
            double value = Double.parseDouble(in.trim().replace(',', '.'));
            edit(c -> c.set(path("weight"), Math.max(0, value)));
        }));

        // Reward rules.
        set(12, button(prize.oneTime ? Material.NETHER_STAR : Material.GRAY_DYE,
                "<gold>1x win: " + (prize.oneTime ? "<green>ON" : "<red>OFF"),
                "<gray>When ON, a player who already won this",
                "<gray>prize gets crate coins instead.",
                "", "<yellow>Click: toggle"), e ->
                edit(c -> c.set(path("one-time"), !prize.oneTime)));
        set(13, button(Material.SUNFLOWER, "<gold>Duplicate coins: <white>"
                        + prize.duplicateCoins + " " + crate.currency(prize.duplicateCoins),
                "<gray>Coins given when a 1x prize is won again.",
                "", "<yellow>Click: type an amount"), e -> ask("Duplicate coins for " + prizeId, in -> {
            // Whole numbers only, with no comma handling; parseLong throws on anything else, and
            // negative amounts are stored as 0.
            long amount = Long.parseLong(in.trim());
            edit(c -> c.set(path("duplicate-coins"), Math.max(0L, amount)));
        }));
        set(14, button(Material.BELL, "<gold>Broadcast: <white>"
                        + (prize.broadcast == null ? "crate default" : prize.broadcast ? "on" : "off"),
                "", "<yellow>Click: default -> on -> off"), e -> {
            // Cycles null, true, false in that order; writing null removes the key, which the
            // label then shows as the crate default.
            Boolean next = prize.broadcast == null ? Boolean.TRUE : prize.broadcast ? Boolean.FALSE : null;
            edit(c -> c.set(path("broadcast"), next));
        });
        set(15, button(Material.FIREWORK_ROCKET, "<gold>Firework: "
                        + (prize.firework ? "<green>ON" : "<red>OFF"), "",
                "<yellow>Click: toggle"), e -> edit(c -> c.set(path("firework"), !prize.firework)));

        // Items.
        List<String> itemsLore = new ArrayList<>();
        itemsLore.add("<gray>Reward items: <white>" + prize.items.size());
        // One lore line per built reward stack, showing its amount and its display name with
        // formatting stripped.
        for (ItemStack it : prize.buildItems()) {
            itemsLore.add("<dark_gray>- <white>" + it.getAmount() + "x " + Text.strip(Items.displayName(it)));
        }
        itemsLore.add("");
        itemsLore.add("<yellow>Click with an item: add it");
        itemsLore.add("<yellow>Right click: remove all items");
        set(19, button(Material.CHEST, "<gold>Reward items", itemsLore), e -> {
            if (e.isRightClick()) {
                // Setting the section to null drops every reward item at once.
                edit(c -> c.set(path("items"), null));
                return;
            }
            ItemStack offered = offered(e);
            if (offered == null) {
                plugin.msg().send(viewer, "editor.hold-item");
                return;
            }
            // Reads the live config at click time rather than the snapshot and takes the lowest
            // unused numeric key from 1: with keys 1, 2 and 4 present, the new item goes under
            // "3". A missing section gives the first item key "1".
            ConfigurationSection items = crate.cfg.getConfigurationSection(path("items"));
            int index = 1;
            while (items != null && items.contains(String.valueOf(index))) {
                index++;
            }
            String key = String.valueOf(index);
            edit(c -> setStack(c, path("items." + key), offered));
        });

        // Console commands.
        List<String> cmdLore = new ArrayList<>();
        cmdLore.add("<gray>Console commands: <white>" + prize.commands.size());
        for (String c : prize.commands) {
            cmdLore.add("<dark_gray>- <white>/" + c);
        }
        cmdLore.add("");
        cmdLore.add("<yellow>Click: add a command (chat)");
        cmdLore.add("<yellow>Right click: remove the last command");
        cmdLore.add("<dark_gray>%player% %uuid% %crate% %prize%");
        set(21, button(Material.COMMAND_BLOCK, "<gold>Commands", cmdLore), e -> {
            if (e.isRightClick()) {
                // Works on a copy of the drawn command list and drops its last entry; with no
                // commands it writes back the empty list.
                List<String> next = new ArrayList<>(prize.commands);
                if (!next.isEmpty()) next.remove(next.size() - 1);
                edit(c -> c.set(path("commands"), next));
                return;
            }
            ask("Command without / (use %player%)", in -> {
                // The chat answer arrives after the menu was drawn, so the list is re-read from
                // the config instead of the snapshot; one leading slash is stripped from the typed
                // command.
                List<String> next = new ArrayList<>(crate.cfg.getStringList(path("commands")));
                next.add(in.startsWith("/") ? in.substring(1) : in);
                edit(c -> c.set(path("commands"), next));
            });
        });

        // Key reward.
        List<String> keyLore = new ArrayList<>();
        keyLore.add("<gray>Virtual keys given: <white>"
                + (prize.keys.isEmpty() ? "none" : prize.keys.toString()));
        keyLore.add("");
        keyLore.add("<yellow>Click: type <crate> <amount>");
        keyLore.add("<yellow>Right click: remove key rewards");
        set(23, button(Material.TRIPWIRE_HOOK, "<gold>Key reward", keyLore), e -> {
            if (e.isRightClick()) {
                edit(c -> c.set(path("keys"), null));
                return;
            }
            ask("Key reward: <crate> <amount>", in -> {
                // Input is split on whitespace: "vote 3" names crate "vote" and 3 keys, a lone
                // crate id gives 1, and a non-numeric amount makes parseInt throw.
                String[] parts = in.trim().split("\\s+");
                Crate target = plugin.crates().get(parts[0]);
                int amount = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                if (target == null) {
                    plugin.msg().send(viewer, "unknown-crate", "crate", parts[0]);
                    return;
                }
                // The key uses the resolved crate's id, and writing it replaces any earlier amount
                // for that crate rather than adding to it.
                edit(c -> c.set(path("keys." + target.id), amount));
            });
        });

        // Personal message.
        List<String> msgLore = new ArrayList<>();
        msgLore.add("<gray>Personal message: "
                + (prize.messages.isEmpty() ? "<white>crate default" : ""));
        for (String m : prize.messages) {
            msgLore.add("<white>" + m);
        }
        msgLore.add("");
        msgLore.add("<yellow>Click: set message (chat)");
        msgLore.add("<yellow>Right click: use crate default");
        set(25, button(Material.OAK_SIGN, "<gold>Prize message", msgLore), e -> {
            if (e.isRightClick()) {
                // Clearing the list makes the lore show the crate default again.
                edit(c -> c.set(path("messages"), null));
                return;
            }
            // The typed line becomes a one-element message list, replacing all existing lines.
            ask("Message (%reward% %player% %crate%)",
                    in -> edit(c -> c.set(path("messages"), Arrays.asList(in))));
        });

        // Delete.
        set(31, button(Material.LAVA_BUCKET, "<red><b>Delete prize"), e ->
                new ConfirmMenu(plugin, viewer, prize.display.build(),
                        "<dark_red>Delete " + prizeId + "?", s -> s, () -> {
                    // Confirm removes the whole prize section and then opens the prize list, since
                    // this editor would have no prize left to show; cancelling reopens this
                    // editor. The s -> s argument passes text through unchanged.
                    edit(c -> c.set("prizes." + prizeId, null));
                    new PrizeListEditor(plugin, viewer, crateId).open();
                }, this::reopen).open());

        // Slot 36 is the first slot of the bottom row of this five-row menu.
        back(36, () -> new PrizeListEditor(plugin, viewer, crateId).open());
        fill(filler());
    }
}
