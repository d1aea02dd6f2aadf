/*
 * Builds a four-row screen with one crate's settings: who can open it, keys, mass opening,
 * preview, broadcasts, animation and sounds. Each change is written into the crate's YAML through
 * the inherited edit and ask helpers. Number fields go through number, which turns bad or
 * out-of-range input into an exception that ask reports as invalid. Toggles and the row cycle
 * compute the new value from the Crate fields read when the screen was last drawn, so each click
 * flips or advances what the screen showed.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.CrateManager;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class CrateOptionsEditor extends EditorMenu {

    public CrateOptionsEditor(GokilCrates plugin, Player viewer, String crateId) {
        // The title carries the crate id; four rows give slots 0-35, which covers every slot used
        // below up to the back button at 31.
        super(plugin, viewer, crateId, 4, "Options " + crateId);
    }

    @Override protected void reopen() {
        // A fresh instance is opened only while the id still resolves to a crate; if the crate was
        // deleted meanwhile, nothing reopens.
        if (crate() != null) new CrateOptionsEditor(plugin, viewer, crateId).open();
    }

    /**
     * Draws a button that shows the current value and, on click, asks for a whole number and
     * stores it under the given YAML key.
     */
    private void number(int slot, Material material, String label, String key, long current, long min, long max) {
        set(slot, button(material, "<gold>" + label, "<gray>Now: <white>" + current, "", "<yellow>Click: type a number (" + min + "-" + max + ")"),
            event -> ask(label + " (" + min + "-" + max + ")", in -> {
                // Long.parseLong throws NumberFormatException on blank or non-numeric text; being
                // a RuntimeException, ask catches it, sends the invalid-input message and reopens
                // without saving.
                long value = Long.parseLong(in.trim());
                // Bounds are inclusive: for keys per opening (1-64), typing 0 or 65 throws here
                // and nothing is written, while 1 and 64 are accepted.
                if (value < min || value > max) throw new IllegalArgumentException();
                edit(cfg -> cfg.set(key, value));
            }));
    }

    @Override protected void draw() {
        Crate crate = crate();
        // A crate deleted while this screen is open leaves the draw empty instead of failing on a
        // null crate.
        if (crate == null) return;

        List<Crate> rankers = plugin.crates().rankCrates();
        int limit = plugin.crates().rankLimit();
        // True only for a crate that is open to everyone, when a positive limit exists and the
        // rank crates already fill it. Example: limit 3 with three rank crates makes it true, so a
        // left click here cannot add a fourth. A limit of 0 or less turns the check off.
        boolean atLimit = crate.permission.isEmpty() && limit > 0 && rankers.size() >= limit;
        List<String> rankerIds = new java.util.ArrayList<>();
        for (Crate r : rankers) rankerIds.add(r.id);

        set(10, button(crate.permission.isEmpty() ? Material.PAPER : Material.NAME_TAG,
                "<gold>Rank permission (who can open)",
                "<gray>Now: <white>" + (crate.permission.isEmpty() ? "(everyone)" : crate.permission),
                "<gray>Rank crates: <white>" + rankers.size() + "/" + (limit > 0 ? String.valueOf(limit) : "no limit")
                    + (rankerIds.isEmpty() ? "" : " <dark_gray>(" + String.join(", ", rankerIds) + ")"),
                plugin.crates().overRankLimit(crate) ? "<red>Over the limit: nobody can open this crate"
                    : (atLimit ? "<red>Limit reached: unlock another crate first" : ""),
                "<dark_gray>Always needed too: " + CrateManager.openPermission(crate) + " (everyone by default)", "",
                "<yellow>Click: type a permission, e.g. gokilcrates.rank.vip",
                "<yellow>Right click: everyone"), event -> {
            // Clearing the permission is always allowed, even at the limit, because it can only
            // lower the rank crate count.
            if (event.isRightClick()) {
                edit(cfg -> cfg.set("permission", ""));
                return;
            }
            // The flag was captured at draw time, so the refusal matches what the lore showed when
            // the click happened.
            if (atLimit) {
                plugin.msg().send(viewer, "rank-crates.limit", "max", limit, "crates", String.join(", ", rankerIds));
                return;
            }
            ask("Permission node, e.g. gokilcrates.rank.vip", in -> edit(cfg -> cfg.set("permission", in.trim())));
        });

        // Stored under key.per-open with range 1-64; the mass-open maximum on the next line uses
        // the same range.
        number(11, Material.TRIPWIRE_HOOK, "Keys per opening", "key.per-open", crate.keysPerOpen, 1, 64);
        number(12, Material.HOPPER, "Max mass open", "opening.mass-open-max", crate.massOpenMax, 1, 64);

        set(13, button(Material.ITEM_FRAME, "<gold>Preview rows", "<gray>Now: <white>" + crate.previewRows, "",
                "<yellow>Click: next (2-6)"), event -> edit(cfg -> cfg.set("preview.rows", crate.previewRows >= 6 ? 2 : crate.previewRows + 1)));
        set(14, button(crate.previewShowChance ? Material.SPYGLASS : Material.GRAY_DYE, "<gold>Show chances in preview",
                "<gray>Now: " + (crate.previewShowChance ? "<green>yes" : "<red>no"), "", "<yellow>Click: toggle"),
                event -> edit(cfg -> cfg.set("preview.show-chance", !crate.previewShowChance)));

        set(15, button(crate.openBroadcast ? Material.BELL : Material.GRAY_DYE, "<gold>Broadcast openings",
                "<gray>Now: " + (crate.openBroadcast ? "<green>on" : "<red>off"), "<dark_gray>\"Player is opening ...\"", "",
                "<yellow>Click: toggle"), event -> edit(cfg -> cfg.set("opening.broadcast.enabled", !crate.openBroadcast)));
        set(16, button(crate.prizeBroadcastDefault ? Material.GOAT_HORN : Material.GRAY_DYE, "<gold>Broadcast prizes by default",
                "<gray>Now: " + (crate.prizeBroadcastDefault ? "<green>on" : "<red>off"), "<dark_gray>Prizes can override this themselves.",
                "", "<yellow>Click: toggle"), event -> edit(cfg -> cfg.set("opening.prize-broadcast.default", !crate.prizeBroadcastDefault)));

        // Animation steps need at least 5, while the end delay on the next line accepts 0 so the
        // result may leave at once.
        number(20, Material.CLOCK, "Animation steps", "animation.steps", crate.animationSteps, 5, 200);
        number(21, Material.REPEATER, "Result stays (ticks)", "animation.end-delay-ticks", crate.endDelayTicks, 0, 200);
        set(22, button(Material.NOTE_BLOCK, "<gold>Spin sound", "<white>" + crate.cycleSound, "<dark_gray>sound.id:volume:pitch or none",
                "", "<yellow>Click: type"), event -> ask("Spin sound (sound.id:volume:pitch or none)", in ->
                edit(cfg -> cfg.set("animation.sounds.cycle", in.trim()))));
        set(23, button(Material.JUKEBOX, "<gold>Finish sound", "<white>" + crate.finishSound, "<dark_gray>sound.id:volume:pitch or none",
                "", "<yellow>Click: type"), event -> ask("Finish sound (sound.id:volume:pitch or none)", in ->
                edit(cfg -> cfg.set("animation.sounds.finish", in.trim()))));
        set(24, button(Material.WRITABLE_BOOK, "<gold>Opening broadcast text", "<gray>Lines split with |",
                "<dark_gray>%player% %crate%", "", "<yellow>Click: type"), event -> ask("Opening broadcast lines, split with |", in ->
                edit(cfg -> cfg.set("opening.broadcast.messages", java.util.Arrays.asList(in.split("\\|"))))));

        // Back returns to the main CrateEditor for the same crate id.
        back(31, () -> new CrateEditor(plugin, viewer, crateId).open());
        fill(filler());
    }
}
