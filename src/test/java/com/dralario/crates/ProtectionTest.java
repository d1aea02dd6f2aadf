/*
 * Drives the test server through console lines to check three plug-in guards: the crate list and
 * editor menus cancel clicks and drags yet still act on their buttons, crate keys are kept out of
 * block placing, crafting, anvils and item frames until those protections are turned off in
 * config.yml, and prize fireworks spare the player while others hurt. A config change only counts
 * after a stop and a new start.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Firework;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** Menu click and drag routing (J69), key item protections (J70), firework damage (J71). */
class ProtectionTest extends ServerTest {

    private void boot() {
        start();
        // Searches the log from its first line for up to five seconds until the plug-in reports
        // both crates loaded; the menu and key steps below rely on them.
        assertNotNull(server.awaitLine(0, l -> l.contains("Loaded 2 crate(s)"), 5000), "crates not loaded");
    }

    @Test
    void menusCancelClicksAndRouteThemToTheirButtons() {
        boot();
        run("join Steve op", "give Steve DIRT 4", "give Steve GOLD_INGOT 2", "as Steve crates");
        // Raw slot 36 is the player's slot 0 below the 36-slot crate list.
        List<String> out = run("click Steve 36", "click Steve 36 SHIFT_LEFT", "click Steve 37 DOUBLE_CLICK");
        // One cancelled line per click, so plain, shift and double clicks in the player's own
        // inventory under the menu are all stopped.
        assertEquals(3, out.stream().filter(l -> l.endsWith(": cancelled")).count(), out::toString);
        StandinPlayer steve = server.player("Steve");
        server.call(() -> {
            // The cursor stack gives the drag below and the click on slot 11 something to carry.
            steve.setItemOnCursor(new ItemStack(Material.STONE, 2));
            return null;
        });
        assertTrue(has(run("drag Steve 40 41"), "over [40, 41]: cancelled"));
        out = run("click Steve 11", "view Steve");
        // Even as a swap with the cursor the click on the crate icon is cancelled, and the view
        // that follows shows it opened that crate's window.
        assertTrue(has(out, "top slot 11 (CHEST x1 \"Example Crate\", SWAP_WITH_CURSOR): cancelled"), out::toString);
        assertTrue(has(out, "Steve's window \"Example Crate\""), out::toString);

        // Editor screens let the player use their own inventory; shift-clicks and drags reach the screen.
        run("close Steve", "as Steve gokilcrates editor ExampleCrate", "click Steve 28");
        // Raw 54 is the player's slot 0 here, so raw 55 is slot 1, the gold ingots; shifting them
        // in adds a prize while the click itself stays cancelled.
        out = run("click Steve 55 SHIFT_LEFT");
        assertTrue(has(out, "Prize gold_ingot added."), out::toString);
        assertTrue(has(out, ": cancelled"), out::toString);
        run("as Steve gokilcrates editor ExampleCrate", "click Steve 28");
        out = run("click Steve 54", "drag Steve 20 21");
        // A plain click in the own inventory is allowed and lifts the dirt onto the cursor, which
        // the drag over top slots 20 and 21 then turns into a prize while the drag is cancelled.
        assertTrue(has(out, "player slot 0 (DIRT x4, PICKUP_ALL): done, cursor DIRT x4"), out::toString);
        assertTrue(has(out, "Prize dirt added."), out::toString);
        assertTrue(has(out, "drags DIRT x4 over [20, 21]: cancelled"), out::toString);
    }

    @Test
    void keyItemsCannotBePlacedCraftedAnvilledOrFramed() throws Exception {
        boot();
        // Slot 0 gets three keys and slot 1 three plain hooks; the stone block is what the player
        // looks at for placing.
        run("join Steve op", "gokilcrates give physical ExampleCrate 3 Steve", "give Steve TRIPWIRE_HOOK 3",
                "setblock 0 63 2 STONE", "look Steve 0 63 2");
        List<String> out = run("place Steve", "craft Steve", "anvil Steve", "frame Steve");
        assertTrue(has(out, "could not place TRIPWIRE_HOOK x3 \"Example Crate Key\": cancelled"), out::toString);
        assertTrue(has(out, "craft with TRIPWIRE_HOOK x3 \"Example Crate Key\": result blocked"), out::toString);
        assertTrue(has(out, "anvil with TRIPWIRE_HOOK x3 \"Example Crate Key\": result blocked"), out::toString);
        assertTrue(has(out, "could not put TRIPWIRE_HOOK x3 \"Example Crate Key\" into ITEM_FRAME"), out::toString);
        // A plain hook is not a key.
        out = run("hold Steve 1", "craft Steve", "anvil Steve", "frame Steve", "place Steve");
        assertFalse(has(out, "blocked") || has(out, "cancelled"), out::toString);

        server.stop();
        // Config is written while the server is stopped, so the next boot reads all four
        // protections as off.
        for (String option : new String[]{"block-place", "crafting", "anvil", "item-frames"}) config("keys.protect." + option, false);
        boot();
        run("join Steve op", "gokilcrates give physical ExampleCrate 3 Steve", "setblock 0 63 2 STONE", "look Steve 0 63 2");
        out = run("craft Steve", "anvil Steve", "frame Steve", "place Steve");
        assertFalse(has(out, "blocked") || has(out, "cancelled"), out::toString);
        assertTrue(has(out, "\"Example Crate Key\" into ITEM_FRAME"), out::toString);
    }

    @Test
    void celebrationFireworksDoNoDamage() throws Exception {
        data("crates").mkdirs();
        // The crate has a single prize of weight 1 with a firework, so opening it always draws
        // that prize.
        Files.writeString(data("crates/Boom.yml").toPath(), "animation:\n  type: INSTANT\nprizes:\n  p:\n    weight: 1\n"
                + "    firework: true\n    items:\n      '1':\n        material: DIRT\n", StandardCharsets.UTF_8);
        start();
        assertNotNull(server.awaitLine(0, l -> l.contains("Loaded 2 crate(s)"), 5000));
        run("join Steve", "gokilcrates open Boom Steve -f");
        // await only looks at lines printed since the last run, so this is the detonation caused
        // by the opening.
        assertTrue(await("firework detonated").contains("damage to Steve cancelled"));
        // Any other firework still hurts.
        StandinPlayer steve = server.player("Steve");
        server.call(() -> {
            server.world().spawn(steve.getLocation(), Firework.class).detonate();
            return null;
        });
        // The whole log is searched because no run line started this firework.
        assertTrue(server.log().stream().anyMatch(l -> l.contains("firework detonated") && l.contains("damage to Steve dealt")));
    }
}
