/*
 * Checks how the plug-in turns formatting into section-sign codes: crate list icons take coloured
 * names and lores from the crate files, message tags come out the same through either converter,
 * and blank, list and placeholder messages follow the message rules. The test that swaps the
 * converter does it through reflection and restores the fields afterwards.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.dralario.crates.util.Text;

/** Text formatting and messages (J81) and the done-checks of issue 3 (the schedule one is in AdminCommandTest). */
class TextTest extends ServerTest {

    private void startLoaded() {
        start();
        assertTrue(server.awaitLine(0, l -> l.contains("Loaded 2 crate(s)"), 5000) != null, "crates not loaded");
    }

    /** Starts with the shipped messages.yml, one text replaced. */
    private void startWithMessages(String from, String to) throws Exception {
        String shipped = new String(getClass().getResourceAsStream("/messages.yml").readAllBytes(), StandardCharsets.UTF_8);
        // Fails at once if the shipped file no longer holds the text, rather than starting with an
        // unchanged file.
        assertTrue(shipped.contains(from), from);
        data("messages.yml").getParentFile().mkdirs();
        Files.writeString(data("messages.yml").toPath(), shipped.replace(from, to), StandardCharsets.UTF_8);
        startLoaded();
    }

    private GokilCrates plugin() {
        return (GokilCrates) server.plugin();
    }

    @Test
    void crateListShowsColouredIconsFromTheCrateFiles() throws Exception {
        startLoaded();
        run("join Steve op", "gokilcrates give virtual ExampleCrate 15090 Steve -s", "as Steve crates");
        ItemStack example = server.call(() -> server.player("Steve").getOpenInventory().getTopInventory().getItem(11).clone());
        ItemStack vip = server.call(() -> server.player("Steve").getOpenInventory().getTopInventory().getItem(15).clone());
        assertEquals("§6§lExample Crate", example.getItemMeta().getDisplayName());
        // 15090 keys show grouped as 15,090; the VIP icon below has no spins line.
        assertEquals(List.of("§7Keys: §f15,090", "§7Spins: §f0", "§r", "§eClick to open the menu"), example.getItemMeta().getLore());
        assertEquals("§b§lVIP Crate", vip.getItemMeta().getDisplayName());
        assertEquals(List.of("§7For VIP players.", "§7Keys: §f0"), vip.getItemMeta().getLore());
    }

    @Test
    void tagsArriveColouredThroughMiniBridgeAndMiniLite() throws Exception {
        startWithMessages("'%prefix%<green>GokilCrates reloaded.'", "'<red>Done <#ff8800>now <b>bold</b> &#00ff00end'");
        assertTrue(has(run("gokilcrates reload"), "[Console] Done now bold end"));
        // Traced: <red> gives §c, <#ff8800> the §x form of ff8800, <b> gives §l, </b> brings back
        // the hex colour before it, and &#00ff00 gives its own §x form.
        String coloured = "§cDone §x§f§f§8§8§0§0now §lbold§x§f§f§8§8§0§0 §x§0§0§f§f§0§0end";
        assertEquals(coloured, server.call(() -> plugin().msg().get("reloaded")));

        // Without adventure Text takes MiniLite; a fresh cache makes it convert again.
        Field mini = Text.class.getDeclaredField("miniAvailable");
        Field cache = Text.class.getDeclaredField("COLORED");
        mini.setAccessible(true);
        cache.setAccessible(true);
        try {
            // Forces the MiniLite path and empties the cache so the message is converted anew.
            mini.set(null, false);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
            assertEquals(coloured, server.call(() -> plugin().msg().get("reloaded")));
            // Existing codes stay, known tags convert and an unknown tag is left as text.
            assertEquals("§cOld §anew §7<unknown>x", Text.color("§cOld <green>new <gray><unknown>x"));
        } finally {
            // Null goes back into the field and the cache is emptied again so later tests start
            // unforced.
            mini.set(null, null);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        }
    }

    @Test
    void messageRules() throws Exception {
        // A blank message is silenced; a list is sent line by line; PlaceholderAPI runs per player.
        startWithMessages("reloaded: '%prefix%<green>GokilCrates reloaded.'",
                "reloaded: ''\ntest-lines:\n  - '%prefix%one'\n  - 'two %gokilcrates_keys_ExampleCrate%'");
        run("join Steve op", "gokilcrates give virtual ExampleCrate 1200 Steve -s");
        List<String> out = run("gokilcrates reload");
        // The blank reloaded message prints nothing.
        assertFalse(has(out, "[Console]"), out::toString);
        server.call(() -> {
            plugin().msg().send(server.player("Steve"), "test-lines");
            plugin().msg().send(Bukkit.getConsoleSender(), "test-lines");
            return null;
        });
        List<String> log = server.log();
        assertTrue(log.contains("[Steve] [Crates] one") && log.contains("[Steve] two 1200"), log::toString);
        // Placeholders resolve for the player only; the console line keeps the raw %...% text.
        assertTrue(log.contains("[Console] two %gokilcrates_keys_ExampleCrate%"), log::toString);

        // &c, &#ff8800, {#00ff00} and &l all reach the same section-sign forms.
        assertEquals("§cA §x§f§f§8§8§0§0B §x§0§0§f§f§0§0C §lD", Text.color("&cA &#ff8800B {#00ff00}C &lD"));
    }
}
