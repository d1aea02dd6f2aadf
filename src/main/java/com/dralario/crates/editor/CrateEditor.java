/*
 * Builds the six-row editor menu for one crate. Each slot shows values from the loaded Crate, and
 * its click handler either passes a config change to edit, asks for a chat answer through ask and
 * then edits, or opens a sub-editor such as ScheduleEditor, ParticleEditor or PrizeListEditor. The
 * crate is looked up again through crate() on every draw, and nothing is drawn once it is gone.
 * Utility buttons place the crate block, test-open it, give keys and delete the crate after a
 * ConfirmMenu.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.gui.ConfirmMenu;
import com.dralario.crates.gui.Gui;
import com.dralario.crates.util.Items;
import com.dralario.crates.util.Text;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Main editor menu for one crate. */
public final class CrateEditor extends EditorMenu {

    /**
     * Six rows give slots 0 to 53; the title is "Editing " followed by the crate id.
     */
    public CrateEditor(GokilCrates plugin, Player viewer, String crateId) {
        super(plugin, viewer, crateId, 6, "Editing " + crateId);
    }

    @Override
    protected void reopen() {
        // Reopens only while the crate still exists, so after a deletion no editor comes back.
        if (crate() != null) {
            new CrateEditor(plugin, viewer, crateId).open();
        }
    }

