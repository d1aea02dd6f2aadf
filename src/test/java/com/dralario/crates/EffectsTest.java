/*
 * Tests crate holograms, ambient particles, open bursts, particle previews and sounds by driving
 * the test server with text verbs through run and asserting on the lines it prints back. Each test
 * writes crate YAML, locations.yml or config values first, then boots, and stops the server before
 * changing config for a second boot. Particle checks read the "particles" listing: AT picks out
 * positioned lines, near counts those around one block, and particleLines counts them all. The
 * grid tests place one crate per effect or burst at x(i), z(i), so each result can be checked at
 * its own block.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;

import com.dralario.crates.fx.Effects;

/** Holograms (J72), crate particles (J73), particle previews (J74) and sounds (J75). */
class EffectsTest extends ServerTest {

    /**
     * Matches a positioned particle line: two spaces, an upper-case particle name, " at ", then
     * integer x,y,z captured in groups 1 to 3 (negatives allowed), then " for ". For example "
     * FLAME at -18,65,-12 for Steve" yields -18, 65 and -12.
     */
    private static final Pattern AT = Pattern.compile("^  [A-Z_]+ at (-?\\d+),(-?\\d+),(-?\\d+) for ");

    /**
     * Fails the test unless the server prints a line containing the expected load message within
     * 5000 ms, so later verbs never run against crates that have not loaded.
     */
    private void boot(String loaded) {
        start();
        assertNotNull(server.awaitLine(0, l -> l.contains(loaded), 5000), "crates not loaded");
    }

    /**
     * Creates the crates folder first, because Files.writeString does not create missing
     * directories.
     */
    private void crate(String id, String yml) throws Exception {
        data("crates").mkdirs();
        Files.writeString(data("crates/" + id + ".yml").toPath(), yml, StandardCharsets.UTF_8);
    }

    /** Particle lines of a "particles" listing within 3 blocks of x,z (y 63 to 68). */
    private static long near(List<String> out, int x, int z) {
        // The y check is centred on 65, one above the crate blocks at 64. For example, a line at
        // 90,65,0 is never counted for x(0), z(0) = -18, -12.
        return out.stream().map(AT::matcher).filter(Matcher::find).filter(m -> Math.abs(Integer.parseInt(m.group(1)) - x) <= 3
                && Math.abs(Integer.parseInt(m.group(3)) - z) <= 3 && Math.abs(Integer.parseInt(m.group(2)) - 65) <= 3).count();
    }

    private static long particleLines(List<String> out) {
        // Counts matching lines at any position, so comparing this with a sum of near counts shows
        // whether anything was drawn away from the grid blocks.
        return out.stream().filter(l -> AT.matcher(l).find()).count();
    }

