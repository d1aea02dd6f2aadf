/*
 * Checks the files the plugin writes on first start, the reload command, and the updater that puts
 * missing settings back into config.yml, messages.yml and gui.yml. The helpers read and write data
 * files as UTF-8 text, cut a block of text out of a file, and list the backups folder. Each test
 * changes files on disk, then starts or reloads, then checks the printed lines, the rewritten
 * files, the backup names and what the players have open, which is read through server.call.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import com.dralario.crates.gui.CrateListMenu;
import com.dralario.crates.gui.Menu;
import com.dralario.crates.open.AnimationSession;

/** Reload (J79), the config updater (J80) and the shipped files (issue 5). */
class ConfigTest extends ServerTest {

    /**
     * Matches a %word% token of lower-case letters and underscores, such as %crate%; finding one
     * in a sent line means a message went out with a value not filled in.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%[a-z_]+%");

    private void startLoaded() {
        start();
        // Waits up to 5000 ms, reading the log from its first line, for the load line, and fails
        // the test if it never comes.
        assertTrue(server.awaitLine(0, l -> l.contains("Loaded 2 crate(s)"), 5000) != null, "crates not loaded");
    }

    private String read(String path) throws Exception {
        return Files.readString(data(path).toPath(), StandardCharsets.UTF_8);
    }

    private void write(String path, String text) throws Exception {
        // mkdirs lets a write go into a folder that does not exist yet.
        data(path).getParentFile().mkdirs();
        Files.writeString(data(path).toPath(), text, StandardCharsets.UTF_8);
    }

    private void cut(String path, String text) throws Exception {
        String before = read(path);
        // Asserting the text is there first makes the test fail if the shipped file changes,
        // instead of silently writing the file back unchanged.
        assertTrue(before.contains(text), path + " lacks " + text);
        write(path, before.replace(text, ""));
    }

    private String backups() {
        String[] names = data("backups").list();
        // File.list gives null when the folder does not exist, which here becomes an empty string.
        return names == null ? "" : String.join(" ", names);
    }

    @Test
    void freshServerGetsTheFiveFilesAndBothCrates() {
        startLoaded();
        for (String f : new String[]{"config.yml", "messages.yml", "gui.yml", "crates/ExampleCrate.yml", "crates/VIPCrate.yml"}) {
            assertTrue(data(f).isFile(), f);
        }
        List<String> out = run("gokilcrates list");
        assertTrue(has(out, "2 crate(s)"), out::toString);
        assertTrue(has(out, "- ExampleCrate (Example Crate)"), out::toString);
        assertTrue(has(out, "- VIPCrate (VIP Crate)"), out::toString);
    }

    @Test
    void reloadClosesMenusAndReadsChangedFiles() throws Exception {
        startLoaded();
        // Steve opens the crate list menu and Alex is put into a forced opening, so the reload
        // meets one ordinary menu and one running animation.
        run("join Steve op", "join Alex op", "as Steve crates", "gokilcrates open ExampleCrate Alex -f");
        Player steve = server.player("Steve");
        Player alex = server.player("Alex");
        assertTrue(server.call(() -> steve.getOpenInventory().getTopInventory().getHolder() instanceof Menu));
        // The reload message is changed on disk and a third crate file is copied from VIPCrate, so
        // the reload output shows both changes.
        write("messages.yml", read("messages.yml").replace("<green>GokilCrates reloaded.", "<green>Fresh files."));
        Files.copy(data("crates/VIPCrate.yml").toPath(), data("crates/GoldCrate.yml").toPath());

        List<String> out = run("gokilcrates reload");
        assertTrue(has(out, "[Console] [Crates] Fresh files."), out::toString);
        assertTrue(has(out, "Loaded 3 crate(s)"), out::toString);
        assertFalse(server.call(() -> steve.getOpenInventory().getTopInventory().getHolder() instanceof Menu));
        // A running animation is left open.
        assertTrue(server.call(() -> alex.getOpenInventory().getTopInventory().getHolder() instanceof AnimationSession));
        assertTrue(has(run("gokilcrates list"), "- GoldCrate"));
    }

    @Test
    void reloadPutsBackDeletedKeysWithTheirCommentAndBacksUp() throws Exception {
        startLoaded();
        // Each removed block includes the comment line above the key, so the checks after the
        // reload show the comment is restored along with the key.
        String fireworks = "  # Launch a firework for prizes with firework: true.\n  fireworks: true\n";
        String unknown = "# %crate%\nunknown-crate: '%prefix%<red>There is no crate called <white>%crate%<red>.'\n";
        String hide = "  # Hide crates the player can not open.\n  hide-without-permission: true\n";
        cut("config.yml", fireworks);
        cut("messages.yml", unknown);
        cut("gui.yml", hide);

        List<String> out = run("gokilcrates reload");
        assertTrue(has(out, "Added 1 new setting(s) to config.yml: opening.fireworks (old file saved in backups/)"), out::toString);
        assertTrue(has(out, "to messages.yml: unknown-crate"), out::toString);
        assertTrue(has(out, "to gui.yml: crate-list.hide-without-permission"), out::toString);
        assertTrue(read("config.yml").contains(fireworks));
        assertTrue(read("messages.yml").contains(unknown));
        assertTrue(read("gui.yml").contains(hide));
        String saved = backups();
        // Each rewritten file gets a backup named after the file plus 8 digits and 6 digits, such
        // as config-<8 digits>-<6 digits>.yml.
        assertTrue(saved.matches(".*config-\\d{8}-\\d{6}\\.yml.*") && saved.contains("messages-") && saved.contains("gui-"), saved);
        // The restored unknown-crate message is in use at once after the reload.
        assertTrue(has(run("gokilcrates open Nope"), "There is no crate called Nope."));
    }

    @Test
    void updaterFallbackBrokenFilesAndTimezone() throws Exception {
        String shipped = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
        // a and b mark where the settings block starts and where the schedule block starts, so
        // only the settings section is swapped for a one-line flow mapping.
        int a = shipped.indexOf("settings:"), b = shipped.indexOf("schedule:");
        // A flow mapping can't take an inserted line, so the save() fallback adds the key.
        write("config.yml", shipped.substring(0, a) + "settings: {log-to-file: false, console-feedback: true}\n\n"
                + shipped.substring(b).replace("timezone: ''", "timezone: Mars/Base"));
        // gui.yml is made unreadable YAML to show the updater leaves such a file untouched.
        write("gui.yml", "crate-list: [broken\n");
        startLoaded();
        String cfg = read("config.yml");
        // keys-list-show-empty is added with its comment while the existing log-to-file value is
        // kept.
        assertTrue(cfg.contains("# List crates without any keys in /gcrates keys.\n  keys-list-show-empty: false"), cfg);
        assertTrue(cfg.contains("log-to-file: false"), cfg);
        // Only config.yml was rewritten, so it alone has a backup; the broken gui.yml and the
        // unchanged messages.yml do not.
        assertTrue(backups().contains("config-") && !backups().contains("gui-") && !backups().contains("messages-"), backups());
        assertEquals("crate-list: [broken\n", read("gui.yml"));
        List<String> log = server.log();
        assertTrue(has(log, "gui.yml has a YAML error, so new settings were not added"), log::toString);
        assertTrue(has(log, "Unknown schedule.timezone 'Mars/Base', using the server timezone."), log::toString);
        // The in-memory gui defaults still draw the list.
        run("join Steve op", "as Steve crates");
        assertTrue(server.call(() -> server.player("Steve").getOpenInventory().getTopInventory().getHolder() instanceof CrateListMenu));

        // With a valid timezone written and a reload, the schedule output shows it instead of the
        // server default.
        write("config.yml", read("config.yml").replace("timezone: Mars/Base", "timezone: Asia/Tokyo"));
        run("gokilcrates reload");
        assertTrue(has(run("gokilcrates schedule ExampleCrate"), "Timezone: Asia/Tokyo"));
    }

    @Test
    void sentMessagesHaveNoUnreplacedPlaceholders() {
        startLoaded();
        List<String> out = run("join Steve op",
                "gokilcrates give virtual ExampleCrate 3 Steve", "gokilcrates give physical ExampleCrate 2 Steve",
                "gokilcrates give virtual ExampleCrate 1 all", "gokilcrates give virtual ExampleCrate 2 Ghost",
                "gokilcrates give virtual Nope 1 Steve", "gokilcrates give virtual ExampleCrate x Steve", "gokilcrates give",
                "gokilcrates take virtual ExampleCrate 1 Steve", "gokilcrates take physical ExampleCrate 1 Steve",
                "gokilcrates keys Steve", "as Steve gokilcrates keys", "gokilcrates keys",
                "gokilcrates coins give Steve ExampleCrate 5", "gokilcrates coins check Steve ExampleCrate",
                "gokilcrates spins set Steve ExampleCrate 2", "gokilcrates spins check Steve ExampleCrate",
                "gokilcrates owned reset Steve ExampleCrate", "gokilcrates open ExampleCrate Ghost",
                "gokilcrates schedule ExampleCrate", "gokilcrates schedule ExampleCrate on", "gokilcrates schedule",
                "gokilcrates particles list", "gokilcrates particles ExampleCrate", "gokilcrates particles ExampleCrate effect NOPE",
                "gokilcrates particles ExampleCrate burst STAR", "gokilcrates set ExampleCrate", "as Steve gokilcrates set ExampleCrate",
                "as Steve gokilcrates remove", "gokilcrates list", "gokilcrates massopen", "gokilcrates shop",
                "as Steve gokilcrates shop VIPCrate", "as Steve gokilcrates milestones VIPCrate", "gokilcrates reload", "gokilcrates help");
        // Over 60 lines must come back, so the command list really produced output to scan.
        assertTrue(out.size() > 60, out::toString);
        for (String line : out) {
            // Only lines addressed to the console or to Steve are scanned for leftover
            // placeholders.
            if (line.startsWith("[Console]") || line.startsWith("[Steve]")) {
                assertFalse(PLACEHOLDER.matcher(line).find(), line);
            }
        }
    }
}
