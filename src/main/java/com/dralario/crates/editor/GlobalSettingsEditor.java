/*
 * Shows the plugin's config.yml settings as a six-row editor, with one button per setting. Each
 * button reads the current value, falling back to a built-in default when the key is absent, and
 * draws it in the lore. A click writes the next value through save, which stores config.yml,
 * reloads the plugin and redraws the menu, so every button shows the live value. Three helpers
 * cover nearly all the buttons: cycle for fixed choice lists, toggle for booleans and number for
 * typed numeric input. Only the timezone button is built by hand.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;

import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class GlobalSettingsEditor extends EditorMenu {

    /**
     * Six rows give slots 0 to 53; draw uses slots up to 49 and leaves slot 49 for the back
     * button.
     */
    public GlobalSettingsEditor(GokilCrates plugin, Player viewer) { super(plugin, viewer, null, 6, "Global settings"); }

    /**
     * Builds a new instance rather than reusing this one, so draw reads the values again from the
     * reloaded config.
     */
    @Override
    protected void reopen() { new GlobalSettingsEditor(plugin, viewer).open(); }

    // ===== saving =====================================================================================================

    private void save(String path, Object value) {
        // The order set, saveConfig, reloadAll matters: the reload reads the file, so the value
        // must be written to disk first.
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
        // apply instantly
        plugin.reloadAll();
        // Redraws in place only while this menu is still the viewer's top inventory; otherwise a
        // new editor is opened so the change is visible.
        if (viewer.getOpenInventory().getTopInventory().getHolder() == this) refresh();
        else reopen();
    }

    private String str(String path, String def) {
        String s = plugin.getConfig().getString(path);
        // A key that is missing from config.yml yields the default.
        return s == null ? def : s;
    }

    private boolean bool(String path, boolean def) {
        // The isSet check is needed because getBoolean returns false for a missing key, which
        // would hide defaults of true.
        return plugin.getConfig().isSet(path) ? plugin.getConfig().getBoolean(path) : def;
    }

    /** Clicking cycles through the listed choices. */
    private void cycle(int slot, Material mat, String title, String path, List<String> options, String def, String... desc) {
        // The value is upper-cased so that lower-case config entries still match the upper-case
        // option names.
        String now = str(path, def).toUpperCase(Locale.ROOT);
        // The lore has four fixed lines around the description: the current value and the option
        // list before it, then a blank line and the click hint after it.
        String[] lore = new String[desc.length + 4];
        lore[0] = "<gray>Now: <white>" + now;
        lore[1] = "<dark_gray>" + String.join(" / ", options);
        // Copies the description into the lore starting at index 2, so it sits between the option
        // list and the blank line.
        System.arraycopy(desc, 0, lore, 2, desc.length);
        lore[lore.length - 2] = "";
        lore[lore.length - 1] = "<yellow>Click: next";
        set(slot, button(mat, "<gold>" + title, lore), e ->
                save(path, options.get((options.indexOf(now) + 1) % options.size())));
    }

    /**
     * Works the same way as cycle, but with one fixed line before the description instead of two.
     */
    private void toggle(int slot, Material mat, String title, String path, boolean def, String... desc) {
        boolean on = bool(path, def);
        // When the setting is off, GRAY_DYE replaces the icon. The click saves the negation of the
        // value read at draw time.
        String[] lore = new String[desc.length + 3];
        lore[0] = "<gray>Now: " + (on ? "<green>on" : "<red>off");
        System.arraycopy(desc, 0, lore, 1, desc.length);
        lore[lore.length - 2] = "";
        lore[lore.length - 1] = "<yellow>Click: toggle";
        set(slot, button(on ? mat : Material.GRAY_DYE, "<gold>" + title, lore), e -> save(path, !on));
    }

    /**
     * The click asks for typed text. An integer field shows and stores its value truncated to a
     * long, while a decimal field is rounded to two places only for display.
     */
    private void number(int slot, Material mat, String title, String path, double def, double min, double max,
                        boolean decimal, String... desc) {
        double now = plugin.getConfig().isSet(path) ? plugin.getConfig().getDouble(path) : def;
        // For example, a decimal value of 0.666 shows as 0.67 (round(66.6) = 67, then divided by
        // 100), and 60.9 in an integer field shows as 60.
        String shown = decimal ? String.valueOf(Math.round(now * 100) / 100.0) : String.valueOf((long) now);
        String[] lore = new String[desc.length + 3];
        lore[0] = "<gray>Now: <white>" + shown;
        System.arraycopy(desc, 0, lore, 1, desc.length);
        lore[lore.length - 2] = "";
        lore[lore.length - 1] = "<yellow>Click: type a new value";
        set(slot, button(mat, "<gold>" + title, lore), e -> ask(title + " (" +
                (decimal ? min + "-" + max : (long) min + "-" + (long) max) + ")", input -> {
            // A comma is accepted as the decimal separator, so "1,5" parses as 1.5. Text that is
            // not a number makes parseDouble throw.
            double value = Double.parseDouble(input.trim().replace(',', '.'));
            // The range is checked before truncation. With a minimum of 10, an input of "9.9" is
            // rejected even though it would become 9.
            if (value < min || value > max) throw new IllegalArgumentException();
            // The casts to Object keep the ternary from widening the long back to a double, so
            // integer keys are written as whole numbers.
            save(path, decimal ? (Object) value : (Object) (long) value);
        }));
    }

    /**
     * Slots are grouped by row: 10–16 for storage and keys, 19–25 and 28–31 for opening, 32–39 for
     * world effects, and 40–43 for other settings.
     */
    @Override
    protected void draw() {
        // ============ header ==========
        set(4, button(Material.COMPARATOR, "<gold><b>Global settings</b>",
                "<gray>Saved to config.yml and applied",
                "<gray>right away (storage: after a restart)."), null);

        // ============ storage =========
        cycle(10, Material.CHEST, "Storage", "storage.type",
                List.of("YAML", "SQLITE", "MYSQL"), "YAML",
                "<gray>YAML: files, SQLITE: local database,", "<gray>MYSQL: database server (set it in config.yml).",
                "<red>Needs a server restart. Data is not moved.");
        // Autosave accepts whole seconds from 10 to 3600, defaulting to 60.
        number(11, Material.CLOCK, "Autosave (seconds)", "storage.autosave-seconds", 60, 10, 3600, false);

        // ============ keys ============
        cycle(12, Material.TRIPWIRE_HOOK, "Key priority", "keys.priority", List.of("PHYSICAL", "VIRTUAL"),
                "PHYSICAL", "<gray>Which keys are used first.");
        // When the anti-dupe mode is missing from the config, it reads as SERIAL.
        cycle(13, Material.SHIELD, "Anti-dupe mode", "keys.anti-dupe.mode", List.of("NONE", "SIGNED", "SERIAL"),
                "SERIAL", "<gray>SERIAL is the safest.");
        toggle(14, Material.HOPPER, "Keys from whole inventory", "keys.physical-from-inventory", true,
                "<gray>Off: only the key in the main hand.");
        cycle(15, Material.DROPPER, "Full inventory keys", "keys.full-inventory", List.of("DROP", "VIRTUAL"),
                "DROP", "<gray>What happens to physical keys", "<gray>that do not fit.");
        toggle(16, Material.IRON_BARS, "Remove fake keys", "keys.anti-dupe.remove-invalid-keys", true);

        // ============ opening =========
        cycle(19, Material.STONE_BUTTON, "Open click", "crate-block.open-click", List.of("LEFT", "RIGHT"), "LEFT");
        // The choice list has six entries, so a click on NONE wraps back to HUB.
        cycle(20, Material.LEVER, "Other click", "crate-block.other-click",
                List.of("HUB", "PREVIEW", "MILESTONES", "SHOP", "OPEN", "NONE"), "HUB");
        toggle(21, Material.SLIME_BALL, "Knockback without key", "crate-block.knockback-without-key", true);
        // The cooldown is in milliseconds, from 0 to 10000; 0 is inside the range.
        number(22, Material.REPEATER, "Open cooldown (ms)", "opening.cooldown-ms", 400, 0, 10000, false);
        // 36 as the maximum free slots matches the size of a player's main inventory.
        number(23, Material.BUNDLE, "Free slots needed", "opening.required-free-slots", 1, 0, 36, false);
        cycle(24, Material.OAK_DOOR, "Closing the spin", "opening.on-close", List.of("SKIP", "REOPEN"), "SKIP",
                "<gray>SKIP: prize right away, REOPEN: must watch.");
        toggle(25, Material.FIREWORK_ROCKET, "Fireworks", "opening.fireworks", true);
        toggle(28, Material.HOPPER_MINECART, "Mass open", "opening.mass-open.enabled", true);
        number(29, Material.CHEST_MINECART, "Mass open max", "opening.mass-open.max", 64, 1, 256, false);
        toggle(30, Material.LEATHER_BOOTS, "Sneak to mass open", "opening.mass-open.sneak-to-mass-open", true);
        number(31, Material.HOPPER, "Sneak amount", "opening.mass-open.sneak-amount", 10, 2, 64, false);

        // ============ world ===========
        cycle(32, Material.OAK_SIGN, "Holograms", "holograms.provider",
                List.of("AUTO", "DECENTHOLOGRAMS", "DISPLAY", "NONE"), "AUTO");
        toggle(33, Material.BLAZE_POWDER, "Particles", "particles.enabled", true);
        // This is the only decimal field: 0.1 to 2.0, shown to two places.
        number(34, Material.GLOWSTONE_DUST, "Particle density", "particles.density", 0.6, 0.1, 2.0, true,
                "<gray>Lower = fewer packets for players.");
        number(37, Material.CLOCK, "Particle interval (ticks)", "particles.interval-ticks", 4, 1, 20, false,
                "<gray>2 = smooth, 4 = lighter.");
        number(38, Material.SPYGLASS, "Particle view distance", "particles.view-distance", 24, 4, 96, false);
        set(39, button(Material.COMPASS, "<gold>Timer timezone",
                "<gray>Now: <white>" + (str("schedule.timezone", "").isEmpty() ? "server default" : str("schedule.timezone", "")),
                "", "<yellow>Click: type, e.g. Europe/London", "<yellow>Right click: server default"),
                e -> {
                    // Saving an empty string selects the server default, which the button label
                    // shows as "server default".
                    if (e.isRightClick()) {
                        save("schedule.timezone", "");
                    } else {
                        ask("Timezone, e.g. Europe/London or UTC", input -> {
                            // ZoneId.of throws for an unknown or malformed zone id, so the save on
                            // the next line is never reached for bad input.
                            ZoneId.of(input.trim());   // validate before saving
                            save("schedule.timezone", input.trim());
                        });
                    }
                });

        // ============ other ===========
        cycle(40, Material.EXPERIENCE_BOTTLE, "Default milestone mode", "milestones.default-mode",
                List.of("FORCE", "BONUS"), "FORCE");
        // Logging to file defaults to on when the key is absent.
        toggle(41, Material.WRITABLE_BOOK, "Log to file", "settings.log-to-file", true);
        // This toggle defaults to off, unlike the other toggles in this menu.
        toggle(43, Material.PAPER, "Show empty crates in /gcrates keys", "settings.keys-list-show-empty", false);

        // Slot 49 is the middle of the bottom row, below the last settings row.
        back(49, () -> new EditorHome(plugin, viewer).open());
        // Called after every button is set, so it covers only the slots that the buttons leave
        // free.
        fill(filler());
    }
}
