/*
 * Drives the in-game editor as an op player through click, chat, drag and view commands, then
 * checks the result in up to three places: the chest window text, the crate or config file on
 * disk, and the live Crate object the plugin holds. Chat prompts are answered with answer, which
 * waits two ticks for the callback. disk waits for queued writes before reading a crate file, and
 * live fetches the loaded crate on the server thread. Clicks use raw window slot numbers, so each
 * test depends on the editor's current layout; refused input shows the shared "is not valid here."
 * message.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import com.dralario.crates.crate.Crate;

/** The in-game editor (J57-J68), driven through click, chat and view as an op would use it. */
class EditorTest extends ServerTest {

    private void startAsOp() {
        start();
        run("join Steve op");
    }

    /** Answers the open chat prompt and lets the callback run on the next tick. */
    private List<String> answer(String text) {
        return run("chat Steve " + text, "wait 2");
    }

    private String view() {
        return String.join("\n", run("view Steve"));
    }

    /** The crate file as written to disk (writes are queued on the data thread). */
    private YamlConfiguration disk(String id) {
        // Four settle rounds give queued writes time to reach the file before it is loaded.
        settle(4);
        return YamlConfiguration.loadConfiguration(data("crates/" + id + ".yml"));
    }

    private Crate live(String id) {
        // Read on the server thread so it sees the crate map the plugin is using at that moment.
        return server.call(() -> GokilCrates.get().crates().get(id));
    }

    @Test
    void homeCreatesCratesReloadsAndPages() throws Exception {
        startAsOp();
        assertTrue(has(run("as Steve gokilcrates editor NoSuch"), "There is no crate called NoSuch."));
        run("as Steve gokilcrates editor", "click Steve 45");
        // The name my crate! loses its space and punctuation, giving the id mycrate, and the new
        // crate appears in slot 2 of the home page.
        assertTrue(has(answer("my crate!"), "Crate mycrate created."));
        assertTrue(data("crates/mycrate.yml").exists());
        assertTrue(view().contains("2: CHEST x1 \"mycrate\""));
        run("click Steve 45");
        assertTrue(has(answer("!!!"), "A crate called !!! already exists."));

        // 44 more crate files on disk, then the reload button: 47 crates give a second page.
        String template = Files.readString(data("crates/VIPCrate.yml").toPath());
        // Copies of VIPCrate under new names; 2 + 1 + 44 makes the 47 crates counted by the reload
        // below.
        for (int i = 0; i < 44; i++) Files.writeString(data("crates/extra" + i + ".yml").toPath(), template);
        List<String> out = run("click Steve 53");
        assertTrue(has(out, "Loaded 47 crate(s)") && has(out, "GokilCrates reloaded."));
        assertTrue(view().contains("50: ARROW x1 \"Next page »\""));
        // Slot 50 is the next-page arrow; page two shows the previous-page arrow in slot 48.
        run("click Steve 50");
        String page2 = view();
        // 47 crates: 45 on the first page, 2 on the second.
        assertTrue(page2.contains("48: ARROW x1 \"« Previous page\"") && page2.contains("\n  1: ") && !page2.contains("\n  2: "));
        // Clicking a crate icon opens that crate's editor.
        run("click Steve 0");
        assertTrue(view().contains("window \"Editing "));
    }

