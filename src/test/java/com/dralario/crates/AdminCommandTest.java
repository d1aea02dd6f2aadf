/*
 * Drives the gokilcrates command and its gcrates alias through console lines sent to a test
 * server, and checks the text each command prints. Most tests call players() first, so Steve (an
 * op) and Alex (no extra permissions) are online. Commands go through run, or through gc, which
 * adds the command name. Tests assert on the lines returned at once, on lines awaited later, on
 * the window a player has open, or on data files read after server.stop(). Settings are written
 * with config either before start or between stop and the next start.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandinServer;

/** /gokilcrates (jobs J1-J19), run through the stand-in server's console. */
class AdminCommandTest extends ServerTest {

    /**
     * Starts the server and joins Steve as an op and Alex as a plain player, so most tests can
     * rely on those two names being online with those rights.
     */
    private void players() {
        start();
        run("join Steve op", "join Alex");
    }

    /**
     * Puts "gokilcrates " in front of each line and sends them all in one run call, so the output
     * of several commands comes back in one list; gc("keys Alex") runs "gokilcrates keys Alex".
     */
    private List<String> gc(String... lines) {
        String[] full = new String[lines.length];
        for (int i = 0; i < lines.length; i++) full[i] = "gokilcrates " + lines[i];
        return run(full);
    }

    @Test
    void helpForConsoleAndAdminsAndListMenuForPlayers() {
        players();
        // With no subcommand, the console gets the help text, and the give line shows both key
        // types.
        List<String> out = run("gokilcrates");
        assertTrue(has(out, "[Console] /gokilcrates give <physical|virtual>"));
        // An unknown subcommand from an op prints the help with the label that was typed, here
        // /gcrates, not /gokilcrates.
        out = run("as Steve gcrates nonsense");
        assertTrue(has(out, "[Steve] /gcrates reload"));
        // A player without admin rights gets the "Crates" list window instead of the help text.
        out = run("as Alex gokilcrates help", "view Alex");
        assertFalse(has(out, "commands:"));
        assertTrue(has(out, "window \"Crates\""));
    }

    @Test
    void giveVirtualPhysicalOfflineAndAll() {
        players();
        // Bob joins and quits so he is a known player who is offline, which the offline give below
        // needs.
        run("join Bob", "quit Bob");
        List<String> out = gc("give virtual ExampleCrate 3 Alex");
        assertTrue(has(out, "[Alex] [Crates] You received 3 virtual key(s) for Example Crate."));
        assertTrue(has(out, "[Console] [Crates] Gave 3 virtual key(s) for Example Crate to Alex."));
        // "p" is taken as physical and -s gives without a message to the player; the 2 physical
        // keys show up in the keys check at the end.
        gc("give p ExampleCrate 2 Alex -s");
        out = gc("give physical ExampleCrate 4 Bob");
        assertTrue(has(out, "Bob is offline: 4 physical key(s) for Example Crate wait for their next join."));
        // VIPCrate takes virtual keys only, so a physical give is credited virtually.
        out = gc("give physical VIPCrate 1 Alex");
        assertTrue(has(out, "[Alex] [Crates] You received 1 virtual key(s) for VIP Crate."));
        // The all target gives to each online player and prints one console line per player plus a
        // summary, and no line in this output is addressed to Alex.
        out = gc("give virtual ExampleCrate 5 all");
        assertTrue(has(out, "to Steve.") && has(out, "to Alex.") && has(out, "to everyone online."));
        assertFalse(has(out, "[Alex]"));
        // Alex's virtual total is 3 from the first give plus 5 from the all give, so 8; physical
        // is the 2 from the silent give.
        out = gc("keys Alex");
        assertTrue(has(out, "- Example Crate: 8 virtual, 2 physical"));
        assertTrue(has(out, "- VIP Crate: 1 virtual"));
    }

