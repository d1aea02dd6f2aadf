/*
 * Checks how crate files are loaded, created, deleted, saved and scheduled by booting a plugin
 * server over files written into its data folder. The crate helper writes a minimal instant crate
 * with one DIRT prize. Boot starts the server and waits up to five seconds for the expected load
 * count line. Each test then drives console commands through run and reads back output, files,
 * registered permissions or player inventories. Several tests stop and boot again, so whatever is
 * written between the two boots is what the second load sees.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;

/** Crate loading (J52), create and delete (J53), save (J54), open permissions and rank crates (J55), schedules (J56). */
class CrateDefinitionTest extends ServerTest {

    private void write(String path, String text) throws Exception {
        // Parent folders are made first so a path under crates/ can be written before the plugin
        // has created that folder.
        data(path).getParentFile().mkdirs();
        Files.writeString(data(path).toPath(), text, StandardCharsets.UTF_8);
    }

    private String read(String path) throws Exception {
        return Files.readString(data(path).toPath(), StandardCharsets.UTF_8);
    }

    /** An instant crate with one DIRT prize, plus the extra yml lines. */
    private void crate(String id, String extra) throws Exception {
        write("crates/" + id + ".yml", "display-name: " + id + "\nanimation:\n  type: INSTANT\n"
                + "prizes:\n  dirt:\n    weight: 1\n    items:\n      '1':\n        material: DIRT\n" + extra);
    }

    private void boot(String loaded) {
        // Fails the test when the load count line, such as Loaded 2 crate(s), does not appear
        // within five seconds; the count is of crates that loaded, so a broken file does not raise
        // it.
        start();
        assertNotNull(server.awaitLine(0, l -> l.contains(loaded), 5000), "crates not loaded");
    }

    private Permission permission(String node) {
        // Looked up on the server thread through server.call; Bukkit returns null for a node that
        // is not registered, which the delete test relies on.
        return server.call(() -> Bukkit.getPluginManager().getPermission(node));
    }

    @Test
    void loadSkipsBrokenFilesAndOffersEachExampleOnce() throws Exception {
        // The first start writes the two example crates and records their ids in crates/.examples.
        boot("Loaded 2 crate(s)");
        assertEquals(List.of("ExampleCrate", "VIPCrate"), Files.readAllLines(data("crates/.examples").toPath()));
        server.stop();

        write("crates/Broken.yml", "prizes: [unclosed\n");
        crate("Extra", "");
        // Broken cannot be parsed and the deleted example is already listed in .examples, so the
        // second load still counts 2: Extra and VIPCrate.
        Files.delete(data("crates/ExampleCrate.yml").toPath());
        boot("Loaded 2 crate(s)");
        assertNotNull(server.awaitLine(0, l -> l.contains("[GokilCrates] Could not load crate Broken.yml"), 1000));
        List<String> out = run("gokilcrates list");
        assertTrue(has(out, "- Extra (Extra): 1 prizes, INSTANT"), out::toString);
        assertTrue(has(out, "- VIPCrate"), out::toString);
        assertFalse(data("crates/ExampleCrate.yml").exists(), "a deleted example came back");
    }