    @Test
    void crateEditorWritesTheFileAndTheReloadedCrate() throws Exception {
        startAsOp();
        run("give Steve DIAMOND 3", "as Steve gokilcrates editor ExampleCrate", "click Steve 10");
        // Slot 10 asks for a display name, and the tags are stored exactly as typed.
        answer("<red>Red Crate");
        // CSGO -> WHEEL -> ROULETTE -> INSTANT -> CSGO -> WHEEL
        run("click Steve 11", "click Steve 11", "click Steve 11", "click Steve 11", "click Steve 11");
        // Their combined effect is checked below: the held DIAMOND becomes the key item, key types
        // become PHYSICAL only, and the crate is disabled and hidden from /crates.
        run("click Steve 12", "click Steve 13", "click Steve 13 RIGHT", "click Steve 14", "click Steve 15");
        run("click Steve 13 SHIFT_LEFT");
        // Shift-left on 13 prompts for the menu slot; a non-number is refused, and the prompt has
        // to be opened again before 5 is accepted.
        assertTrue(has(answer("abc"), "abc is not valid here."));
        run("click Steve 13 SHIFT_LEFT");
        answer("5");
        run("click Steve 16");
        // Hologram lines are split on |, giving two lines.
        answer("Line one|Line two");
        run("click Steve 16 SHIFT_LEFT");
        // Shift-left on 16 sets the hologram height, shown as 2.5 and read back as a double after
        // the restart.
        answer("2.5");
        run("click Steve 34 RIGHT");
        answer("Anim T");
        String screen = view();
        assertTrue(screen.contains("Now: WHEEL") && screen.contains("Now: PHYSICAL") && screen.contains("Now: no")
                && screen.contains("Shown in /crates: no slot 5") && screen.contains("Shown: yes height 2.5"));

        YamlConfiguration f = disk("ExampleCrate");
        assertEquals("<red>Red Crate", f.getString("display-name"));
        assertEquals("WHEEL", f.getString("animation.type"));
        // The key item is saved as a full item stack under key.item.stack.
        assertEquals("DIAMOND", f.getItemStack("key.item.stack").getType().name());
        assertEquals("<gold><b>Example Crate</b>", f.getString("menu.icon.name"));
        assertEquals(List.of("PHYSICAL"), f.getStringList("key.types"));
        assertEquals(List.of("Line one", "Line two"), f.getStringList("hologram.lines"));
        assertEquals(5, f.getInt("menu.slot"));

        restart();
        Crate c = live("ExampleCrate");
        assertEquals("<red>Red Crate", c.displayName);
        assertEquals(Crate.Animation.WHEEL, c.animation);
        // Both toggles were switched off by the clicks above and stay off after the restart.
        assertFalse(c.enabled || c.inMenu);
        assertEquals(2.5, c.hologramHeight);
        assertEquals("Anim T", c.animationTitle);
        assertEquals("DIAMOND", c.keyItem.build().getType().name());
        assertEquals("DIAMOND", c.menuIcon.build().getType().name());
    }

    @Test
    void crateEditorTestKeysBindAndDelete() {
        startAsOp();
        // The bind button in slot 37 makes the looked-at block the crate; with the player looking
        // far away, it reports that no block is targeted.
        run("wait 25", "setblock 3 64 0 STONE", "look Steve 3 64 0", "as Steve gokilcrates editor VIPCrate");
        assertTrue(has(run("click Steve 37"), "The block at 3 64 0 is now the crate VIP Crate."));
        run("look Steve 30 64 30", "as Steve gokilcrates editor VIPCrate");
        assertTrue(has(run("click Steve 37"), "Look at a block to do that."));
        // VIPCrate takes virtual keys only, so the physical test key is credited virtually.
        run("as Steve gokilcrates editor VIPCrate", "click Steve 12 RIGHT", "click Steve 41", "wait 2");
        assertTrue(has(run("as Steve gokilcrates keys"), "VIP Crate: 2 virtual, 0 physical"));
        run("as Steve gokilcrates editor ExampleCrate", "click Steve 12 RIGHT", "wait 2");
        assertTrue(String.join("\n", run("inv Steve")).contains("gokilcrates:key_crate = ExampleCrate"));
        // The key is handed out as an item only, not credited virtually as well.
        assertTrue(has(run("as Steve gokilcrates keys"), "Example Crate: 0 virtual, 1 physical"));

        // Delete: Cancel goes back to the editor, Confirm deletes, unbinds and opens home.
        run("as Steve gokilcrates editor VIPCrate", "click Steve 43");
        assertTrue(view().contains("window \"Delete VIPCrate?\""));
        // Slot 15 of the confirm window is Cancel and slot 11 is Confirm.
        run("click Steve 15");
        assertTrue(view().contains("window \"Editing VIPCrate\""));
        run("click Steve 43");
        assertTrue(has(run("click Steve 11"), "Crate VIPCrate deleted."));
        assertTrue(view().contains("window \"GokilCrates Editor\""));
    }