    @Test
    void giveAndTakeRejectBadInput() {
        players();
        // An unknown key type such as "x" is rejected with the usage line, as is a take that has
        // no player.
        assertTrue(has(gc("give x ExampleCrate 1 Alex"), "Usage: /gcrates give"));
        assertTrue(has(gc("take virtual ExampleCrate 1"), "Usage: /gcrates take"));
        assertTrue(has(gc("give virtual Nope 1 Alex"), "There is no crate called Nope."));
        assertTrue(has(gc("give virtual ExampleCrate abc Alex"), "abc is not a valid amount."));
        assertTrue(has(gc("give virtual ExampleCrate 1 Nobody"), "No player called Nobody has played here."));
        // Take does not accept all as a target, so "all" is looked up as a player name and fails.
        assertTrue(has(gc("take virtual ExampleCrate 1 all"), "No player called all has played here."));
        assertTrue(has(run("as Alex gokilcrates give virtual ExampleCrate 1 Alex"), "[Alex] [Crates] You do not have permission"));
        // The single give node is enough for a non-op to give keys.
        run("perm Alex gokilcrates.command.give true");
        assertTrue(has(run("as Alex gokilcrates give virtual ExampleCrate 1 Alex"), "[Alex] [Crates] Gave 1 virtual"));
    }

    @Test
    void takeVirtualAndPhysicalKeys() {
        players();
        run("join Bob", "quit Bob");
        // Alex starts with 5 virtual and 2 physical keys; taking 2 virtual leaves 3.
        gc("give virtual ExampleCrate 5 Alex", "give physical ExampleCrate 2 Alex");
        List<String> out = gc("take virtual ExampleCrate 2 Alex");
        assertTrue(has(out, "[Console] [Crates] Took 2 virtual key(s) for Example Crate from Alex."));
        assertTrue(has(out, "[Alex] [Crates] You lost 2 virtual key(s) for Example Crate."));
        // Two ticks pass before the physical take, and its message is awaited rather than read
        // from the immediate output.
        server.waitTicks(2);
        gc("take physical ExampleCrate 2 Alex");
        await("[Alex] [Crates] You lost 2 physical key(s)");
        // A physical take needs the player online, whereas the virtual give and take above also
        // work on known offline players.
        assertTrue(has(gc("take physical ExampleCrate 1 Bob"), "Bob is not online."));
        // Virtual balances stop at 0, and -s keeps the player's message back.
        out = gc("take virtual ExampleCrate 99 Alex -s");
        assertTrue(has(out, "[Console] [Crates] Took 99 virtual key(s)"));
        assertFalse(has(out, "[Alex]"));
        out = gc("keys Alex");
        assertTrue(has(out, "Keys of Alex:"));
        // With 0 virtual and 0 physical keys the Example Crate row is left out, because empty
        // crates are hidden by default.
        assertFalse(has(out, "Example Crate:"));
    }

    @Test
    void keysListsBalancesOfSelfAndOthers() throws Exception {
        players();
        run("join Bob", "quit Bob");
        // Bob gets 2 VIP keys while offline, and Alex gets 4 coins and 3 spins on Example Crate
        // before his single virtual key.
        gc("give virtual VIPCrate 2 Bob", "coins give Alex ExampleCrate 4", "spins set Alex ExampleCrate 3");
        gc("give virtual ExampleCrate 1 Alex");
        List<String> out = run("as Alex gokilcrates keys");
        assertTrue(has(out, "[Alex] - Example Crate: 1 virtual, 0 physical, 4 Example Coins, 3 spins"));
        assertTrue(has(run("as Alex gokilcrates keys Steve"), "You do not have permission"));
        // The console must name a player, since it has no balance of its own.
        assertTrue(has(gc("keys"), "Only players can do that."));
        assertTrue(has(gc("keys Nobody"), "No player called Nobody has played here."));
        gc("keys Bob");
        // Bob's row is awaited, and it shows the VIP crate's own coin name, plain "Coins", not
        // Example Coins.
        await("[Console] - VIP Crate: 2 virtual, 0 physical, 0 Coins, 0 spins");
        // keys-list-show-empty is changed while the server is stopped and read at the next start;
        // Steve then sees both crates at 0 even though he has no keys.
        server.stop();
        config("settings.keys-list-show-empty", true);
        start();
        out = run("join Steve op", "as Steve gokilcrates keys Steve");
        assertTrue(has(out, "[Steve] - Example Crate: 0 virtual") && has(out, "[Steve] - VIP Crate: 0 virtual"));
    }

