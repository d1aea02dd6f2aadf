/*
 * Checks the plugin's PlaceholderAPI values, the fallback used when an item id from another
 * plugin's namespace is missing, the Tasks scheduling helpers and the static GokilCrates.get()
 * accessor, all on a running test server. Tests first wait in startLoaded() until ExampleCrate and
 * VIPCrate are loaded, then change state with console commands and read placeholders back through
 * papi(), which expands text for Steve. The scheduling checks run closures on the server thread
 * through server.call() and measure with server.waitTicks, so timing follows server ticks rather
 * than the wall clock.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.dralario.crates.util.Tasks;

/** The PlaceholderAPI expansion (J82), item hooks (J83), scheduling (J84) and static access (J87). */
class PapiTest extends ServerTest {

    /**
     * start() can return before the crates load; waiting up to 5 seconds for the "Loaded 2
     * crate(s)" line keeps placeholders from being read against an empty crate list.
     */
    private void startLoaded() {
        start();
        assertTrue(server.awaitLine(0, l -> l.contains("Loaded 2 crate(s)"), 5000) != null, "crates not loaded");
    }

    /** The papi verb's answer for Steve. */
    private String papi(String text) {
        // Takes the first line with the "* papi: " prefix and strips that prefix; orElseThrow
        // fails the test if the verb printed no answer.
        String line = run("papi Steve " + text).stream().filter(l -> l.startsWith("* papi: ")).findFirst().orElseThrow();
        return line.substring("* papi: ".length());
    }

    @Test
    void everyPlaceholderResolvesToThePlayersValues() {
        startLoaded();
        // With the default number format, 15090 virtual keys print without grouping.
        run("join Steve op", "gokilcrates give virtual ExampleCrate 15090 Steve -s",
                "gokilcrates give physical ExampleCrate 2 Steve -s", "gokilcrates coins give Steve ExampleCrate 7",
                "gokilcrates spins set Steve ExampleCrate 3", "gokilcrates schedule VIPCrate on",
                "gokilcrates schedule VIPCrate start 2099-01-01");
        // Pairs of placeholder suffix and expected text; for example keys_ExampleCrate is 15090
        // virtual + 2 physical = 15092, and next_milestone_in is milestone 10 minus the 3 spins
        // set above = 7.
        String[][] expected = {
            {"total_opened", "0"}, {"rank_crates", "1"}, {"rank_crates_max", "3"}, {"rank_crates_list", "VIPCrate"},
            {"rank_crate_ExampleCrate", "No"}, {"rank_crate_VIPCrate", "Yes"}, {"permission_VIPCrate", "gokilcrates.rank.vip"},
            {"permission_ExampleCrate", "-"}, {"access_VIPCrate", "Yes"}, {"status_ExampleCrate", "Always open"},
            {"status_VIPCrate", "Not started"}, {"schedule_line_ExampleCrate", ""}, {"season_start_VIPCrate", "2099-01-01"},
            {"season_end_VIPCrate", "-"}, {"closes_in_VIPCrate", "-"}, {"opens_in_ExampleCrate", "-"},
            {"open_hours_VIPCrate", "All day"}, {"open_days_VIPCrate", "Every day"}, {"countdown_ExampleCrate", ""},
            {"next_milestone_ExampleCrate", "10"}, {"next_milestone_in_ExampleCrate", "7"},
            {"next_milestone_reward_ExampleCrate", "3 Example Crate Keys"}, {"next_milestone_VIPCrate", "-"},
            {"currency_singular_ExampleCrate", "Example Coin"}, {"currency_ExampleCrate", "Example Coins"},
            {"progress_spins_ExampleCrate", "3"}, {"virtual_keys_ExampleCrate", "15090"}, {"virtualkeys_ExampleCrate", "15090"},
            {"physical_keys_ExampleCrate", "2"}, {"physicalkeys_ExampleCrate", "2"}, {"keys_ExampleCrate", "15092"},
            {"keys_VIPCrate", "0"}, {"coins_ExampleCrate", "7"}, {"spins_ExampleCrate", "3"}, {"opened_ExampleCrate", "0"},
            {"owned_ExampleCrate", "0"}, {"prizes_ExampleCrate", "5"}, {"prizes_VIPCrate", "3"},
            {"crate_ExampleCrate", "<gold><b>Example Crate</b>"},
        };
        // All placeholders are expanded in a single papi call, each wrapped as name=[value], so
        // one assertEquals shows exactly which value differs.
        StringBuilder text = new StringBuilder();
        StringBuilder want = new StringBuilder();
        for (String[] e : expected) {
            text.append(e[0]).append("=[%gokilcrates_").append(e[0]).append("%] ");
            want.append(e[0]).append("=[").append(e[1]).append("] ");
        }
        assertEquals(want.toString().trim(), papi(text.toString().trim()));
        // The countdown to the far-off start is given in days and hours, so only its shape is
        // matched.
        assertTrue(papi("%gokilcrates_countdown_VIPCrate% %gokilcrates_schedule_line_VIPCrate%").matches("\\d+d \\d+h <yellow>Opens in \\d+d \\d+h"));
        // An unknown crate is empty; an unknown name is left to PlaceholderAPI.
        assertEquals("[] [] [%gokilcrates_bogus%]", papi("[%gokilcrates_keys_Nope%] [%gokilcrates_crate_Nope%] [%gokilcrates_bogus%]"));
    }