    @Test
    void optionsCheckRangesTogglesAndTheRankLimit() throws Exception {
        // With a limit of one rank crate, VIPCrate's permission fills it, so ExampleCrate cannot
        // set one.
        config("rank-crates.max", 1);
        startAsOp();
        run("as Steve gokilcrates editor ExampleCrate", "click Steve 18");
        // VIPCrate already holds the only rank slot.
        assertTrue(has(run("click Steve 10"), "Only 1 rank crates are allowed: VIPCrate"));
        run("click Steve 11");
        // Slot 11 prompts for keys per open; 65 is out of range and 3 is stored as key.per-open.
        assertTrue(has(answer("65"), "65 is not valid here."));
        run("click Steve 11");
        answer("3");
        run("click Steve 12");
        assertTrue(has(answer("zero"), "zero is not valid here."));
        run("click Steve 20");
        assertTrue(has(answer("4"), "4 is not valid here."));
        run("click Steve 21");
        answer("0");
        // The toggles here and the |-split answer produce the preview and broadcast values read
        // from disk below.
        run("click Steve 13", "click Steve 14", "click Steve 15", "click Steve 16", "click Steve 24");
        answer("A|B");
        YamlConfiguration f = disk("ExampleCrate");
        assertEquals(3, f.getInt("key.per-open"));
        assertEquals(10, f.getInt("opening.mass-open-max"));
        assertEquals(40, f.getInt("animation.steps"));
        assertEquals(0, f.getInt("animation.end-delay-ticks"));
        assertEquals(2, f.getInt("preview.rows"));
        assertFalse(f.getBoolean("preview.show-chance"));
        assertTrue(f.getBoolean("opening.broadcast.enabled") && f.getBoolean("opening.prize-broadcast.default"));
        assertEquals(List.of("A", "B"), f.getStringList("opening.broadcast.messages"));

        // Freeing the rank slot lets the other crate take a permission.
        run("as Steve gokilcrates editor VIPCrate", "click Steve 18", "click Steve 10 RIGHT",
                "as Steve gokilcrates editor ExampleCrate", "click Steve 18", "click Steve 10");
        answer("gokilcrates.rank.gold");
        assertEquals("", live("VIPCrate").permission);
        assertEquals("gokilcrates.rank.gold", live("ExampleCrate").permission);
    }

    @Test
    void prizeListAddsItemAndCommandPrizesAndPrizeEditorEdits() {
        startAsOp();
        run("give Steve EMERALD 2", "as Steve gokilcrates editor VIPCrate", "click Steve 28");
        run("click Steve 0 RIGHT", "click Steve 1 SHIFT_RIGHT");
        // Slot 45 adds the held item as a prize named after its material.
        assertTrue(has(run("click Steve 45"), "Prize emerald added."));
        assertTrue(has(run("click Steve 54", "click Steve 20"), "Prize emerald_2 added."));
        run("click Steve 46");
        // Command prizes are split on |, lose the leading slash and take their id from the first
        // command word, here cmd_eco.
        assertTrue(has(answer("/eco give %player% 1000 | say hi"), "Prize cmd_eco added."));
        assertTrue(view().contains("window \"VIPCrate » cmd_eco\""));
        run("click Steve 10", "click Steve 10 SHIFT_RIGHT", "click Steve 12", "click Steve 14", "click Steve 15");
        run("click Steve 13");
        // A negative duplicate-coin amount is stored as 0.
        answer("-5");
        run("click Steve 23");
        // Key rewards take a crate id and a count; an unknown crate and a non-number count are
        // both refused.
        assertTrue(has(answer("NoSuch 3"), "There is no crate called NoSuch."));
        run("click Steve 23");
        assertTrue(has(answer("ExampleCrate x"), "ExampleCrate x is not valid here."));
        run("click Steve 23");
        answer("ExampleCrate 2");
        run("click Steve 21");
        answer("/say two");
        run("click Steve 21 RIGHT", "click Steve 11");
        // A comma decimal is accepted: 0,25 becomes weight 0.25.
        answer("0,25");

        YamlConfiguration f = disk("VIPCrate");
        assertEquals(51, f.getDouble("prizes.emeralds.weight"));
        assertEquals(29, f.getDouble("prizes.totem.weight"));
        assertEquals("EMERALD", f.getItemStack("prizes.emerald_2.items.1.stack").getType().name());
        assertEquals(List.of("eco give %player% 1000", "say hi"), f.getStringList("prizes.cmd_eco.commands"));
        // The display name is built from the first command, with %player% shown as you.
        assertEquals("<aqua>eco give you 1000", f.getString("prizes.cmd_eco.display.name"));
        assertEquals(0.25, f.getDouble("prizes.cmd_eco.weight"));
        assertEquals(0, f.getLong("prizes.cmd_eco.duplicate-coins"));
        assertTrue(f.getBoolean("prizes.cmd_eco.one-time") && f.getBoolean("prizes.cmd_eco.firework"));
        assertTrue(f.getBoolean("prizes.cmd_eco.broadcast"));
        assertEquals(2, f.getInt("prizes.cmd_eco.keys.ExampleCrate"));

        // 31 then 11 deletes the prize and returns to the prize list.
        run("click Steve 31", "click Steve 11");
        assertTrue(view().contains("window \"VIPCrate » Prizes\""));
        assertFalse(live("VIPCrate").prizes.containsKey("cmd_eco"));
    }