    @Test
    void openForAPlayerWithKeyOrForce() throws Exception {
        // With no opening cooldown, the two openings of this test one after the other are not
        // refused.
        config("opening.cooldown-ms", 0);
        players();
        // Without a key, and -f needs gokilcrates.admin itself.
        run("perm Alex gokilcrates.command.open true", "as Alex gokilcrates open ExampleCrate -f");
        await("[Alex] [Crates] You need 1 key(s) to open Example Crate.");
        // The console's -f opens without a key; the animation window ("Rolling...") stays open
        // until it is closed, and closing it grants the prize message awaited below.
        gc("open ExampleCrate Alex -f");
        server.waitTicks(2);
        assertTrue(has(run("view Alex"), "Rolling..."));
        run("close Alex");
        await("[Alex] [Crates] +1 Example Coin");
        // Without -f, the key just given is used and the prize is granted the same way.
        gc("give virtual ExampleCrate 1 Alex", "open ExampleCrate Alex");
        server.waitTicks(2);
        run("close Alex");
        await("[Alex] [Crates] +1 Example Coin");
        assertTrue(has(gc("open"), "Usage: /gcrates open"));
        assertTrue(has(gc("open Nope Alex"), "There is no crate called Nope."));
        assertTrue(has(gc("open ExampleCrate Nobody"), "Nobody is not online."));
        // When the console gives no player, the not-online message shows "?" as the name.
        assertTrue(has(gc("open ExampleCrate"), "? is not online."));
    }

    @Test
    void massOpenUsesTheAmountOrOne() {
        players();
        // A non-numeric amount is one opening.
        gc("massopen ExampleCrate many Alex");
        await("[Alex] [Crates] You need 1 key(s) to open Example Crate.");
        // With 3 keys and an amount of 3, all three openings happen in one batch and the summary
        // reports 3 times.
        gc("give virtual ExampleCrate 3 Alex", "massopen ExampleCrate 3 Alex");
        await("[Alex] [Crates] You opened Example Crate 3 times:");
        assertTrue(has(gc("massopen ExampleCrate"), "Usage: /gcrates massopen"));
        assertTrue(has(gc("massopen Nope 2 Alex"), "There is no crate called Nope."));
        assertTrue(has(gc("massopen ExampleCrate 2 Nobody"), "Nobody is not online."));
    }

    @Test
    void previewMilestonesShopAndMenuForPlayers() {
        players();
        gc("preview ExampleCrate Alex");
        // Menus are checked after "wait 1", so each window is looked at a tick after the command
        // that opens it.
        assertTrue(has(run("wait 1", "view Alex"), "window \"Example Crate » Rewards\""));
        gc("milestones ExampleCrate Alex");
        assertTrue(has(run("wait 1", "view Alex"), "window \"Example Crate Milestones\""));
        gc("shop ExampleCrate Alex");
        assertTrue(has(run("wait 1", "view Alex"), "window \"Example Crate » Shop\""));
        gc("menu Alex");
        assertTrue(has(run("wait 1", "view Alex"), "window \"Crates\""));
        // A player may open his own preview without the .others node.
        run("close Alex", "as Alex gokilcrates preview ExampleCrate", "wait 1");
        assertTrue(has(run("view Alex"), "Rewards"));
        // Another or an offline player needs the .others node, checked before the online check.
        assertTrue(has(run("as Alex gokilcrates shop ExampleCrate Nobody"), "You do not have permission"));
        assertTrue(has(run("as Alex gokilcrates menu Steve"), "You do not have permission"));
        assertTrue(has(gc("preview"), "Usage: /gcrates preview"));
        assertTrue(has(gc("shop Nope Alex"), "There is no crate called Nope."));
        assertTrue(has(gc("milestones ExampleCrate Nobody"), "Nobody is not online."));
        // From the console with no player, the menu target is shown as "?".
        assertTrue(has(gc("menu"), "? is not online."));
    }