    @Test
    void numbersCacheAndMissingLimit() throws Exception {
        // raw-numbers false adds grouping commas, a ten-minute cache would keep stale values
        // unless changes clear it, and a max of 0 shows the rank crate limit as "-".
        config("placeholders.raw-numbers", false);
        config("placeholders.cache-ms", 600000);
        config("rank-crates.max", 0);
        startLoaded();
        run("join Steve op", "gokilcrates give virtual ExampleCrate 15090 Steve -s");
        assertEquals("15,090 -", papi("%gokilcrates_keys_ExampleCrate% %gokilcrates_rank_crates_max%"));
        // A key or data change outdates the cached values at once.
        run("gokilcrates give virtual ExampleCrate 10 Steve -s");
        assertEquals("15,100", papi("%gokilcrates_keys_ExampleCrate%"));
        run("gokilcrates give physical ExampleCrate 1 Steve -s");
        assertEquals("15,101 1", papi("%gokilcrates_keys_ExampleCrate% %gokilcrates_physical_keys_ExampleCrate%"));
    }

    @Test
    void missingHookItemsFallBackToTheMaterial() throws Exception {
        startLoaded();
        // Each row holds a crate, its current material and a namespaced item id whose plugin is
        // not installed; the id replaces the material in the crate file.
        for (String[] c : new String[][]{{"ExampleCrate", "CHEST", "nexo:ruby"}, {"VIPCrate", "ENDER_CHEST", "mythic:sword"}}) {
            var file = data("crates/" + c[0] + ".yml").toPath();
            String text = Files.readString(file, StandardCharsets.UTF_8);
            Files.writeString(file, text.replace("material: " + c[1], "material: " + c[2]), StandardCharsets.UTF_8);
        }
        // reload reads the edited files, and "as Steve crates" opens the crates menu, where slots
        // 11 and 15 are read as the two crate icons.
        run("gokilcrates reload", "join Steve op", "as Steve crates");
        ItemStack example = server.call(() -> server.player("Steve").getOpenInventory().getTopInventory().getItem(11).clone());
        ItemStack vip = server.call(() -> server.player("Steve").getOpenInventory().getTopInventory().getItem(15).clone());
        // Both icons fall back to CHEST, even VIPCrate whose material had been ENDER_CHEST, and
        // the log explains each fallback.
        assertEquals(Material.CHEST, example.getType());
        assertEquals(Material.CHEST, vip.getType());
        List<String> log = server.log();
        assertTrue(has(log, "Item 'nexo:ruby' not found (is the plugin installed?), using CHEST"), log::toString);
        assertTrue(has(log, "Item 'mythic:sword' not found (is the plugin installed?), using CHEST"), log::toString);
    }

    @Test
    void tasksRunOnTheMainThreadOnBukkit() throws Exception {
        startLoaded();
        run("join Steve");
        // The test server is not Folia, so the Bukkit main-thread paths are taken.
        assertFalse(Tasks.folia());
        // From another thread, global work is handed to the main thread.
        CompletableFuture<Boolean> onMain = new CompletableFuture<>();
        // Called from the test thread rather than the server thread, so the task must be handed
        // over and Bukkit.isPrimaryThread() then reports true.
        Tasks.global(() -> onMain.complete(Bukkit.isPrimaryThread()));
        assertTrue(onMain.get(5, TimeUnit.SECONDS));
        // On the main thread, onGlobal and onEntity run inline.
        List<String> order = new ArrayList<>();
        server.call(() -> {
            Tasks.onGlobal(() -> order.add("global"));
            Tasks.onEntity(server.player("Steve"), () -> order.add("entity"));
            order.add("after");
            return null;
        });
        // "global" and "entity" come before "after", which shows both ran inline.
        assertEquals(List.of("global", "entity", "after"), order);
        // A timer repeats until cancelled; a delayed task waits its ticks (looked at 5 ticks in, on
        // the server's own clock, so a slow test thread cannot miss the moment).
        AtomicInteger runs = new AtomicInteger();
        // A timer with a 1-tick delay and a 1-tick period, started on the server thread.
        Tasks.Handle timer = server.call(() -> Tasks.globalTimer(runs::incrementAndGet, 1, 1));
        AtomicInteger later = new AtomicInteger();
        AtomicInteger laterAtFive = new AtomicInteger(-1);
        // Two delayed tasks: one at 10 ticks, and one at 5 that records the first task's counter,
        // which must still be 0 then.
        server.call(() -> {
            Tasks.globalLater(later::incrementAndGet, 10);
            return Tasks.globalLater(() -> laterAtFive.set(later.get()), 5);
        });
        server.waitTicks(5);
        server.call(() -> { timer.cancel(); return null; });
        int stopped = runs.get();
        server.waitTicks(10);
        // At least 3 runs happen in 5 ticks, and none in the 10 ticks after the cancel.
        assertTrue(stopped >= 3 && runs.get() == stopped, runs + " after " + stopped);
        assertEquals(0, laterAtFive.get());
        // By then the 10-tick task has run exactly once.
        assertEquals(1, later.get());
    }

    @Test
    void getReturnsThePluginWhileEnabled() {
        startLoaded();
        // get() is read on the server thread and must be the very plugin instance the server
        // loaded.
        GokilCrates plugin = server.call(GokilCrates::get);
        assertSame(server.plugin(), plugin);
        assertTrue(plugin.ready());
        assertNotNull(plugin.crates().get("ExampleCrate"));
        // Once the server stops, get() returns null.
        server.stop();
        assertNull(GokilCrates.get());
    }
}