    @Test
    void rewardPickerAndMilestones() {
        startAsOp();
        run("give Steve IRON_INGOT 4", "as Steve gokilcrates editor VIPCrate", "click Steve 30", "click Steve 45");
        // 0 is refused as a milestone count.
        assertTrue(has(answer("0"), "0 is not valid here."));
        run("click Steve 45");
        answer("5");
        assertTrue(view().contains("window \"Milestone 5 reward\""));
        assertTrue(has(run("click Steve 1"), "Milestone 5 added."));
        run("click Steve 12", "click Steve 14", "click Steve 16", "click Steve 10");
        // Slot 10 changes the count, so milestone 5 becomes 20, which is why list.5 is gone on
        // disk.
        answer("20");
        assertTrue(view().contains("window \"VIPCrate » Milestone 20\""));

        // Command reward: input without a command returns to the picker, back keeps nothing.
        run("click Steve 27", "click Steve 45");
        answer("30");
        run("click Steve 46");
        // An answer holding only a separator and a slash has no command, so the picker stays open.
        answer("| /");
        assertTrue(view().contains("window \"Milestone 30 reward\""));
        run("click Steve 46");
        assertTrue(has(answer("eco give %player% 5|say hi"), "Milestone 30 added."));
        run("click Steve 22");
        answer("/say three");
        // The two right clicks on 22 remove two commands, leaving only eco give %player% 5, as the
        // disk check shows.
        run("click Steve 22 RIGHT", "click Steve 22 RIGHT", "click Steve 27", "click Steve 45");
        answer("40");
        // Milestone 40 gets an item reward, stored as IRON_INGOT.
        run("click Steve 54", "drag Steve 30 31");

        YamlConfiguration f = disk("VIPCrate");
        assertTrue(f.getBoolean("milestones.enabled"));
        assertFalse(f.contains("milestones.list.5"));
        assertEquals("BONUS", f.getString("milestones.list.20.mode"));
        assertFalse(f.getBoolean("milestones.list.20.broadcast"));
        assertEquals("totem", f.getString("milestones.list.20.prize"));
        assertEquals("IRON_INGOT", f.getItemStack("milestones.list.20.icon.stack").getType().name());
        assertEquals("PAPER", f.getString("milestones.list.30.reward.display.material"));
        assertEquals(List.of("eco give %player% 5"), f.getStringList("milestones.list.30.reward.commands"));
        assertEquals("IRON_INGOT", f.getItemStack("milestones.list.40.reward.items.1.stack").getType().name());

        // Deleting milestone 40 leaves 20 and 30; slots 47 and 49 turn milestones off and looping
        // on.
        run("click Steve 31", "click Steve 11", "click Steve 47", "click Steve 49");
        Crate c = live("VIPCrate");
        assertEquals(List.of(20, 30), List.copyOf(c.milestones.keySet()));
        assertFalse(c.milestonesEnabled);
        assertTrue(c.milestonesLoop);
    }