    @Override
    protected void draw() {
        Crate c = crate();
        // A crate that was removed in the meantime leaves the menu empty.
        if (c == null) {
            return;
        }

        // Info
        set(4, Items.withLore(c.menuIcon.build(s -> s.replace("%", "")),
                Arrays.asList("", "<dark_gray>id: " + c.id)), null);

        // General
        set(10, button(Material.NAME_TAG, "<gold>Display name", "<white>" + c.displayName,
                        "", "<yellow>Click: type a new name", "<dark_gray>MiniMessage, & and &#hex work"), e ->
                ask("Display name for " + c.id, in ->
                        edit(cfg -> cfg.set("display-name", in))));

        set(11, button(Material.CLOCK, "<gold>Animation", "<gray>Now: <white>" + c.animation,
                        "", "<yellow>Click: next type",
                        "<dark_gray>CSGO, WHEEL, ROULETTE, INSTANT"), e -> {
            // Steps to the next animation in enum order and wraps around, so the last constant is
            // followed by the first.
            Crate.Animation[] all = Crate.Animation.values();
            Crate.Animation next = all[(c.animation.ordinal() + 1) % all.length];
            // The type is stored by its enum constant name.
            edit(cfg -> cfg.set("animation.type", next.name()));
        });

        // Key item
        set(12, Items.withLore(plugin.keys().displayKey(c),
                Arrays.asList("", "<gold>Key item",
                        "<yellow>Click with an item: use it as the key",
                        "<yellow>Right click: give yourself 1 physical key")), e -> {
            // Right click hands out a test key instead of changing the key item.
            if (e.isRightClick()) {
                int virtualKeys = plugin.keys().give(viewer, c, 1);
                // give() returns the keys that were not handed out as items; player data is only
                // touched to credit those as virtual keys. The message is sent either way.
                if (virtualKeys > 0) {
                    plugin.data().modify(viewer.getUniqueId(), viewer.getName(),
                            d -> d.addKeys(c.id, virtualKeys), null);
                }
                plugin.msg().send(viewer, "editor.test-key", "crate", c.displayName);
                return;
            }
            // A null result means no item was offered, so the player is told to hold one.
            ItemStack held = offered(e);
            if (held == null) {
                plugin.msg().send(viewer, "editor.hold-item");
                return;
            }
            // The stored key item is set to an amount of 1.
            held.setAmount(1);
            edit(cfg -> setStack(cfg, "key.item", held));
        });

        // Menu icon
        set(13, Items.withLore(c.menuIcon.build(s -> s.replace("%", "")),
                Arrays.asList("", "<gold>Crate menu icon",
                        "<gray>Shown in /crates: " + (c.inMenu ? "<green>yes" : "<red>no")
                                + " <gray>slot <white>" + c.menuSlot,
                        "<yellow>Click with an item: use it as the icon",
                        "<yellow>Right click: show / hide in /crates",
                        "<yellow>Shift click: set the slot (chat, -1 = auto)")), e -> {
            // Shift is checked before right click, so a shift right click also sets the slot.
            if (e.isShiftClick()) {
                ask("Slot in /crates (-1 = automatic)", in -> {
                    // A non-numeric answer makes parseInt throw before edit is called, so no
                    // change is written.
                    int slot = Integer.parseInt(in.trim());
                    edit(cfg -> cfg.set("menu.slot", slot));
                });
            } else if (e.isRightClick()) {
                edit(cfg -> cfg.set("menu.show", !c.inMenu));
            } else {
                ItemStack held = offered(e);
                if (held == null) {
                    plugin.msg().send(viewer, "editor.hold-item");
                    return;
                }
                held.setAmount(1);
                edit(cfg -> {
                    // Keep the display name and lore the admin typed.
                    List<String> lore = cfg.getStringList("menu.icon.lore");
                    String name = cfg.getString("menu.icon.name", c.displayName);
                    setStack(cfg, "menu.icon", held);
                    cfg.set("menu.icon.name", name);
                    if (!lore.isEmpty()) {
                        cfg.set("menu.icon.lore", lore);
                    }
                });
            }
        });

        // A size of 2 means both key types are accepted; otherwise the single accepted type is
        // named.
        String keyType = c.keyTypes.size() == 2 ? "PHYSICAL + VIRTUAL"
                : c.keyTypes.iterator().next().name();
        set(14, button(Material.TRIPWIRE_HOOK, "<gold>Accepted keys",
                "<gray>Now: <white>" + keyType, "", "<yellow>Click: switch"), e -> {
            java.util.List<String> next;
            // Cycles through three settings: both types, then PHYSICAL only, then VIRTUAL only,
            // then both again.
            if (c.keyTypes.size() == 2) {
                next = Arrays.asList("PHYSICAL");
            } else if (c.accepts(Crate.KeyType.PHYSICAL)) {
                next = Arrays.asList("VIRTUAL");
            } else {
                next = Arrays.asList("PHYSICAL", "VIRTUAL");
            }
            edit(cfg -> cfg.set("key.types", next));
        });

        set(15, button(c.enabled ? Material.LIME_DYE : Material.GRAY_DYE, "<gold>Enabled",
                "<gray>Now: " + (c.enabled ? "<green>yes" : "<red>no"), "", "<yellow>Click: toggle"),
                e -> edit(cfg -> cfg.set("enabled", !c.enabled)));

        // Built as a list because it holds one lore line per hologram line.
        List<String> holoLore = new ArrayList<>();
        holoLore.add("<gray>Shown: " + (c.hologram ? "<green>yes" : "<red>no")
                + " <gray>height <white>" + c.hologramHeight);
        for (String l : c.hologramLines) {
            holoLore.add("<white>" + l);
        }
        holoLore.add("");
        holoLore.add("<yellow>Click: type lines, split with |");
        holoLore.add("<yellow>Right click: show / hide");
        holoLore.add("<yellow>Shift click: set height (chat)");
        set(16, button(Material.OAK_SIGN, "<gold>Hologram", holoLore), e -> {
            if (e.isShiftClick()) {
                ask("Hologram height above the block (e.g. 1.5)", in -> {
                    // A non-numeric answer throws here, before any edit; "1.5" stores 1.5.
                    double h = Double.parseDouble(in.trim());
                    edit(cfg -> cfg.set("hologram.height", h));
                });
            } else if (e.isRightClick()) {
                edit(cfg -> cfg.set("hologram.enabled", !c.hologram));
            } else {
                // The pipe is escaped because split takes a regex; "Top|Bottom" becomes two lines,
                // and spaces around each part are kept.
                ask("Hologram lines, split with |", in ->
                        edit(cfg -> cfg.set("hologram.lines", Arrays.asList(in.split("\\|")))));
            }
        });

        // Third row — timer, particles and options
        Map<String, String> sch = new java.util.HashMap<>();
        // Gui.schedule fills the map, and the timer button reads its "status" and "schedule_line"
        // entries.
        Gui.schedule(plugin, c, sch);
        set(20, button(Material.CLOCK, "<gold><b>Seasonal timer",
                        "<gray>Enabled: " + (c.schedule.enabled ? "<green>yes" : "<red>no"),
                        "<gray>Now: " + sch.get("status"),
                        sch.get("schedule_line"),
                        "", "<yellow>Click: season, hours, days"),
                e -> new ScheduleEditor(plugin, viewer, c.id).open());

        set(24, button(Material.BLAZE_POWDER, "<gold><b>Particles",
                        "<gray>Enabled: " + (c.particles.enabled ? "<green>yes" : "<red>no"),
                        "<gray>Effect: <yellow>" + c.particles.effect,
                        "<gray>Open burst: <yellow>" + c.particles.openBurst,
                        "", "<yellow>Click: pick a premade effect"),
                e -> new ParticleEditor(plugin, viewer, c.id).open());

        set(18, button(Material.COMPARATOR, "<gold><b>Options",
                        "<gray>Permission, keys per open, preview,", "<gray>broadcasts, animation timing and sounds.",
                        "", "<yellow>Click: open"),
                e -> new CrateOptionsEditor(plugin, viewer, c.id).open());

        // Fourth row — main content
        set(28, button(Material.CHEST, "<aqua><b>Prizes",
                        "<gray>" + c.prizes.size() + " prize(s), total weight " + Text.format(c.totalWeight),
                        "", "<yellow>Click: edit prizes and chances"),
                e -> new PrizeListEditor(plugin, viewer, c.id).open());

        set(30, button(Material.EXPERIENCE_BOTTLE, "<light_purple><b>Milestone Gacha",
                        "<gray>Enabled: " + (c.milestonesEnabled ? "<green>yes" : "<red>no"),
                        "<gray>Milestones: <white>" + c.milestones.size(),
                        "<gray>After the last one: <white>" + (c.milestonesLoop ? "loop back to 0" : "once only"),
                        "", "<yellow>Click: edit milestones"),
                e -> new MilestoneListEditor(plugin, viewer, c.id).open());

        set(32, button(Material.EMERALD, "<green><b>Shop Gacha",
                        "<gray>Enabled: " + (c.shopEnabled ? "<green>yes" : "<red>no"),
                        "<gray>Currency: <white>" + c.currencySingular + " / " + c.currencyPlural,
                        "<gray>Coins per open: <white>" + c.coinsPerOpen,
                        "<gray>Items: <white>" + c.shopItems.size(),
                        "", "<yellow>Click: edit the shop"),
                e -> new ShopListEditor(plugin, viewer, c.id).open());

        set(34, button(Material.PAPER, "<gold>Preview / animation titles",
                        "<gray>Preview: <white>" + c.previewTitle,
                        "<gray>Animation: <white>" + c.animationTitle,
                        "", "<yellow>Click: preview title (chat)",
                        "<yellow>Right click: animation title (chat)"), e -> {
            // Right click edits the animation title, and any other click edits the preview title.
            if (e.isRightClick()) {
                ask("Animation GUI title", in -> edit(cfg -> cfg.set("animation.title", in)));
            } else {
                ask("Preview GUI title", in -> edit(cfg -> cfg.set("preview.title", in)));
            }
        });

        // Utility row
        set(37, button(Material.LODESTONE, "<gold>Place crate block",
                        "<gray>Look at a block within 6 blocks,", "<gray>then click here.",
                        "<dark_gray>Or: /gcrates set " + c.id),
                e -> {
                    // Looks up the block in the viewer's line of sight within 6 blocks; the
                    // inventory closes first so the result message is seen either way.
                    Block target = viewer.getTargetBlockExact(6);
                    viewer.closeInventory();
                    // Looking at nothing or at air places no crate.
                    if (target == null || target.getType().isAir()) {
                        plugin.msg().send(viewer, "set.no-block");
                        return;
                    }
                    plugin.crates().setBlock(target, c);
                    plugin.msg().send(viewer, "set.done", "crate", c.displayName,
                            "x", target.getX(), "y", target.getY(), "z", target.getZ());
                });

        set(39, button(Material.ENDER_EYE, "<gold>Test open",
                        "<gray>Open without a key (admin)."), e -> {
            // The menu closes before the opening starts, which the button text describes as an
            // admin open without a key.
            viewer.closeInventory();
            plugin.open().open(viewer, c, 1, true, null);
        });

        set(41, button(Material.SUNFLOWER, "<gold>Give yourself 1 virtual key"), e -> {
            // Always credits one virtual key, unlike the right click on slot 12, which credits
            // only keys not handed out as items.
            plugin.data().modify(viewer.getUniqueId(), viewer.getName(),
                    d -> d.addKeys(c.id, 1), null);
            plugin.msg().send(viewer, "editor.test-key", "crate", c.displayName);
        });

        set(43, button(Material.LAVA_BUCKET, "<red><b>Delete crate",
                        "<gray>The file is kept as a .deleted backup."),
                e -> new ConfirmMenu(plugin, viewer,
                        button(Material.LAVA_BUCKET, "<red>Delete " + c.id + "?"),
                        "<dark_red>Delete " + c.id + "?",
                        s -> s,
                        () -> {
                            // After deleting, the viewer goes to the editor home; cancelling runs
                            // reopen, which shows this menu again.
                            plugin.crates().delete(c);
                            plugin.msg().send(viewer, "editor.crate-deleted", "crate", c.id);
                            new EditorHome(plugin, viewer).open();
                        },
                        this::reopen).open());

        // The back button in slot 49 leads to the editor home.
        back(49, () -> new EditorHome(plugin, viewer).open());
        // The filler is applied last, once every button slot has been set.
        fill(filler());
    }
}
