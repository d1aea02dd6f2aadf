/*
 * Checks when player data is saved and loaded: pending keys handed out on join, edits to offline
 * players, the save at quit, a write that fails during that save, the autosave interval, delivery
 * of running openings at shutdown, and the monthly log files. Each player's data is a yml file
 * under players/ named by the uuid the server gives the name. awaitStored polls that file, since
 * saves run on a separate data queue, and logs joins every file under logs/.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.StandinServer;

/** Join, quit, autosave and shutdown (J23, J26-J29) and the monthly log (J77). */
class DataLifecycleTest extends ServerTest {

    private File playerFile(String name) {
        return data("players/" + StandinServer.uuidOf(name) + ".yml");
    }

    /** The player's stored data once it contains the text, or "" after five seconds. */
    private String awaitStored(String name, String text) throws Exception {
        // Polls 50 times with 100 ms sleeps, about five seconds, and treats a missing file as
        // empty.
        for (int i = 0; i < 50; i++) {
            String stored = playerFile(name).exists() ? Files.readString(playerFile(name).toPath()) : "";
            if (stored.contains(text)) return stored;
            Thread.sleep(100);
        }
        return "";
    }

    @Test
    void pendingPhysicalKeysAreHandedOutOnJoin() {
        start();
        // The give goes to an offline player, so the keys wait and are handed over, with a
        // message, on the next join.
        run("join Steve", "quit Steve", "gokilcrates give physical ExampleCrate 2 Steve", "join Steve");
        await("[Steve] [Crates] You received 2 key(s) for Example Crate while you were away.");
        assertEquals(2, KeyManagerTest.keyItems(run("inv Steve")));
    }

    @Test
    void offlineChangesAreStoredAndApplyOnTheNextJoin() throws Exception {
        start();
        run("join Steve", "quit Steve");
        settle(1);
        // Appends a one-time prize and a purchase to the saved file so that owned reset has
        // something to clear.
        Files.writeString(playerFile("Steve").toPath(), "owned:\n  examplecrate:\n  - crown\n"
                + "purchases:\n  examplecrate:\n    crown: 1\n", StandardOpenOption.APPEND);
        run("gokilcrates give virtual ExampleCrate 5 Steve", "gokilcrates take virtual ExampleCrate 2 Steve",
                "gokilcrates coins give Steve ExampleCrate 7", "gokilcrates coins take Steve ExampleCrate 2",
                "gokilcrates spins set Steve ExampleCrate 4", "gokilcrates owned reset Steve ExampleCrate");
        await("Cleared the one-time prizes and purchases of Steve on Example Crate.");
        String stored = awaitStored("Steve", "spins:");
        // Keys 5 - 2 = 3 and coins 7 - 2 = 5 are written to the offline file, with spins present
        // once the save has run.
        assertTrue(stored.contains("examplecrate: 3") && stored.contains("examplecrate: 5"), stored);
        assertFalse(stored.contains("crown"), stored);
        assertTrue(has(run("gokilcrates coins give Alex ExampleCrate 1"), "No player called Alex has played here."));
        run("join Steve");
        assertTrue(has(run("gokilcrates keys Steve"), "- Example Crate: 3 virtual, 0 physical, 5 Example Coins, 4 spins"));
    }

    @Test
    void quitDeliversTheRunningOpeningAndSavesTheData() throws Exception {
        start();
        run("join Steve op", "gokilcrates give virtual ExampleCrate 2 Steve", "gokilcrates open ExampleCrate Steve");
        // Quitting in the middle of an opening finishes it, giving the coin, and the save records
        // the open and one spin.
        assertTrue(has(run("quit Steve"), "[Steve] [Crates] +1 Example Coin"));
        assertTrue(awaitStored("Steve", "opened:").contains("spins:\n  examplecrate: 1"));
    }