    @Test
    void hologramsAreTextDisplaysThatFollowBlocksAndAccess() {
        boot("Loaded 2 crate(s)");
        // Steve sets ExampleCrate on the chest at 3,64,3 and VIPCrate on the one at 5,64,3 by
        // looking at each chest in turn; wait 25 gives the hologram updater time to run.
        run("join Steve op", "join Alex", "setblock 3 64 3 CHEST", "setblock 5 64 3 CHEST",
                "look Steve 3 64 3", "as Steve gokilcrates set ExampleCrate", "look Steve 5 64 3", "as Steve gokilcrates set VIPCrate", "wait 25");
        // Shared prefix of the VIP hologram text; the access suffix is Yes or No depending on the
        // viewer.
        String vip = " text=\"VIP Crate | Rank: gokilcrates.rank.vip • Access: ";
        List<String> out = run("entities");
        // Three displays: one public display for ExampleCrate and two per-viewer displays for
        // VIPCrate, each hidden by default and shown only to players whose access matches its
        // text.
        assertTrue(has(out, "* entities: 3"), out::toString);
        assertTrue(has(out, "at 3,65,3 text=\"Example Crate | Left click open • Right click menu\""), out::toString);
        assertTrue(has(out, "at 5,65,3 (hidden by default, shown to Steve)" + vip + "Yes\""), out::toString);
        assertTrue(has(out, "at 5,65,3 (hidden by default, shown to Alex)" + vip + "No\""), out::toString);

        // The updater shows Alex the other text once he may open the crate.
        out = run("perm Alex gokilcrates.rank.vip true", "wait 25", "entities");
        // Once Alex has the permission he moves onto the Yes display, and the No display is left
        // with no viewers.
        assertTrue(has(out, "(hidden by default, shown to Steve Alex)" + vip + "Yes\""), out::toString);
        assertTrue(has(out, "(hidden by default)" + vip + "No\""), out::toString);

        // A reload rebuilds the holograms without duplicating them, so the count stays at 3.
        out = run("gokilcrates reload", "wait 25", "entities");
        assertTrue(has(out, "* entities: 3"), out::toString);
        // Steve is still looking at 5,64,3, so this removes VIPCrate and both of its displays.
        out = run("as Steve gokilcrates remove", "entities");
        assertTrue(has(out, "* entities: 1"), out::toString);
        assertFalse(has(out, "VIP Crate |"), out::toString);

        // After the restart, the saved crate block is loaded again and its hologram is respawned.
        restart();
        assertNotNull(server.awaitLine(0, l -> l.contains("and 1 crate block(s)"), 5000));
        run("wait 5");
        assertTrue(has(run("entities"), "at 3,65,3 text=\"Example Crate | Left click open"));
    }

    @Test
    void hologramProviderRulesAndTheWatchdog() throws Exception {
        // Plain turns its hologram off; Shown raises it to height 2.5 and uses placeholders in its
        // only line.
        crate("Plain", "display-name: Plain\nhologram:\n  enabled: false\n  lines: [Plain]\n");
        crate("Shown", "display-name: Shown\nhologram:\n  height: 2.5\n  lines: ['%crate% %prizes%']\n");
        // With the NONE provider no display is spawned, not even for Shown.
        config("holograms.provider", "NONE");
        boot("Loaded 3 crate(s)");
        run("join Steve op", "setblock 1 64 5 CHEST", "look Steve 1 64 5", "as Steve gokilcrates set Shown",
                "setblock 2 64 5 CHEST", "look Steve 2 64 5", "as Steve gokilcrates set Plain", "wait 5");
        assertTrue(has(run("entities"), "* entities: 0"));

        // DecentHolograms is not installed, so its provider falls back to text displays.
        server.stop();
        config("holograms.provider", "DECENTHOLOGRAMS");
        boot("Loaded 3 crate(s)");
        run("wait 5");
        List<String> out = run("entities");
        assertTrue(has(out, "* entities: 1"), out::toString);
        // Shown's chest is at 1,64,5, and the display sits at y 66 with height 2.5; "%crate%
        // %prizes%" renders as "Shown 0" because Shown defines no prizes.
        assertTrue(has(out, "at 1,66,5 text=\"Shown 0\""), out::toString);

        // A display that disappears is respawned by the watchdog.
        server.call(() -> {
            // Removes the displays straight through the world, outside the plugin, so only the
            // watchdog can bring them back.
            server.world().getEntitiesByClass(TextDisplay.class).forEach(TextDisplay::remove);
            return null;
        });
        assertTrue(has(run("entities"), "* entities: 0"));
        // Waits 105 ticks so the watchdog has time to notice the missing display and respawn it.
        run("wait 105");
        assertTrue(has(run("entities"), "text=\"Shown 0\""));
    }