    @Test
    void setAndRemoveCrateBlocks() throws Exception {
        players();
        // A chest is placed at 2 64 2 and Steve looks at it, so set binds the block he is looking
        // at.
        List<String> out = run("setblock 2 64 2 CHEST", "look Steve 2 64 2", "as Steve gokilcrates set ExampleCrate");
        assertTrue(has(out, "[Steve] [Crates] The block at 2 64 2 is now the crate Example Crate."));
        assertTrue(has(gc("list"), "block of ExampleCrate at world 2 64 2"));
        out = run("as Steve gokilcrates remove");
        assertTrue(has(out, "[Steve] [Crates] Crate block of ExampleCrate removed."));
        // Removing again fails because the binding is already gone.
        assertTrue(has(run("as Steve gokilcrates remove"), "That block is not a crate."));
        assertTrue(has(run("as Steve gokilcrates set Nope"), "There is no crate called Nope."));
        assertTrue(has(run("as Steve gokilcrates set"), "Usage: /gcrates set"));
        // Steve now looks at 2 80 2, where no block was placed, so set asks him to look at a
        // block.
        assertTrue(has(run("look Steve 2 80 2", "as Steve gokilcrates set VIPCrate"), "Look at a block to do that."));
        assertTrue(has(gc("set ExampleCrate"), "Only players can do that."));
        assertTrue(has(run("look Alex 2 64 2", "as Alex gokilcrates remove"), "You do not have permission"));
        // The same block is bound again, now to VIPCrate; after stop, locations.yml holds one
        // entry in the form crate;world;x;y;z, so rebinding replaces the old entry rather than
        // adding a second one.
        run("look Steve 2 64 2", "as Steve gokilcrates set VIPCrate");
        server.stop();
        YamlConfiguration locations = YamlConfiguration.loadConfiguration(data("locations.yml"));
        assertEquals(List.of("VIPCrate;world;2;64;2"), locations.getStringList("blocks"));
    }

    @Test
    void coinsGiveTakeSetCheck() {
        players();
        // Coins change step by step: 50, minus 20 gives 30, check reads 30, and set makes it 7.
        assertTrue(has(gc("coins give Alex ExampleCrate 50"), "Alex now has 50 Example Coins."));
        assertTrue(has(gc("coins take Alex ExampleCrate 20"), "Alex now has 30 Example Coins."));
        assertTrue(has(gc("coins check Alex ExampleCrate"), "Alex has 30 Example Coins."));
        assertTrue(has(gc("coins set Alex ExampleCrate 7"), "Alex now has 7 Example Coins."));
        // An unknown action changes nothing; taking more than there is stops at 0.
        assertTrue(has(gc("coins add Alex ExampleCrate 9"), "Usage: /gcrates coins"));
        // 7 minus 100 stops at 0 instead of going negative.
        assertTrue(has(gc("coins take Alex ExampleCrate 100"), "Alex now has 0 Example Coins."));
        assertTrue(has(gc("coins give Alex ExampleCrate abc"), "Usage: /gcrates coins"));
        assertTrue(has(gc("coins give Alex"), "Usage: /gcrates coins"));
        // The crate is checked before the player, so an unknown crate with an unknown player
        // reports the crate.
        assertTrue(has(gc("coins give Nobody Nope 1"), "There is no crate called Nope."));
        assertTrue(has(gc("coins give Nobody ExampleCrate 1"), "No player called Nobody has played here."));
        assertTrue(has(run("as Alex gokilcrates coins check Alex ExampleCrate"), "You do not have permission"));
    }

    @Test
    void spinsSetResetCheck() {
        players();
        // Spins go from set 5 to check 5 to reset 0.
        assertTrue(has(gc("spins set Alex ExampleCrate 5"), "Alex now has 5 spins on Example Crate."));
        assertTrue(has(gc("spins check Alex ExampleCrate"), "Alex has 5 spins on Example Crate."));
        assertTrue(has(gc("spins reset Alex ExampleCrate"), "Alex now has 0 spins on Example Crate."));
        // A missing amount is reported only once the player is known.
        assertTrue(has(gc("spins set Alex ExampleCrate"), "Usage: /gcrates spins"));
        assertTrue(has(gc("spins set Nobody ExampleCrate"), "No player called Nobody has played here."));
        assertTrue(has(gc("spins set Alex Nope 3"), "There is no crate called Nope."));
        assertTrue(has(gc("spins check"), "Usage: /gcrates spins"));
    }