    @Test
    void shopListAndShopItemEditor() {
        startAsOp();
        run("give Steve EMERALD 2", "as Steve gokilcrates editor ExampleCrate", "click Steve 32", "click Steve 45",
                "click Steve 0");
        // 45 then 0 adds a shop item for an existing prize; the price prompt refuses abc, and the
        // item takes the prize id diamonds.
        assertTrue(has(answer("abc"), "abc is not valid here."));
        run("click Steve 45", "click Steve 0");
        assertTrue(has(answer("15"), "Shop item diamonds added."));
        run("click Steve 45", "click Steve 45");
        // A negative price is stored as 0, and the item gets slot -1.
        assertTrue(has(answer("-3"), "Shop item emerald added."));
        run("click Steve 46", "click Steve 47");
        // The currency is entered as Gem; the price label below shows the plural Gems.
        answer("Gem");
        run("click Steve 50", "click Steve 50", "click Steve 50", "click Steve 48");
        answer("4");
        assertTrue(view().contains("Price: 15 Gems"));

        run("click Steve 0", "click Steve 10");
        answer("99");
        run("click Steve 12");
        // A negative purchase limit is stored as 0.
        answer("-2");
        run("click Steve 14");
        answer("7");
        run("click Steve 22");
        answer("gokilcrates.shop.vip");
        run("click Steve 16", "click Steve 4", "click Steve 0");
        YamlConfiguration f = disk("ExampleCrate");
        assertFalse(f.getBoolean("shop.enabled"));
        assertEquals("Gems", f.getString("shop.currency.plural"));
        assertEquals(6, f.getInt("shop.rows"));
        assertEquals(4, f.getLong("shop.coins-per-open"));
        assertEquals(15, f.getLong("shop.items.diamonds.price"));
        assertEquals("diamonds", f.getString("shop.items.diamonds.prize"));
        assertEquals(0, f.getLong("shop.items.emerald.price"));
        assertEquals(-1, f.getInt("shop.items.emerald.slot"));
        assertEquals("EMERALD", f.getItemStack("shop.items.emerald.reward.items.1.stack").getType().name());
        assertEquals(99, f.getLong("shop.items.key.price"));
        assertEquals(0, f.getInt("shop.items.key.limit"));
        assertEquals(7, f.getInt("shop.items.key.slot"));
        assertEquals("gokilcrates.shop.vip", f.getString("shop.items.key.permission"));
        assertEquals("diamonds", f.getString("shop.items.key.prize"));
        // The key item keeps its prize link and stores no separate reward section.
        assertFalse(f.contains("shop.items.key.reward"));

        run("click Steve 22");
        answer("none");
        // 31 then 11 deletes the shop item and returns to the shop list.
        run("click Steve 31", "click Steve 11");
        assertTrue(view().contains("window \"ExampleCrate » Shop\""));
        assertFalse(live("ExampleCrate").shopItems.containsKey("key"));
    }

    @Test
    void timerEditorValidatesTheTimeZone() {
        startAsOp();
        run("as Steve gokilcrates editor VIPCrate", "click Steve 20", "click Steve 10", "click Steve 11");
        // Times are given as yyyy-MM-dd HH:mm; several hour ranges are comma-separated, and days
        // may be full or short names in any case.
        answer("2026-12-01 00:00");
        run("click Steve 12");
        answer("2099-12-31 23:59");
        run("click Steve 14");
        answer("12:00-14:00, 19:00-23:30");
        run("click Steve 15");
        answer("SATURDAY sun");
        run("click Steve 16");
        assertTrue(has(answer("Mars/Olympus"), "Mars/Olympus is not valid here."));
        // A refused zone writes nothing, so the timezone is still unset on disk.
        assertEquals("", disk("VIPCrate").getString("schedule.timezone", ""));
        run("click Steve 16");
        answer("Asia/Jakarta");
        String screen = view();
        assertTrue(screen.contains("12:00-14:00, 19:00-23:30") && screen.contains("Sat, Sun") && screen.contains("Asia/Jakarta"));
        YamlConfiguration f = disk("VIPCrate");
        assertTrue(f.getBoolean("schedule.enabled"));
        assertEquals("2099-12-31 23:59", f.getString("schedule.end"));
        assertEquals(List.of("SATURDAY", "sun"), f.getStringList("schedule.days"));

        run("click Steve 14");
        // clear empties the hours list; right clicks on 15, 12 and 16 clear the days, the end and
        // the zone.
        answer("clear");
        run("click Steve 15 RIGHT", "click Steve 12 RIGHT", "click Steve 16 RIGHT");
        Crate c = live("VIPCrate");
        assertEquals("", c.schedule.rawEnd);
        assertEquals(List.of(), c.cfg.getStringList("schedule.hours"));
        assertEquals(List.of(), c.cfg.getStringList("schedule.days"));
        assertEquals("", c.cfg.getString("schedule.timezone"));
        run("click Steve 31");
        assertTrue(view().contains("window \"Editing VIPCrate\""));
    }