    @Test
    void aChangeMadeDuringTheQuitSaveIsRetriedWhenItsWriteFails() throws Exception {
        start();
        run("join Steve");
        settle(1);
        File file = playerFile("Steve");
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the data queue for up to five seconds so the quit save and the give after it
        // queue up behind this task.
        server.call(() -> GokilCrates.get().data().submit(() -> hold.await(5, TimeUnit.SECONDS)));
        run("quit Steve", "gokilcrates give virtual ExampleCrate 3 Steve");
        // Runs after the quit save: the player file becomes a folder, so the follow-up write fails.
        server.call(() -> GokilCrates.get().data().submit(() -> file.delete() && new File(file, "x").mkdirs()));
        hold.countDown();
        // Three settle rounds give the quit save, the failing write and its retry time to run.
        for (int i = 0; i < 3; i++) settle(1);
        // Removing the folder both restores a writable path and checks that the folder stayed in
        // place while the writes ran.
        assertTrue(new File(file, "x").delete() && file.delete());
        restart();
        run("join Steve");
        // The three keys given after the quit survive the failed write and the restart.
        assertTrue(has(run("gokilcrates keys Steve"), "- Example Crate: 3 virtual"));
    }

    @Test
    void autosaveWritesChangedDataEveryTenSecondsAtMost() throws Exception {
        // One second is below the minimum, so the interval used becomes ten seconds.
        config("storage.autosave-seconds", 1);
        start();
        run("join Steve", "gokilcrates give virtual ExampleCrate 2 Steve", "wait 100");
        // Clamped to ten seconds, so nothing is written after five.
        assertFalse(playerFile("Steve").exists());
        // Two waits of 100 ticks, about ten seconds at 20 ticks per second, pass the clamped
        // interval, and then the file appears.
        run("wait 100");
        assertTrue(awaitStored("Steve", "examplecrate: 2").contains("keys:"));
    }

    @Test
    void shutdownDeliversOpeningsAndSavesEverything() throws Exception {
        start();
        run("join Steve op", "gokilcrates give virtual ExampleCrate 3 Steve", "gokilcrates open ExampleCrate Steve");
        server.stop();
        assertTrue(has(server.log(), "[Steve] [Crates] +1 Example Coin"));
        String stored = Files.readString(playerFile("Steve").toPath());
        // Stopping the server finishes the running opening, shown by the coin message, before the
        // data is saved.
        assertTrue(stored.contains("opened:\n  examplecrate: 1") && stored.contains("keys:\n  examplecrate: "), stored);
    }

    @Test
    void monthlyLogHasGiveTakeCoinsOpenPrizeAndShopLines() throws Exception {
        start();
        run("join Steve op", "gokilcrates give virtual ExampleCrate 3 Steve", "gokilcrates take virtual ExampleCrate 1 Steve",
                "gokilcrates coins give Steve ExampleCrate 30", "gokilcrates massopen ExampleCrate 2 Steve",
                "gokilcrates shop ExampleCrate Steve", "click Steve 10", "click Steve 11");
        server.stop();
        String text = logs();
        for (String entry : new String[]{"] GIVE Steve ExampleCrate x3 virtual by CONSOLE",
                "] TAKE Steve ExampleCrate x1 virtual by CONSOLE", "] COINS give Steve ExampleCrate 30 by CONSOLE",
                "] OPEN Steve ExampleCrate x2 key=virtual", "] PRIZE Steve ExampleCrate ", "] SHOP Steve ExampleCrate key -20"}) {
            assertTrue(text.contains(entry), entry + " missing in\n" + text);
        }
        // settings.log-to-file false writes nothing more.
        config("settings.log-to-file", false);
        start();
        run("join Steve op", "gokilcrates give virtual ExampleCrate 3 Steve");
        server.stop();
        // With file logging off, a new session's give adds nothing, so the joined logs equal the
        // text from before.
        assertEquals(text, logs());
    }

    /** Every monthly log, in name order, so a month that ends during the test loses no line. */
    private String logs() throws Exception {
        String[] names = data("logs").list();
        // Sorting by name keeps the months in order, so the joined text compares the same way
        // every run.
        Arrays.sort(names);
        StringBuilder text = new StringBuilder();
        for (String name : names) text.append(Files.readString(data("logs/" + name).toPath()));
        return text.toString();
    }
}