    @Test
    void editorCreatesAndDeletesACrate() throws Exception {
        boot("Loaded 2 crate(s)");
        // Slot 45 of the editor home asks for a name in chat; New Box! loses its space and
        // punctuation and becomes the id NewBox.
        run("join Steve op", "as Steve gokilcrates editor", "click Steve 45", "chat Steve New Box!");
        await("[Steve] [Crates] Crate NewBox created.");
        settle(5);
        String file = read("crates/NewBox.yml");
        // A new crate file gets a gold bold display name made from its id and an empty prize map.
        assertTrue(file.contains("display-name: <gold><b>NewBox</b>") && file.contains("prizes: {}"), file);
        assertTrue(has(run("gokilcrates list"), "- NewBox (NewBox): 0 prizes, CSGO, 0 milestones, 0 shop items"));
        assertNotNull(permission("gokilcrates.open.newbox"));

        // A taken id, in any case, is refused.
        run("as Steve gokilcrates editor", "click Steve 45", "chat Steve examplecrate");
        await("A crate called examplecrate already exists.");

        // Binding a chest first means the delete must also remove the block's crate entities and
        // the open permission, both checked below.
        run("setblock 4 64 4 CHEST", "look Steve 4 64 4", "as Steve gokilcrates set NewBox");
        List<String> out = run("as Steve gokilcrates editor NewBox", "click Steve 43", "click Steve 11");
        assertTrue(has(out, "[Steve] [Crates] Crate NewBox deleted."), out::toString);
        settle(5);
        assertFalse(data("crates/NewBox.yml").exists());
        // Deletion leaves exactly one backup named after the file with a .deleted- suffix.
        String[] backups = data("crates").list((d, n) -> n.startsWith("NewBox.yml.deleted-"));
        assertEquals(1, backups.length);
        out = run("gokilcrates list", "entities");
        assertFalse(has(out, "NewBox"), out::toString);
        assertTrue(has(out, "* entities: 0"), out::toString);
        assertNull(permission("gokilcrates.open.newbox"));
    }

    @Test
    void savingACrateRewritesItsFileAndRebuildsIt() throws Exception {
        crate("Box", "hologram:\n  lines: ['%crate%']\n");
        boot("Loaded 2 crate(s)");
        run("join Steve op", "setblock 4 64 4 CHEST", "look Steve 4 64 4", "as Steve gokilcrates set Box");
        // An end date in the past, with the schedule turned on, makes the crate count as ended at
        // once.
        List<String> out = run("gokilcrates schedule Box end 2020-01-01", "gokilcrates schedule Box on");
        assertTrue(has(out, "[Console] [Crates] Schedule of Box saved."), out::toString);
        settle(5);
        String file = read("crates/Box.yml");
        // The date may be written quoted or unquoted, so both forms pass.
        assertTrue(file.contains("end: '2020-01-01'") || file.contains("end: 2020-01-01"), file);
        // The hologram was respawned with the schedule line of the rebuilt crate.
        assertTrue(has(run("entities"), "text=\"Box | This crate has ended\""));
        assertTrue(has(run("gokilcrates open Box Steve"), "[Steve] [Crates] Box has ended."));

        // After the restart the ended state comes from the rewritten file, showing the schedule
        // survived the save.
        restart();
        assertNotNull(server.awaitLine(0, l -> l.contains("Loaded 2 crate(s)"), 5000));
        run("join Steve op");
        assertTrue(has(run("gokilcrates open Box Steve"), "Box has ended."));
    }

    @Test
    void openPermissionsAndRankCrates() throws Exception {
        // Three new crates each get a permission, so together with VIPCrate four rank crates exist
        // against a limit of three, and the warning names VIPCrate as the one over it.
        for (String id : new String[]{"Alpha", "Beta", "Gamma"}) crate(id, "permission: rank." + id.toLowerCase(Locale.ROOT) + "\n");
        boot("Loaded 4 crate(s)");
        assertNotNull(server.awaitLine(0, l -> l.contains("Only 3 rank crates (crates with a permission) are allowed, but 4 have one.")
                && l.endsWith(": VIPCrate"), 2000));
        Permission alpha = permission("gokilcrates.open.alpha");
        // A default of TRUE means every player holds the open node unless it is taken away.
        assertEquals(PermissionDefault.TRUE, alpha.getDefault());
        assertEquals(Boolean.TRUE, permission("gokilcrates.open.*").getChildren().get("gokilcrates.open.alpha"));

        // Three keys go to each crate; the VIPCrate open below is refused while over the limit, so
        // its keys stay untouched until the open with the limit lifted leaves 2.
        run("join Alex", "gokilcrates give virtual Alpha 3 Alex", "gokilcrates give virtual VIPCrate 3 Alex",
                "perm Alex gokilcrates.rank.vip true");
        assertTrue(has(run("gokilcrates open VIPCrate Alex"), "[Alex] [Crates] VIP Crate is locked: only 3 rank crates are allowed."));
        run("perm Alex rank.alpha true", "gokilcrates open Alpha Alex");
        assertTrue(has(run("inv Alex"), "0: DIRT x1"));

        // rank-crates.max 0 lifts the limit.
        server.stop();
        // A maximum of 0 turns the limit off, so the same four rank crates load without the
        // warning.
        config("rank-crates.max", 0);
        boot("Loaded 4 crate(s)");
        run("join Alex", "perm Alex gokilcrates.rank.vip true", "gokilcrates open VIPCrate Alex");
        assertFalse(server.log().stream().anyMatch(l -> l.contains("rank crates are allowed")));
        assertTrue(has(run("gokilcrates keys Alex"), "VIP Crate: 2 virtual"));
    }

