/*
 * Drives a running test server through console commands to check crate opening from start to
 * finish. Each test writes crate YAML into the data folder with crate(), sets config values and
 * starts the server. It then issues join, give and open commands through run() and asserts on the
 * returned chat and console lines, inventories and key counts. Open and prize lines are written to
 * the logs asynchronously, so logOnce() polls the log files, while amount() reads inventories on
 * the server thread through server.call(). Config set after start() is always followed by
 * restart(), and the Watcher listener registered on the plugin manager records the open and prize
 * events the plugin fires.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.dralario.crates.api.CrateOpenEvent;
import com.dralario.crates.api.CratePrizeEvent;

import standin.StandinPlayer;

/** The opening flow: checks, keys, roll, milestones, animations, delivery and side effects (jobs J39-J48, J85-J86). */
class OpeningTest extends ServerTest {

    /**
     * Indented YAML for a single prize entry with weight 1, an apple display and one apple item;
     * it is appended right after "prizes:\n", so its two-space indent nests it under that key.
     */
    private static final String APPLE = "  apple: {weight: 1, display: {material: APPLE, name: Apple}, items: {'1': {material: APPLE}}}\n";

    /**
     * Writes the YAML for crate id to crates/<id>.yml in the data folder, overwriting any earlier
     * file; the crates directory is created first so that the first crate of a test does not fail
     * on a missing folder.
     */
    private void crate(String id, String yaml) throws Exception {
        File file = data("crates/" + id + ".yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml);
    }

    /** The monthly logs once they hold the text (written asynchronously). */
    private String logOnce(String text) throws Exception {
        // Polls up to 100 times with a 50 ms sleep between passes, about five seconds in all,
        // rereading and joining every file in logs each time, since the line may appear after the
        // command has already returned.
        for (int i = 0; i < 100; i++) {
            File[] files = data("logs").listFiles();
            StringBuilder log = new StringBuilder();
            // listFiles gives null while the logs folder does not exist yet; that case simply
            // counts as no text found.
            if (files != null) for (File f : files) log.append(Files.readString(f.toPath()));
            if (log.toString().contains(text)) return log.toString();
            Thread.sleep(50);
        }
        // Fails the test when the text never shows up within the polling window.
        throw new AssertionError("no log line with " + text);
    }

    /**
     * Counts matching lines, so a test can prove an event was logged exactly once rather than
     * merely present.
     */
    private static long count(String log, String text) {
        return log.lines().filter(l -> l.contains(text)).count();
    }

    /**
     * Sums stack sizes of one material over the storage contents, where empty slots are null and
     * skipped; it runs inside server.call so the inventory is read on the server thread.
     */
    private int amount(StandinPlayer player, Material type) {
        return server.call(() -> {
            int n = 0;
            for (ItemStack item : player.getInventory().getStorageContents()) {
                if (item != null && item.getType() == type) n += item.getAmount();
            }
            return n;
        });
    }

    @Test
    void instantOpenDeliversRewardsOfEveryKind() throws Exception {
        // A zero cooldown lets Alex's later open run straight after Steve's.
        config("opening.cooldown-ms", 0);
        crate("Gift", """
                display-name: Gift
                animation: {type: INSTANT}
                opening:
                  broadcast: {enabled: true, messages: ['%player% opens %crate%']}
                  commands: ['/gokilcrates spins check %player% %crate%']
                prizes:
                  box:
                    weight: 1
                    display: {material: CHEST, name: Box}
                    items: {'1': {material: APPLE, amount: 2}, '2': {material: GOLD_BLOCK, amount: 64}}
                    commands: ['gokilcrates coins give %player% Gift 7']
                    keys: {Gift: 2}
                    coins: 3
                    messages: ['Got %reward% on spin %spin%']
                    broadcast: true
                    broadcast-messages: ['%player% won %reward%']
                    firework: true
                """);
        start();
        run("join Steve", "join Alex", "gokilcrates give virtual Gift 1 Steve");
        List<String> out = run("gokilcrates open Gift Steve");
        assertTrue(has(out, "[Alex] Steve opens Gift"));
        assertTrue(has(out, "[Steve] Got Box on spin 1"));
        assertTrue(has(out, "[Alex] Steve won Box"));
        // The reward command runs before the reward's own coins are added: 7, then 3 more.
        await("[Console] [Crates] Steve has 1 spins on Gift.");
        await("[Console] [Crates] Steve now has 7 Coins.");
        await("firework detonated");
        List<String> inv = run("inv Steve");
        assertTrue(has(inv, "APPLE x2") && has(inv, "GOLD_BLOCK x64"));
        // Keys: 1 given, 1 spent and 2 from the prize make 2; coins: 7 from the prize command plus
        // the prize's own 3 make 10.
        assertTrue(has(run("gokilcrates keys Steve"), "Gift: 2 virtual, 0 physical, 10 Coins, 1 spins"));
        // Waits for the asynchronous prize line; the open line must then appear exactly once in
        // that same log text.
        String log = logOnce("PRIZE Steve Gift box spin=1");
        assertEquals(1, count(log, "OPEN Steve Gift x1 key=virtual"));

        // Items that do not fit are dropped at the player's feet, with the message.
        run("give Alex stone 2240", "gokilcrates give virtual Gift 1 Alex");
        // entities lists item entities on the ground together with their owner.
        out = run("gokilcrates open Gift Alex", "entities");
        assertTrue(has(out, "[Alex] [Crates] Your inventory is full, some items were dropped at your feet."));
        assertTrue(has(out, "GOLD_BLOCK x64 owner=Alex"));
        assertTrue(has(run("inv Alex"), "APPLE x2"));
    }

    @Test
    void refusedOpensTakeNoKey() throws Exception {
        // A 3000 ms cooldown makes Steve's second Gift open fall inside it.
        config("opening.cooldown-ms", 3000);
        crate("Gift", "display-name: Gift\nanimation: {type: INSTANT}\nprizes:\n" + APPLE);
        crate("Shut", "display-name: Shut\nenabled: false\nprizes:\n" + APPLE);
        crate("ARank", "display-name: ARank\npermission: rank.a\nprizes:\n" + APPLE);
        // The schedule window lies wholly in the past and does not repeat yearly, so the crate
        // counts as ended.
        crate("Ended", "display-name: Ended\nschedule: {enabled: true, start: '2001-01-01 00:00', end: '2002-01-01 00:00',"
                + " repeat-yearly: false}\nprizes:\n" + APPLE);
        // Prize a is hidden from Steve by its blacklist permission test.a, which he is granted,
        // and b has weight 0, so nothing can be rolled for him.
        crate("Empty", "display-name: Empty\nprizes:\n  a: {weight: 1, blacklist-permission: test.a}\n  b: {weight: 0}\n");
        start();
        run("join Steve", "perm Steve test.a true");
        // Each crate gets exactly one virtual key, so the final check can prove that every refusal
        // left it untouched.
        for (String id : List.of("Gift", "Shut", "ARank", "Ended", "Empty")) {
            run("gokilcrates give virtual " + id + " 1 Steve");
        }
        assertTrue(has(run("gokilcrates open Shut Steve"), "[Steve] [Crates] Shut is disabled."));
        // Revoking gokilcrates.open.gift refuses the Gift open; it is granted again so that the
        // later Gift opens pass.
        run("perm Steve gokilcrates.open.gift false");
        assertTrue(has(run("gokilcrates open Gift Steve"), "[Steve] [Crates] You do not have permission to do that."));
        run("perm Steve gokilcrates.open.gift true");
        assertTrue(has(run("gokilcrates open ARank Steve"), "ARank is for ranked players only (rank.a)."));
        assertTrue(has(run("gokilcrates open Ended Steve"), "Ended has ended."));
        assertTrue(has(run("gokilcrates open Empty Steve"), "Empty has no prizes for you."));
        // 2304 stone is 36 full stacks, which leaves no free storage slot, so Alex's open is
        // refused.
        run("join Alex", "gokilcrates give virtual Gift 1 Alex", "give Alex stone 2304");
        assertTrue(has(run("gokilcrates open Gift Alex"), "You need 1 free inventory slot(s) for that."));
        // Inside the cooldown a second open is refused silently.
        run("gokilcrates open Gift Steve", "gokilcrates give virtual Gift 1 Steve", "gokilcrates open Gift Steve");
        // A single apple proves only one of the two opens delivered a prize.
        assertTrue(has(run("inv Steve"), "APPLE x1"));
        List<String> keys = run("gokilcrates keys Steve");
        // Every refused open must have kept its key, and Gift is back at 1 after the refill.
        for (String name : List.of("Gift", "Shut", "ARank", "Ended", "Empty")) {
            assertTrue(has(keys, "- " + name + ": 1 virtual"), name);
        }
        assertTrue(has(run("gokilcrates keys Alex"), "- Gift: 1 virtual"));

        // Putting the world into disabled-worlds only takes effect after the restart.
        config("opening.disabled-worlds", List.of("world"));
        restart();
        run("join Steve");
        assertTrue(has(run("gokilcrates open Gift Steve"), "[Steve] [Crates] Crates can not be opened in this world."));
    }

    @Test
    void noKeyAtABlockKnocksBack() throws Exception {
        crate("Gift", "display-name: Gift\nanimation: {type: INSTANT}\nprizes:\n" + APPLE);
        start();
        // Steve is op so that "gokilcrates set Gift" can bind the chest he is looking at to the
        // crate; he holds no key for it.
        run("join Steve op", "setblock 3 64 0 CHEST", "look Steve 3 64 0", "as Steve gokilcrates set Gift");
        // A left-click without a key yields the missing-key message, a velocity push and a refusal
        // sound.
        List<String> out = run("interact Steve left");
        assertTrue(has(out, "[Steve] [Crates] You need 1 key(s) to open Gift."));
        assertTrue(has(out, "Steve pushed with velocity (-0.80, 0.35, 0.00)"));
        assertTrue(has(run("particles"), "sound entity.villager.no to Steve"));
        // An open by command has no block, so no push.
        assertFalse(has(run("gokilcrates open Gift Steve"), "pushed"));
    }

    @Test
    void massOpenIsClampedAndSummarised() throws Exception {
        // A zero cooldown keeps the repeated massopen commands from being refused.
        config("opening.cooldown-ms", 0);
        crate("Bulk", """
                display-name: Bulk
                animation: {type: WHEEL}
                opening: {mass-open-max: 5, prize-messages: ['single %reward%']}
                milestones: {enabled: true, loop: true, list: {'2': {mode: FORCE, prize: gem, broadcast: false}}}
                prizes:
                  stone: {weight: 1, display: {material: STONE, name: Rock}, items: {'1': {material: STONE}}}
                  gem: {weight: 0, one-time: true, duplicate-coins: 4, display: {material: EMERALD, name: Gem}, items: {'1': {material: EMERALD}}}
                """);
        start();
        run("join Steve", "gokilcrates give virtual Bulk 3 Steve");
        // The 100 requested opens are clamped to mass-open-max 5, and 3 keys are too few even for
        // 5, so the refusal names 5.
        assertTrue(has(run("gokilcrates massopen Bulk 100 Steve"), "You need 5 keys to open Bulk 5 times."));
        // 3 + 17 = 20 keys.
        run("gokilcrates give virtual Bulk 17 Steve");
        // Spins 1 to 5 with the looping milestone every second spin: spins 2 and 4 are forced to
        // the one-time gem, the first new and the second a duplicate paid with 4 coins, while
        // spins 1, 3 and 5 roll stone.
        List<String> out = run("gokilcrates massopen Bulk 100 Steve");
        assertTrue(has(out, "[Steve] [Crates] You opened Bulk 5 times:"));
        assertTrue(has(out, "- 3x Rock"));
        assertTrue(has(out, "- 1x Gem"));
        assertTrue(has(out, "- 1x Gem (duplicate)"));
        assertTrue(has(out, "Duplicates gave you 4 Coins."));
        assertFalse(has(out, "single"), "no personal messages in a mass open");
        assertTrue(has(run("view Steve"), "Steve has no window open"), "no animation");
        // 20 - 5 = 15 keys, 4 coins from the duplicate gem and 5 spins.
        assertTrue(has(run("gokilcrates keys Steve"), "Bulk: 15 virtual, 0 physical, 4 Coins, 5 spins"));
        // Three stones match the three rolled spins.
        assertTrue(has(run("inv Steve"), "STONE x3"));
        // The whole mass open is logged as a single OPEN line carrying its count.
        assertEquals(1, count(logOnce("OPEN Steve Bulk x5"), "OPEN Steve Bulk x5"));

        // With mass open disabled, the command spends only one key, 15 down to 14, instead of
        // five.
        config("opening.mass-open.enabled", false);
        restart();
        run("join Steve", "gokilcrates massopen Bulk 5 Steve");
        assertTrue(has(run("gokilcrates keys Steve"), "Bulk: 14 virtual"));
    }

    @Test
    void keysFollowThePriority() throws Exception {
        config("opening.cooldown-ms", 0);
        crate("Both", "display-name: Both\nanimation: {type: INSTANT}\nprizes:\n" + APPLE);
        start();
        run("join Steve", "gokilcrates give physical Both 2 Steve", "gokilcrates give virtual Both 2 Steve");
        // Under the default priority a single open spends a physical key, leaving one
        // TRIPWIRE_HOOK key item in the inventory.
        run("gokilcrates open Both Steve");
        assertTrue(has(run("inv Steve"), "TRIPWIRE_HOOK x1"));
        // One physical key is too few for two openings, so the virtual keys pay.
        run("gokilcrates massopen Both 2 Steve");
        assertTrue(has(run("gokilcrates keys Steve"), "Both: 0 virtual, 1 physical"));
        // Both opens are logged: the mass open as x2 paid with virtual keys, the earlier single
        // open as x1 paid with a physical key.
        String log = logOnce("OPEN Steve Both x2 key=virtual");
        assertEquals(1, count(log, "OPEN Steve Both x1 key=physical"));

        // With VIRTUAL priority, Alex's single open spends the virtual key and the physical one
        // stays.
        config("keys.priority", "VIRTUAL");
        restart();
        run("join Alex", "gokilcrates give physical Both 1 Alex", "gokilcrates give virtual Both 1 Alex");
        run("gokilcrates open Both Alex");
        assertTrue(has(run("gokilcrates keys Alex"), "Both: 0 virtual, 1 physical"));
    }

    @Test
    void rollCountsSpinsAndSkipsPrizesWhoseBlacklistPermissionIsHeld() throws Exception {
        // Apple outweighs dirt 1000 to 1, but Steve holds test.apple, its blacklist permission, so
        // only dirt can be rolled.
        crate("Pick", "display-name: Pick\nanimation: {type: INSTANT}\nprizes:\n"
                + "  apple: {weight: 1000, blacklist-permission: test.apple, display: {material: APPLE, name: Apple}}\n"
                + "  dirt: {weight: 1, display: {material: DIRT, name: Dirt}}\n");
        start();
        run("join Steve", "perm Steve test.apple true", "gokilcrates give virtual Pick 6 Steve");
        assertTrue(has(run("gokilcrates massopen Pick 5 Steve"), "- 5x Dirt"));
        // 6 keys minus 5 opens leaves 1, and each of the 5 rolls counts a spin.
        assertTrue(has(run("gokilcrates keys Steve"), "Pick: 1 virtual, 0 physical, 0 Coins, 5 spins"));
    }

    @Test
    void milestonesForceReplaceAndBonusAddAndLoop() throws Exception {
        config("opening.cooldown-ms", 0);
        crate("Mile", """
                display-name: Mile
                animation: {type: INSTANT}
                opening: {prize-messages: ['You won %reward%']}
                milestones:
                  enabled: true
                  loop: true
                  list:
                    '1': {mode: BONUS, prize: gem, broadcast: false}
                    '2': {mode: FORCE, reward: {display: {material: GOLD_INGOT, name: Gold}, items: {'1': {material: GOLD_INGOT}}}}
                prizes:
                  apple: {weight: 1, display: {material: APPLE, name: Apple}, items: {'1': {material: APPLE}}}
                  gem: {weight: 0, one-time: true, duplicate-coins: 4, display: {material: EMERALD, name: Gem}, items: {'1': {material: EMERALD}}}
                """);
        start();
        run("join Steve", "join Alex", "gokilcrates give virtual Mile 4 Steve");
        // Spin 1 reaches milestone 1 in BONUS mode, so the normal roll (apple) is delivered and
        // the gem is given on top of it.
        List<String> out = run("gokilcrates open Mile Steve");
        assertTrue(has(out, "[Steve] You won Apple") && has(out, "[Steve] You won Gem"));
        assertTrue(has(out, "[Steve] [Crates] Milestone 1 on Mile: Gem"));
        // Milestone 1 sets broadcast false, so Alex sees nothing.
        assertFalse(has(out, "[Alex]"), "broadcast: false");
        // Spin 2 reaches the FORCE milestone, whose inline Gold reward replaces the roll; with no
        // broadcast flag set it is announced to Alex.
        out = run("gokilcrates open Mile Steve");
        assertTrue(has(out, "[Steve] You won Gold"));
        assertFalse(has(out, "You won Apple"), "FORCE replaces the roll");
        assertTrue(has(out, "[Alex] [Crates] Steve reached milestone 2 on Mile and won Gold!"));
        // The loop starts over: spin 3 is milestone 1 again, its one-time prize now a duplicate.
        out = run("gokilcrates open Mile Steve", "gokilcrates open Mile Steve");
        assertTrue(has(out, "You already own Gem, you get 4 Coins instead."));
        assertTrue(has(out, "Milestone 2 on Mile: Gold"));
        List<String> inv = run("inv Steve");
        // Over four spins: apples from spins 1 and 3, a single emerald because the second gem was
        // a duplicate, and gold from spins 2 and 4.
        assertTrue(has(inv, "APPLE x2") && has(inv, "EMERALD x1") && has(inv, "GOLD_INGOT x2"));
        // The 4 coins all come from the duplicate gem.
        assertTrue(has(run("gokilcrates coins check Steve Mile"), "Steve has 4 Coins."));
        // Both forced milestone prizes are logged as milestone-2, at spins 2 and 4.
        assertEquals(2, count(logOnce("PRIZE Steve Mile milestone-2 spin=4"), "milestone-2"));
    }

    @Test
    void animationsLandAndDeliverOnce() throws Exception {
        // Each row holds the animation type (also used as the crate id), the player who opens it
        // and the expected menu size in slots.
        String[][] styles = {{"CSGO", "Steve", "27"}, {"ROULETTE", "Alex", "27"}, {"WHEEL", "Bob", "54"}};
        for (String[] s : styles) {
            // Six steps with a 1-tick maximum delay keep the spin short; end-delay-ticks 40 holds
            // the landed menu open before it closes.
            crate(s[0], "display-name: " + s[0] + "\nanimation: {type: " + s[0] + ", steps: 6, end-delay-ticks: 40, "
                    + "max-delay-ticks: 1}\nopening: {prize-messages: ['You won %reward%']}\nprizes:\n" + APPLE);
        }
        start();
        // Each player opens their own crate, so the three animations run side by side.
        for (String[] s : styles) run("join " + s[1], "gokilcrates open " + s[0] + " " + s[1] + " -f");
        for (String[] s : styles) {
            List<String> view = run("view " + s[1]);
            assertTrue(has(view, "window \"" + s[0] + "\" (CHEST, " + s[2] + " slots)"), s[0]);
            // A second open while an animation menu is up is refused.
            assertTrue(has(run("gokilcrates open " + s[0] + " " + s[1] + " -f"), "You are already opening a crate."));
        }
        for (String[] s : styles) {
            // awaitLine searches from the start of the server log and waits up to 5 seconds for
            // each player's prize message.
            assertTrue(server.awaitLine(0, l -> l.equals("[" + s[1] + "] You won Apple"), 5000) != null, s[0]);
        }
        // Landed: the prize is shown glowing until the end delay closes the menu.
        assertTrue(has(run("view Steve"), "+ glint"));
        // 50 ticks is past the 40-tick end delay, so every menu should have closed by now.
        server.waitTicks(50);
        for (String[] s : styles) {
            assertTrue(has(run("view " + s[1]), "has no window open"), s[0]);
            // Exactly one apple and one message per player: landing and closing must not deliver
            // twice.
            assertEquals(1, amount(server.player(s[1]), Material.APPLE), s[0]);
            assertEquals(1, server.log().stream().filter(l -> l.equals("[" + s[1] + "] You won Apple")).count());
        }
    }

    @Test
    void closingMidSpinSkipsOrReopens() throws Exception {
        config("opening.cooldown-ms", 0);
        // 30 steps keep the roulette spinning long enough to close it mid-spin.
        crate("Spin", "display-name: Spin\nanimation: {type: ROULETTE, steps: 30, end-delay-ticks: 5, max-delay-ticks: 1}\n"
                + "opening: {prize-messages: ['You won %reward%']}\nprizes:\n" + APPLE);
        start();
        // SKIP (default): closing gives the prize at once.
        run("join Steve", "gokilcrates open Spin Steve -f");
        // The default on-close SKIP delivers the prize at once when the menu is closed.
        assertTrue(has(run("close Steve"), "[Steve] You won Apple"));
        assertEquals(1, amount(server.player("Steve"), Material.APPLE));

        // REOPEN only applies after the restart; from marks where this phase's log lines begin, so
        // Steve's earlier message is not counted.
        config("opening.on-close", "REOPEN");
        restart();
        int from = server.logSize();
        run("join Alex", "gokilcrates open Spin Alex -f");
        // After the close and a 2-tick wait, no prize has arrived and the Spin window is open
        // again.
        List<String> out = run("close Alex", "wait 2", "view Alex");
        assertFalse(has(out, "You won"));
        assertTrue(has(out, "window \"Spin\""), "reopened");
        await("[Alex] You won Apple");
        // The extra ticks give any second delivery time to appear before counting.
        server.waitTicks(10);
        List<String> log = server.log();
        assertEquals(1, log.subList(from, log.size()).stream().filter(l -> l.equals("[Alex] You won Apple")).count());
        assertEquals(1, amount(server.player("Alex"), Material.APPLE));
    }

    /** Another plug-in's listener. */
    public static final class Watcher implements Listener {
        /**
         * Event lines in the order they arrive, read by the test once its commands have finished.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * While true, every open event is cancelled; it starts true so that the first open is
         * blocked.
         */
        boolean cancel = true;

        @EventHandler
        public void onOpen(CrateOpenEvent event) {
            seen.add("open " + event.getPlayer().getName() + " " + event.getCrate() + " x" + event.getAmount()
                    + " virtual=" + event.isVirtualKey());
            event.setCancelled(cancel);
        }

        @EventHandler
        public void onPrize(CratePrizeEvent event) {
            seen.add("prize " + event.getCrate() + " " + event.getPrize() + " milestone=" + event.isMilestone()
                    + " duplicate=" + event.isDuplicate() + " coins=" + event.getCoins());
        }
    }

    @Test
    void eventsReachOtherPluginsAndACancelledOpenTakesNoKey() throws Exception {
        config("opening.cooldown-ms", 0);
        crate("Gift", "display-name: Gift\nanimation: {type: INSTANT}\nshop: {enabled: true, coins-per-open: 2}\n"
                + "milestones: {enabled: true, list: {'2': {mode: FORCE, prize: gem}}}\nprizes:\n" + APPLE
                + "  gem: {weight: 0, one-time: true, duplicate-coins: 5}\n");
        start();
        Watcher watcher = new Watcher();
        // Registration goes through server.call so it happens on the server thread.
        server.call(() -> {
            Bukkit.getPluginManager().registerEvents(watcher, server.plugin());
            return null;
        });
        // The watcher cancels this open, so all 3 keys remain and no spin or coins are counted.
        run("join Steve", "gokilcrates give virtual Gift 3 Steve", "gokilcrates open Gift Steve");
        assertTrue(has(run("gokilcrates keys Steve"), "Gift: 3 virtual, 0 physical, 0 Coins, 0 spins"));
        watcher.cancel = false;
        // Two allowed opens: spin 1 rolls the apple and spin 2 hits the FORCE milestone gem; the
        // cancelled first open produced an open line but no prize, and coins=2 on each prize
        // matches the shop's coins-per-open.
        run("gokilcrates open Gift Steve", "gokilcrates open Gift Steve");
        assertEquals(List.of("open Steve Gift x1 virtual=true", "open Steve Gift x1 virtual=true",
                "prize Gift apple milestone=false duplicate=false coins=2", "open Steve Gift x1 virtual=true",
                "prize Gift gem milestone=true duplicate=false coins=2"), watcher.seen);
        // 3 - 2 = 1 key left, since the cancelled open took none.
        assertTrue(has(run("gokilcrates keys Steve"), "Gift: 1 virtual"));
    }
}