    @Test
    void particleEditorPicksTunesAndPreviews() {
        startAsOp();
        run("as Steve gokilcrates editor VIPCrate", "click Steve 24", "click Steve 4", "click Steve 10",
                "click Steve 11 SHIFT_LEFT", "click Steve 45", "click Steve 46");
        // Colors are given as #RRGGBB hex; the second color stays empty.
        answer("#FF0000");
        run("click Steve 47 RIGHT", "click Steve 48");
        // 1,5 is read as 1.5; lots is refused at 53, and nothing is written for density.
        answer("1,5");
        run("click Steve 53");
        assertTrue(has(answer("lots"), "lots is not valid here."));
        YamlConfiguration f = disk("VIPCrate");
        assertTrue(f.getBoolean("particles.enabled"));
        assertEquals("DOUBLE_HELIX", f.getString("particles.effect"));
        assertEquals("SPIRAL", f.getString("particles.closed-effect"));
        assertEquals("#FF0000", f.getString("particles.color"));
        assertEquals("", f.getString("particles.color2"));
        assertEquals(1.5, f.getDouble("particles.size"));
        assertFalse(f.contains("particles.density"));
        assertTrue(view().contains("✔ Closed effect"));

        // Slot 44 removes the closed effect.
        run("click Steve 44");
        assertEquals("", live("VIPCrate").particles.closedEffect);
        run("particles");
        // A right click on 12 starts a VORTEX preview for the player, still listed ten ticks
        // later.
        assertTrue(has(run("click Steve 12 RIGHT"), "VORTEX"));
        run("wait 10");
        assertTrue(has(run("particles"), "for Steve"));
    }

    @Test
    void globalSettingsWriteConfigAndReload() {
        startAsOp();
        run("as Steve gokilcrates editor", "click Steve 52");
        // Slot 10 of the global settings reloads the plugin.
        assertTrue(has(run("click Steve 10"), "Loaded 2 crate(s)"));
        run("click Steve 11");
        // Autosave seconds below a minimum are refused: 5 fails and 120 is stored.
        assertTrue(has(answer("5"), "5 is not valid here."));
        run("click Steve 11");
        answer("120");
        run("click Steve 38");
        assertTrue(has(answer("97"), "97 is not valid here."));
        run("click Steve 34");
        // The particle density accepts a comma decimal, 0,5 giving 0.5.
        answer("0,5");
        run("click Steve 39");
        assertTrue(has(answer("Nowhere/Land"), "Nowhere/Land is not valid here."));
        run("click Steve 39");
        answer("Europe/London");
        run("click Steve 13", "click Steve 20", "click Steve 33", "click Steve 43");
        String screen = view();
        assertTrue(screen.contains("Now: SQLITE") && screen.contains("Now: Europe/London"));
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(data("config.yml"));
        assertEquals("SQLITE", cfg.getString("storage.type"));
        assertEquals(120, cfg.getInt("storage.autosave-seconds"));
        assertEquals(24, cfg.getInt("particles.view-distance"));
        assertEquals(0.5, cfg.getDouble("particles.density"));
        assertEquals("Europe/London", cfg.getString("schedule.timezone"));
        assertEquals("NONE", cfg.getString("keys.anti-dupe.mode"));
        assertEquals("PREVIEW", cfg.getString("crate-block.other-click"));
        assertFalse(cfg.getBoolean("particles.enabled"));
        assertTrue(cfg.getBoolean("settings.keys-list-show-empty"));
        // Reloaded: a crate without its own zone now follows the new one.
        assertEquals("Europe/London", live("VIPCrate").schedule.zone.getId());
        run("click Steve 39 RIGHT", "click Steve 49");
        assertTrue(view().contains("window \"GokilCrates Editor\""));
    }