    @Test
    void ownedResetClearsOneCrateOnly() throws Exception {
        start();
        // Bob joins once so his player file exists, and the server is stopped before the file is
        // edited by hand.
        run("join Bob", "quit Bob");
        server.stop();
        // Each player's data is a YAML file named by their UUID under players/.
        File file = data("players/" + StandinServer.uuidOf("Bob") + ".yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        // Both crates get an owned list and Example Crate a purchase count, all under lower-case
        // crate keys, so the reset can be shown to touch only one crate.
        y.set("owned.examplecrate", List.of("crown"));
        y.set("owned.vipcrate", List.of("gems"));
        y.set("purchases.examplecrate.crown", 1);
        y.save(file);
        start();
        run("join Bob");
        gc("owned reset Bob ExampleCrate");
        await("Cleared the one-time prizes and purchases of Bob on Example Crate.");
        // After stop, the Example Crate owned and purchases entries are gone while VIP Crate's
        // "gems" is kept.
        server.stop();
        y = YamlConfiguration.loadConfiguration(file);
        assertFalse(y.contains("owned.examplecrate") || y.contains("purchases.examplecrate"));
        assertEquals(List.of("gems"), y.getStringList("owned.vipcrate"));
        start();
        // Only the reset action is accepted, and it needs both a player and a crate.
        assertTrue(has(gc("owned clear Bob ExampleCrate"), "Usage: /gcrates owned"));
        assertTrue(has(gc("owned reset Bob"), "Usage: /gcrates owned"));
        assertTrue(has(gc("owned reset Bob Nope"), "There is no crate called Nope."));
        assertTrue(has(gc("owned reset Nobody ExampleCrate"), "No player called Nobody has played here."));
    }

    @Test
    void editorOpensHomeOrCrate() {
        players();
        // Without a crate the editor opens its home window; with a crate it opens that crate's
        // window.
        assertTrue(has(run("as Steve gokilcrates editor", "view Steve"), "window \"GokilCrates Editor\""));
        assertTrue(has(run("as Steve gokilcrates editor VIPCrate", "view Steve"), "window \"Editing VIPCrate\""));
        assertTrue(has(run("as Steve gokilcrates editor Nope"), "There is no crate called Nope."));
        assertTrue(has(gc("editor"), "Only players can do that."));
        assertTrue(has(run("as Alex gokilcrates editor"), "You do not have permission"));
    }

    @Test
    void listAndReloadPickUpEditedCrates() throws Exception {
        players();
        List<String> out = gc("list");
        // The list line gives prize, milestone and shop counts plus the animation type of each
        // crate.
        assertTrue(has(out, "[Crates] 2 crate(s):"));
        assertTrue(has(out, "- ExampleCrate (Example Crate): 5 prizes, CSGO, 2 milestones, 3 shop items"));
        // VIPCrate's display name is changed on disk while the server runs; only a reload makes
        // the list show it.
        File file = data("crates/VIPCrate.yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        y.set("display-name", "Gold Crate");
        y.save(file);
        assertTrue(has(run("as Alex gokilcrates reload"), "You do not have permission"));
        // Alex gets the reload and list nodes one by one; after the reload, the alias list shows
        // "Gold Crate".
        run("perm Alex gokilcrates.command.reload true", "perm Alex gokilcrates.command.list true");
        assertTrue(has(run("as Alex gokilcrates reload"), "[Alex] [Crates] GokilCrates reloaded."));
        assertTrue(has(run("as Alex gcrates list"), "- VIPCrate (Gold Crate): 3 prizes, WHEEL"));
    }

    @Test
    void scheduleIsWrittenAndShown() {
        players();
        // A crate that was never scheduled reports itself disabled and always open.
        List<String> out = gc("schedule ExampleCrate");
        assertTrue(has(out, "[Console] [Crates] Schedule of Example Crate:"));
        assertTrue(has(out, "[Console] Enabled: false Status: Always open"));
        // Day names are matched in any case and in full or short form, and they are printed back
        // short, as "Mon, Tue".
        gc("schedule VIPCrate on", "schedule VIPCrate start 2026-12-01 12:00", "schedule VIPCrate end 2027-01-01",
                "schedule VIPCrate days MONDAY, tue", "schedule VIPCrate yearly on");
        // Several hour ranges are given with commas and printed back joined by ", ".
        out = gc("schedule VIPCrate hours 12:00-14:00,19:00-23:00");
        assertTrue(has(out, "Schedule of VIP Crate saved."));
        assertTrue(has(out, "Hours: 12:00-14:00, 19:00-23:00 Days: Mon, Tue"));
        out = gc("schedule VIPCrate timezone Europe/Berlin");
        assertTrue(has(out, "Timezone: Europe/Berlin"));
        // The restart shows that the schedule was saved and is read back, not kept only in memory.
        restart();
        out = gc("schedule VIPCrate");
        assertTrue(has(out, "Enabled: true"));
        // A start given with a time keeps it, while an end given as a date alone is shown without
        // one.
        assertTrue(has(out, "Start: 2026-12-01 12:00 End: 2027-01-01 Yearly: true"));
        // clear switches both enabled and yearly back to false.
        out = gc("schedule VIPCrate clear");
        assertTrue(has(out, "Enabled: false") && has(out, "Yearly: false"));
        assertTrue(has(gc("schedule VIPCrate sometimes"), "Usage: /gcrates schedule"));
        assertTrue(has(gc("schedule Nope on"), "There is no crate called Nope."));
        assertTrue(has(gc("schedule"), "Usage: /gcrates schedule"));
    }

    @Test
    void particlesListInfoAndEdits() {
        players();
        List<String> out = gc("particles list");
        // The list output has sections for ambient effects and for opening bursts.
        assertTrue(has(out, "Ambient effects:") && has(out, "- HALO: ") && has(out, "Opening bursts:") && has(out, "- TOTEM: "));
        gc("particles VIPCrate off");
        // A when-closed effect that is not set is shown as "-".
        assertTrue(has(gc("particles VIPCrate"), "Particles of VIP Crate: enabled false, effect CRYSTAL, burst FIREWORK, when closed -"));
        // Setting an effect switches the particles on; names are matched in any case.
        assertTrue(has(gc("particles VIPCrate effect spiral"), "Particles of VIP Crate saved."));
        // The colour is given in mixed-case hex and accepted, and burst and closed names are
        // matched in any case like the effect.
        gc("particles VIPCrate burst heart", "particles VIPCrate closed sleep", "particles VIPCrate color #FF00aa");
        assertTrue(has(gc("particles VIPCrate"), "enabled true, effect SPIRAL, burst HEART, when closed SLEEP"));
        // Unknown names are shown in upper case in the error.
        assertTrue(has(gc("particles VIPCrate effect helix"), "There is no particle effect called HELIX."));
        // HALO is an effect name, not a burst name, so bursts and effects are checked against
        // separate sets.
        assertTrue(has(gc("particles VIPCrate burst HALO"), "There is no particle effect called HALO."));
        assertTrue(has(gc("particles VIPCrate spin"), "Usage: /gcrates particles"));
        assertTrue(has(gc("particles Nope"), "There is no crate called Nope."));
        assertTrue(has(gc("particles"), "Usage: /gcrates particles"));
    }

    @Test
    void tabCompletionFollowsPermissionsAndArguments() {
        players();
        assertTrue(has(run("tab console gokilcrates g"), "* tab: give"));
        // Crate names are completed from a lower-case prefix, so "ex" gives ExampleCrate.
        assertTrue(has(run("tab Steve gcrates give v ex"), "* tab: ExampleCrate"));
        // Give offers all as a target but take does not, just as take refuses all when run.
        assertTrue(has(run("tab Steve gcrates give v ExampleCrate 1 "), "* tab: Steve, Alex, all"));
        assertTrue(has(run("tab Steve gcrates take v ExampleCrate 1 "), "* tab: Steve, Alex"));
        // After the player name, the only suggestion is the -s flag.
        assertTrue(has(run("tab Steve gcrates give v ExampleCrate 1 Alex "), "* tab: -s"));
        assertTrue(has(run("tab Steve gcrates particles "), "* tab: ExampleCrate, VIPCrate, list"));
        assertTrue(has(run("tab Steve gcrates particles VIPCrate effect h"), "* tab: HALO, HEARTS"));
        // After a start date, times of day are suggested.
        assertTrue(has(run("tab Steve gcrates schedule VIPCrate start 2026-12-01 "), "* tab: 00:00, 12:00"));
        assertTrue(has(run("tab Steve gcrates set VIPCrate "), "(no suggestions)"));
        // With only keys.others, Alex gets no subcommand suggestions; once he also holds the list
        // node, subcommands are suggested.
        assertTrue(has(run("tab Alex gcrates "), "(no suggestions)"));
        run("perm Alex gokilcrates.command.keys.others true");
        assertTrue(has(run("tab Alex gcrates "), "(no suggestions)"));
        run("perm Alex gokilcrates.command.list true");
        assertTrue(has(run("tab Alex gcrates "), "* tab: help, give, take"));
    }
}
