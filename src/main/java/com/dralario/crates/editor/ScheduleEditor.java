/*
 * Builds the menu that edits the schedule section of one crate's config. draw reads the crate's
 * parsed Schedule and has Gui.schedule fill a placeholder map with the status, hours and days
 * text. Each button then either writes a value through edit or asks for chat input with ask and
 * writes the trimmed answer. Right clicks reset a field to its empty default. Toggle buttons write
 * the inverse of the value seen when the menu was drawn.
 */
package com.dralario.crates.editor;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.Schedule;
import com.dralario.crates.gui.Gui;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Editor for a crate's seasonal timer. The crate stays visible and its
 * rewards can be previewed; it only opens while the timer is open.
 */
public final class ScheduleEditor extends EditorMenu {

    public ScheduleEditor(GokilCrates plugin, Player viewer, String crateId) {
        super(plugin, viewer, crateId, 4, "Timer " + crateId);
    }

    @Override
    protected void reopen() {
        // Builds a fresh editor instead of redrawing this one, so the next draw sees the crate as
        // it is now; if the crate no longer resolves, nothing opens.
        if (crate() != null) new ScheduleEditor(plugin, viewer, crateId).open();
    }

    /**
     * Turns a typed list into config entries. The words clear or - give an empty list, which the
     * hours and days buttons treat as all day or every day. Otherwise each run of commas and
     * whitespace separates entries, so "12:00-14:00, 19:00-23:30" becomes two entries. A leading
     * separator yields an empty first piece, which the isEmpty check drops.
     */
    private static List<String> split(String input) {
        List<String> values = new ArrayList<>();
        if (input.trim().equalsIgnoreCase("clear") || input.trim().equals("-")) return values;
        for (String part : input.split("[,\\s]+")) if (!part.isEmpty()) values.add(part);
        return values;
    }

    @Override
    protected void draw() {
        Crate crate = crate();
        // A crate that no longer resolves leaves the menu undrawn.
        if (crate == null) return;
        Schedule sc = crate.schedule;
        Map<String, String> ph = new HashMap<>();
        // Gui.schedule is handed the empty map; the status, schedule_line, open_hours and
        // open_days entries read below come from it.
        Gui.schedule(plugin, crate, ph);

        set(4, button(Material.CLOCK, "<gold><b>Seasonal timer</b>",
                "<gray>Status: " + ph.get("status"),
                ph.get("schedule_line"),
                "",
                "<gray>The crate stays visible and its rewards",
                "<gray>can be previewed; it only opens",
                "<gray>while the timer is open."), null);

        set(10, button(sc.enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                "<gold>Timer enabled",
                "<gray>Now: " + (sc.enabled ? "<green>yes" : "<red>no"),
                "", "<yellow>Click: toggle"),
            e -> edit(c -> c.set("schedule.enabled", !sc.enabled)));

        // The expected date format follows the repeat-yearly flag, and yearly seasons omit the
        // year. The hint is computed at draw time, so after a toggle it changes on the next draw.
        String yearlyHint = sc.yearly ? "MM-dd HH:mm, e.g. 12-01 00:00"
                : "yyyy-MM-dd HH:mm, e.g. 2026-12-01 00:00";
        set(11, button(Material.LIME_CANDLE, "<gold>Season start",
                "<white>" + (sc.rawStart.isEmpty() ? "-" : sc.rawStart), "",
                "<yellow>Click: type (" + yearlyHint + ")",
                "<yellow>Right click: clear"), e -> {
            // Clearing writes an empty string rather than removing the key; the lore shows - when
            // the raw start is empty.
            if (e.isRightClick()) edit(c -> c.set("schedule.start", ""));
            else ask("Season start (" + yearlyHint + ")",
                    in -> edit(c -> c.set("schedule.start", in.trim())));
        });
        set(12, button(Material.RED_CANDLE, "<gold>Season end",
                "<white>" + (sc.rawEnd.isEmpty() ? "-" : sc.rawEnd), "",
                "<yellow>Click: type (" + yearlyHint + ")",
                "<yellow>Right click: clear (never ends)"), e -> {
            // An empty end is presented to the player as a season that never ends.
            if (e.isRightClick()) edit(c -> c.set("schedule.end", ""));
            else ask("Season end (" + yearlyHint + ")",
                    in -> edit(c -> c.set("schedule.end", in.trim())));
        });
        set(13, button(sc.yearly ? Material.SUNFLOWER : Material.DEAD_BUSH,
                "<gold>Repeat every year",
                "<gray>Now: " + (sc.yearly ? "<green>yes" : "<red>no"),
                "<dark_gray>yes: start/end are MM-dd HH:mm", "", "<yellow>Click: toggle"),
            e -> edit(c -> c.set("schedule.repeat-yearly", !sc.yearly)));

        set(14, button(Material.DAYLIGHT_DETECTOR, "<gold>Daily hours",
                "<white>" + ph.get("open_hours"), "",
                "<yellow>Click: type windows, e.g.", "<white>12:00-14:00, 19:00-23:30",
                "<yellow>Right click: all day"), e -> {
            // An empty list is the all-day setting, the same result as typing clear.
            if (e.isRightClick()) edit(c -> c.set("schedule.hours", new ArrayList<String>()));
            else ask("Daily hours, e.g. 12:00-14:00, 19:00-23:30 (clear = all day)",
                    in -> edit(c -> c.set("schedule.hours", split(in))));
        });
        set(15, button(Material.PAPER, "<gold>Days",
                "<white>" + ph.get("open_days"), "",
                "<yellow>Click: type days, e.g.", "<white>SATURDAY, SUNDAY",
                "<yellow>Right click: every day"), e -> {
            // An empty list means every day, as does typing clear or -.
            if (e.isRightClick()) edit(c -> c.set("schedule.days", new ArrayList<String>()));
            else ask("Days, e.g. SATURDAY, SUNDAY (clear = every day)",
                    in -> edit(c -> c.set("schedule.days", split(in))));
        });
        set(16, button(Material.COMPASS, "<gold>Timezone",
                "<white>" + sc.zone.getId(), "",
                "<yellow>Click: type, e.g. Asia/Jakarta",
                "<yellow>Right click: use config.yml"), e -> {
            // An empty timezone defers to the zone from config.yml, as the button lore states.
            if (e.isRightClick()) edit(c -> c.set("schedule.timezone", ""));
            else ask("Timezone, e.g. Asia/Jakarta or UTC", in -> {
                // ZoneId.of throws on an unknown or malformed id, so the edit below never runs for
                // input such as Mars/Base. The trim keeps surrounding spaces from failing the
                // check.
                ZoneId.of(in.trim());  // validate before saving
                edit(c -> c.set("schedule.timezone", in.trim()));
            });
        });

        set(22, button(Material.BOOK, "<gold>Holograms and menus", Arrays.asList(
                "<gray>Placeholders you can use:",
                "<white>%status% %countdown% %schedule_line%",
                "<white>%opens_in% %closes_in% %season_start%",
                "<white>%season_end% %open_hours% %open_days%",
                "<dark_gray>Timer lines are added to holograms",
                "<dark_gray>automatically (config holograms.schedule-lines)")), null);

        // Back returns to the crate's main editor.
        back(31, () -> new CrateEditor(plugin, viewer, crateId).open());
        fill(filler());
    }
}
