/*
 * Builds a small instant crate named Box before each test, with both cooldowns at zero, then binds
 * chest blocks to it and drives clicks, breaks, explosions and pistons through server commands.
 * Each test checks the messages, the lines that report whether an event was cancelled, and the
 * contents of locations.yml. bindBox places a chest at height 64, points the player at it and
 * binds it with the set subcommand.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Crate blocks: using them (J49), their protection (J50) and the block registry (J51). */
class CrateBlockTest extends ServerTest {

    /** An instant crate "Box" with one DIRT prize; a sneak mass open uses at most 4 keys. */
    private static final String BOX = "display-name: Box\nanimation:\n  type: INSTANT\n"
            + "opening:\n  mass-open-max: 4\n  prize-messages: ['Won %reward%']\n"
            + "prizes:\n  dirt:\n    weight: 1\n    items:\n      '1':\n        material: DIRT\n";

    /**
     * read and write treat data files as UTF-8 text; write creates missing parent folders first.
     */
    private void write(String path, String text) throws Exception {
        data(path).getParentFile().mkdirs();
        Files.writeString(data(path).toPath(), text, StandardCharsets.UTF_8);
    }

    private String read(String path) throws Exception {
        return Files.readString(data(path).toPath(), StandardCharsets.UTF_8);
    }

    /** The Box crate, and no click or opening cooldown unless a test sets one. */
    @BeforeEach
    void prepare() throws Exception {
        // The crate file and settings are written before any test calls boot, so they are in place
        // when the server starts.
        write("crates/Box.yml", BOX);
        config("opening.cooldown-ms", 0);
        config("crate-block.click-cooldown-ms", 0);
    }

    /** Starts and waits until the crates are loaded. */
    private void boot(String loaded) {
        start();
        assertNotNull(server.awaitLine(0, l -> l.contains(loaded), 5000), "crates not loaded");
    }

    private void bindBox(String who, int x, int z) {
        run("setblock " + x + " 64 " + z + " CHEST", "look " + who + " " + x + " 64 " + z, "as " + who + " gokilcrates set Box");
    }

    @Test
    void leftClickOpensAndRightClickShowsTheHub() throws Exception {
        boot("Loaded 2 crate(s)");
        run("join Steve op");
        bindBox("Steve", 5, 5);
        run("gokilcrates give virtual Box 1 Steve");
        // One key and a left click open Box at once; the single DIRT prize lands in inventory slot
        // 0.
        List<String> out = run("interact Steve left", "inv Steve");
        assertTrue(has(out, "[Steve] Won"), out::toString);
        assertTrue(has(out, "0: DIRT x1"), out::toString);

        // A right click opens the crate's own window, titled with its display name.
        out = run("interact Steve right", "view Steve");
        assertTrue(has(out, "Steve's window \"Box\""), out::toString);
    }

    @Test
    void clickRulesSneakMassOpenOffHandBypassAndUnknownCrate() throws Exception {
        // Ghost names no crate, yet the line still loads as a crate block, as the boot count of 1
        // shows.
        write("locations.yml", "blocks:\n- Ghost;world;7;64;7\n");
        boot("Loaded 2 crate(s) and 1 crate block(s)");
        run("join Steve op", "gokilcrates give virtual Box 6 Steve");
        bindBox("Steve", 5, 5);

        // The off hand does nothing, though the event is cancelled.
        List<String> out = run("interact Steve left offhand");
        assertTrue(has(out, "with OFF_HAND: cancelled"), out::toString);
        assertFalse(has(out, "[Steve]"), out::toString);

        // Sneaking opens min(crate mass-open-max 4, sneak-amount 10) keys at once.
        out = run("sneak Steve on", "interact Steve left");
        assertTrue(has(out, "You opened Box 4 times:"), out::toString);
        assertTrue(has(run("gokilcrates keys Steve"), "Box: 2 virtual"));

        // A sneaking creative admin's left click passes through, so the block can be broken.
        out = run("gamemode Steve creative", "interact Steve left");
        assertTrue(has(out, "LEFT_CLICK_BLOCK on CHEST at 5,64,5 with HAND"), out::toString);
        assertFalse(has(out, "cancelled"), out::toString);

        // Clicking the Ghost block reports the unknown crate rather than ignoring the click.
        out = run("setblock 7 64 7 CHEST", "look Steve 7 64 7", "interact Steve right");
        assertTrue(has(out, "There is no crate called Ghost."), out::toString);
    }