    @Test
    void everyAmbientEffectDrawsNearItsBlockWhilePlayersAreNear() throws Exception {
        // One crate per effect, on a grid of blocks 6 apart within view distance of the player at 0,64,0.
        List<String> effects = new ArrayList<>(Effects.AMBIENT.keySet());
        // A second E_HALO block at 90,64,0 lies far from the player and is used to show that
        // nothing is drawn there.
        StringBuilder blocks = new StringBuilder("blocks:\n- E_HALO;world;90;64;0\n");
        for (int i = 0; i < effects.size(); i++) {
            crate("E_" + effects.get(i), "particles:\n  enabled: true\n  effect: " + effects.get(i) + "\n");
            blocks.append("- E_").append(effects.get(i)).append(";world;").append(x(i)).append(";64;").append(z(i)).append('\n');
        }
        Files.writeString(data("locations.yml").toPath(), blocks, StandardCharsets.UTF_8);
        // Drawing every tick, never pausing for low TPS and allowing a very large frame budget
        // lets each effect appear within the short waits.
        config("particles.interval-ticks", 1);
        config("particles.pause-below-tps", 0);
        config("particles.max-per-frame", 100000);
        boot("Loaded " + (effects.size() + 1) + " crate(s)");
        // The first listing is discarded; the assertions use only the listing taken after wait 10.
        run("join Steve op", "wait 25", "particles");
        List<String> out = run("wait 10", "particles");
        long drawn = 0;
        for (int i = 0; i < effects.size(); i++) {
            long n = near(out, x(i), z(i));
            drawn += n;
            String effect = effects.get(i);
            // NONE must draw nothing at its block, and every other effect at least one particle.
            if (effect.equals("NONE")) assertEquals(0, n, out::toString);
            else assertTrue(n > 0, () -> effect + ": " + out);
        }
        // The block 90 blocks away has nobody near it.
        assertEquals(drawn, particleLines(out), out::toString);

        // While the schedule keeps the crate closed, the closed effect is drawn instead.
        run("gokilcrates particles E_HALO closed SOUL_FLAME", "gokilcrates schedule E_HALO end 2020-01-01",
                "gokilcrates schedule E_HALO on", "particles");
        // Calls near on a one-line list to keep only the lines near E_HALO's grid block.
        List<String> halo = run("wait 8", "particles").stream().filter(l -> near(List.of(l), x(0), z(0)) > 0).toList();
        assertTrue(has(halo, "SOUL_FIRE_FLAME at ") && !has(halo, "DUST at "), halo::toString);
        // With particles off, the block draws neither its open nor its closed effect.
        run("gokilcrates particles E_HALO off", "particles");
        assertEquals(0, near(run("wait 6", "particles"), x(0), z(0)));
    }

    private static int x(int i) {
        // Seven columns 6 apart, chosen by i % 7: x = -18, -12, ..., 18. For example, i = 9 gives
        // -18 + 6 * 2 = -6.
        return -18 + 6 * (i % 7);
    }

    private static int z(int i) {
        // The row comes from i / 7, skipping z = 0 where the player stands; i = 9 gives row 1, so
        // z = -6. Index 28 or higher throws ArrayIndexOutOfBoundsException.
        return new int[]{-12, -6, 6, 12}[i / 7];
    }