    @Test
    void menuLayoutMovesHidesAndSetsRows() throws Exception {
        startAsOp();
        // 46 opens the layout screen; clicking 11 then 15 swaps the two crates' slots.
        run("as Steve gokilcrates editor", "click Steve 46", "click Steve 11", "click Steve 15");
        assertEquals(15, live("ExampleCrate").menuSlot);
        assertEquals(11, live("VIPCrate").menuSlot);
        // 15 then 20 moves ExampleCrate to slot 20, a right click on 20 hides it, and shift-right
        // on 11 returns VIPCrate to automatic placement (-1, shown at slot 10).
        run("click Steve 15", "click Steve 20", "click Steve 20 RIGHT", "click Steve 11 SHIFT_RIGHT");
        assertEquals(20, disk("ExampleCrate").getInt("menu.slot"));
        assertFalse(live("ExampleCrate").inMenu);
        assertEquals(-1, live("VIPCrate").menuSlot);
        assertTrue(view().contains("VIPCrate • slot 10 (automatic)"));

        run("click Steve 47");
        // The rows value is written by editing the gui.yml text under crate-list:.
        assertTrue(Files.readString(data("gui.yml").toPath()).contains("crate-list:\n  rows: 5\n"));
        run("click Steve 47");
        assertTrue(view().contains("Rows: 5"));
        // Five decrements from 5 would reach 0, yet the rows stop at 1.
        for (int i = 0; i < 5; i++) run("click Steve 47 RIGHT");
        assertTrue(view().contains("Rows: 1"));
        run("click Steve 49");
        // One row gives the 9-slot crate list.
        assertTrue(view().contains("window \"Crates\" (CHEST, 9 slots)"));

        // crate-list: on the first line is not found; the click changes nothing and the screen stays.
        File gui = data("gui.yml");
        String text = Files.readString(gui.toPath());
        // Cuts the file so that crate-list: is its very first line.
        Files.writeString(gui.toPath(), text.substring(text.indexOf("crate-list:")));
        run("as Steve gokilcrates editor", "click Steve 46", "click Steve 47");
        assertTrue(view().contains("window \"Crate menu layout\""));
        assertTrue(Files.readString(gui.toPath()).startsWith("crate-list:\n  rows: 1\n"));
    }

    @Test
    void chatPromptCancelTimeoutAndQuit() throws Exception {
        config("editor.chat-timeout-seconds", 2);
        config("editor.chat-cancel-word", "stop");
        startAsOp();
        run("as Steve gokilcrates editor ExampleCrate");
        // The prompt hint names the configured cancel word, and STOP in capitals still matches it.
        assertTrue(has(run("click Steve 10"), "(type in chat, or stop to stop)"));
        assertTrue(has(answer("STOP"), "Cancelled."));
        assertTrue(view().contains("window \"Editing ExampleCrate\""));
        // The timeout is in real seconds, so the wait is real time too.
        run("click Steve 10");
        Thread.sleep(2100);
        // A reply sent after the two-second timeout is not used as an answer.
        assertTrue(has(answer("Late name"), "No answer given, stopped."));
        assertTrue(view().contains("window \"Editing ExampleCrate\""));
        run("click Steve 10", "quit Steve", "join Steve op");
        // After the quit and rejoin, chat is no longer taken by the old prompt, and the name on
        // disk is unchanged.
        assertTrue(has(run("chat Steve hello all"), "<Steve> hello all"));
        assertEquals("<gold><b>Example Crate</b>", disk("ExampleCrate").getString("display-name"));
    }
}