    @Test
    void scheduleStatesDecideWhetherACrateOpens() throws Exception {
        // A zone where it is now between noon and 1 pm, so no day changes while the test runs.
        ZoneId zone = ZoneId.ofOffset("UTC", ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour()));
        // The offset is 12 minus the UTC hour: at 20:xx UTC it is -8, so local time is 12:xx;
        // offsets run from +12 down to -11, all valid.
        config("schedule.timezone", zone.getId());
        ZonedDateTime now = ZonedDateTime.now(zone);
        DateTimeFormatter md = DateTimeFormatter.ofPattern("MM-dd");
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        crate("Ended", "schedule:\n  enabled: true\n  end: '2020-01-01'\n");
        // Starts at midnight three days ahead; from 12:xx that is 2 days and about 11 hours away,
        // hence the 2d prefix checked below.
        crate("Later", "schedule:\n  enabled: true\n  start: '" + now.plusDays(3).toLocalDate() + "'\n");
        // Only tomorrow's weekday is allowed, so the crate is closed today.
        crate("Shut", "schedule:\n  enabled: true\n  days: [" + now.plusDays(1).getDayOfWeek() + "]\n");
        // A yearly window from two days ahead to two days back wraps around the year and leaves
        // today out; its next start is about 1 day and 11 hours away, matching 1d.
        crate("Season", "schedule:\n  enabled: true\n  repeat-yearly: true\n  start: '" + now.plusDays(2).format(md)
                + "'\n  end: '" + now.minusDays(2).format(md) + "'\n");
        // A yearly season around today, today's 3-letter day name and an overnight window around now.
        crate("Open", "schedule:\n  enabled: true\n  repeat-yearly: true\n  start: '" + now.minusDays(2).format(md)
                + "'\n  end: '" + now.plusDays(2).format(md) + "'\n  days: [" + now.getDayOfWeek().name().substring(0, 3).toLowerCase(Locale.ROOT)
                + ", fr]\n  hours: ['" + now.minusHours(1).format(hm) + " - " + now.minusHours(2).format(hm) + "']\n");
        // In Open the hours window starts one hour before now and ends two hours before, for
        // example 11:30 - 10:30, so it crosses midnight and covers every time except that one
        // hour; with today's day and season it is open.
        boot("Loaded 6 crate(s)");
        run("join Steve");
        assertTrue(has(run("gokilcrates open Ended Steve"), "[Steve] [Crates] Ended has ended."));
        assertTrue(has(run("gokilcrates open Later Steve"), "[Steve] [Crates] Later opens in 2d "));
        assertTrue(has(run("gokilcrates open Shut Steve"), "[Steve] [Crates] Shut is closed right now. It opens again in "));
        assertTrue(has(run("gokilcrates open Season Steve"), "[Steve] [Crates] Season opens in 1d "));
        // A key is given first because Open passes every schedule check and opening it then uses
        // one.
        List<String> out = run("gokilcrates give virtual Open 1 Steve", "gokilcrates open Open Steve", "inv Steve");
        assertTrue(has(out, "0: DIRT x1"), out::toString);
    }
}