    @Test
    void everyBurstPlaysAtTheOpenedBlock() throws Exception {
        // Each burst crate opens instantly and has a single DIRT prize, so every opening finishes
        // at once and adds one DIRT.
        List<String> bursts = new ArrayList<>(Effects.BURSTS.keySet());
        StringBuilder blocks = new StringBuilder("blocks:\n");
        for (int i = 0; i < bursts.size(); i++) {
            crate("B_" + bursts.get(i), "animation:\n  type: INSTANT\nparticles:\n  open-burst: " + bursts.get(i)
                    + "\nprizes:\n  p:\n    weight: 1\n    items:\n      '1':\n        material: DIRT\n");
            blocks.append("- B_").append(bursts.get(i)).append(";world;").append(x(i)).append(";64;").append(z(i)).append('\n');
        }
        Files.writeString(data("locations.yml").toPath(), blocks, StandardCharsets.UTF_8);
        // Zero cooldowns let the loop below open one crate after another without being refused.
        config("particles.interval-ticks", 1);
        config("opening.cooldown-ms", 0);
        config("crate-block.click-cooldown-ms", 0);
        boot("Loaded " + (bursts.size() + 1) + " crate(s)");
        run("join Steve op", "wait 25");
        // For each burst: place a chest at its grid block, look at it, give one virtual key, then
        // left-click to open.
        for (int i = 0; i < bursts.size(); i++) {
            run("setblock " + x(i) + " 64 " + z(i) + " CHEST", "look Steve " + x(i) + " 64 " + z(i),
                    "gokilcrates give virtual B_" + bursts.get(i) + " 1 Steve", "interact Steve left");
        }
        List<String> out = run("wait 5", "particles");
        for (int i = 0; i < bursts.size(); i++) {
            long n = near(out, x(i), z(i));
            String burst = bursts.get(i);
            if (burst.equals("NONE")) assertEquals(0, n, out::toString);
            else assertTrue(n > 0, () -> burst + ": " + out);
        }
        // One DIRT per opening, stacked in slot 0, shows that every crate really opened.
        assertTrue(has(run("inv Steve"), "0: DIRT x" + bursts.size()));
    }

    @Test
    void previewsShowAnEffectInFrontOfThePlayer() {
        boot("Loaded 2 crate(s)");
        run("join Steve op", "wait 25");
        // Steve has no grid block near him, so every particle drawn comes from the preview.
        List<String> out = run("as Steve gokilcrates particles ExampleCrate preview HALO", "wait 10", "particles");
        assertTrue(has(out, "[Steve] [Crates] Showing HALO in front of you."), out::toString);
        // Steve stands at 0,64,0 facing south, so the preview is 2.5 blocks ahead.
        assertTrue(near(out, 0, 3) > 0 && near(out, 0, 3) == particleLines(out), out::toString);
        out = run("as Steve gokilcrates particles ExampleCrate preview TOTEM", "wait 25", "particles");
        // TOTEM is listed at Steve's own position plus three blocks south, sent only to him.
        assertTrue(has(out, "TOTEM_OF_UNDYING at 0,64,3 for Steve"), out::toString);
        // Unknown effect names are refused by name, and the console cannot preview because the
        // preview needs a player position.
        assertTrue(has(run("as Steve gokilcrates particles ExampleCrate preview BOGUS"), "There is no particle effect called BOGUS."));
        assertTrue(has(run("gokilcrates particles ExampleCrate preview HALO"), "[Console] [Crates] Only players can do that."));
    }

    @Test
    void soundsParseVolumePitchEnumNamesAndNone() throws Exception {
        // The value has the form name:volume:pitch, so the listing shows volume 0.5 and pitch 2.0;
        // "none" silences the no-key sound.
        config("sounds.click", "UI_BUTTON_CLICK:0.5:2");
        config("sounds.no-key", "none");
        boot("Loaded 2 crate(s)");
        run("join Steve op", "particles");
        // Opening the crate list, clicking ExampleCrate at slot 11 and then trying to open it
        // without a key should make exactly one sound, the click.
        List<String> out = run("as Steve crates", "click Steve 11", "gokilcrates open ExampleCrate Steve", "wait 3", "particles");
        assertTrue(has(out, "You need 1 key(s) to open Example Crate."), out::toString);
        assertTrue(has(out, "sound UI_BUTTON_CLICK to Steve at 0,64,0 (volume 0.5, pitch 2.0): 1x"), out::toString);
        assertEquals(1, out.stream().filter(l -> l.contains("sound ")).count(), out::toString);

        // -f forces the open, which plays a note-block sound given by its namespaced key rather
        // than an enum name.
        out = run("gokilcrates open ExampleCrate Steve -f", "wait 3", "particles");
        assertTrue(has(out, "sound block.note_block.hat to Steve at 0,64,0 (volume 0.6, pitch 1.4)"), out::toString);
    }
}