    @Test
    void openClickRightOtherClickPreviewAndCooldown() throws Exception {
        // Right now opens and left shows the 54-slot preview, which lists the DIRT prize in slot
        // 0.
        config("crate-block.open-click", "right");
        config("crate-block.other-click", "PREVIEW");
        config("crate-block.click-cooldown-ms", 2000);
        boot("Loaded 2 crate(s)");
        run("join Steve op");
        bindBox("Steve", 5, 5);

        List<String> out = run("interact Steve left", "view Steve");
        assertTrue(has(out, "window \"Box\" (CHEST, 54 slots)"), out::toString);
        assertTrue(has(out, "0: DIRT x1"), out::toString);
        // Within the cooldown the right click is ignored; after it, the right click opens. The
        // cooldown is in real milliseconds, so the wait is real time too.
        out = run("close Steve", "interact Steve right");
        // The right click comes within 2000 ms of the left click, so it is ignored with no
        // message.
        assertFalse(has(out, "[Steve]"), out::toString);
        Thread.sleep(2000);
        out = run("interact Steve right");
        assertTrue(has(out, "You need 1 key(s) to open Box."), out::toString);
    }

    @Test
    void crateBlocksResistBreakingExplosionsAndPistons() throws Exception {
        boot("Loaded 2 crate(s)");
        // Stone at 5 64 6 gives the explosion a block it can destroy next to the chest.
        run("join Steve op", "join Alex", "setblock 5 64 6 STONE", "look Alex 5 64 5");
        bindBox("Steve", 5, 5);

        // Alex is not an admin, so his break is cancelled and he is told how admins remove the
        // block.
        List<String> out = run("break Alex");
        assertTrue(has(out, "[Alex] [Crates] This is a crate block. Admins sneak while breaking it to remove it."), out::toString);
        assertTrue(has(out, "could not break CHEST at 5,64,5: cancelled"), out::toString);
        // An admin who does not sneak is refused too.
        assertTrue(has(run("break Steve"), "could not break CHEST at 5,64,5"));

        // The explosion removes the stone but the crate chest is left out of the destroyed blocks.
        out = run("explode 5 64 6");
        assertTrue(has(out, "destroyed 1 blocks, spared: CHEST at 5,64,5"), out::toString);
        // A piston is stopped from moving a crate block but not an ordinary block.
        assertTrue(has(run("piston 5 64 5"), "piston pushing CHEST at 5,64,5: cancelled"));
        assertTrue(has(run("setblock 6 64 5 STONE", "piston 6 64 5"), "piston pushing STONE at 6,64,5: allowed"));

        // A sneaking op breaks the chest, which removes the binding; after that the piston may
        // push it.
        out = run("sneak Steve on", "break Steve");
        assertTrue(has(out, "[Steve] [Crates] Crate block of Box removed."), out::toString);
        assertTrue(has(out, "Steve broke CHEST at 5,64,5"), out::toString);
        assertTrue(has(run("piston 5 64 5"), ": allowed"));
        // The server settles for 5 before locations.yml is read, so the removal is checked on
        // disk.
        settle(5);
        assertFalse(read("locations.yml").contains("Box;world;5;64;5"));
    }

    @Test
    void registryLoadsSkipsBadLinesAndWritesEveryBlock() throws Exception {
        // Four entries: one with the world name in upper case, one with too few fields, one with a
        // non-numeric x, and one with negative coordinates; only the first and last load.
        write("locations.yml", "blocks:\n- Box;WORLD;1;64;9\n- bad;line\n- Box;world;x;64;9\n- Box;world;-3;-60;-9\n");
        boot("Loaded 2 crate(s) and 2 crate block(s).");
        run("join Steve op");
        // The world name matches in any case.
        List<String> out = run("setblock 1 64 9 CHEST", "look Steve 1 64 9", "interact Steve left");
        assertTrue(has(out, "You need 1 key(s) to open Box."), out::toString);

        bindBox("Steve", 4, 4);
        settle(5);
        String file = read("locations.yml");
        // The kept entries are written back as they were, the upper-case world name included, next
        // to the new 4 64 4 binding, and the bad lines are dropped.
        assertTrue(file.contains("Box;WORLD;1;64;9") && file.contains("Box;world;-3;-60;-9")
                && file.contains("Box;world;4;64;4"), file);
        assertFalse(file.contains("bad;line") || file.contains("world;x;64"), file);
        // No locations.yml.tmp file is left behind after the save.
        assertFalse(data("locations.yml.tmp").exists());

        // After the restart all three saved blocks load, and the list shows the negative
        // coordinates.
        restart();
        assertNotNull(server.awaitLine(0, l -> l.contains("and 3 crate block(s)"), 5000));
        out = run("gokilcrates list");
        assertTrue(has(out, "block of Box at world -3 -60 -9"), out::toString);
    }
}
