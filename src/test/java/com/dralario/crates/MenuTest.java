/*
 * Tests the player menus (crate list, crate hub, paged prize preview, milestone track, coin shop
 * and its confirm dialog) by running text verbs on the test server. Assertions read the "view"
 * listing, which prints the open window's title line and each slot as "slot: MATERIAL xN \"name\""
 * with lore lines after it. Tests that need their own crates write them into crates/ before start
 * so that they load. Clicks are chained in one run call, so later verbs act on whichever window
 * the earlier click opened.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The player menus: crate list, hub, preview, milestones, shop and confirm dialog (jobs J30-J38). */
class MenuTest extends ServerTest {

    /**
     * Creates crates/ if it is missing before writing; Files.writeString uses UTF-8.
     */
    private void crate(String id, String yaml) throws Exception {
        File file = data("crates/" + id + ".yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml);
    }

    private static String window(List<String> out) {
        // Returns the window title line, or "no window" so that a following contains check fails
        // on a readable value rather than on null.
        return out.stream().filter(l -> l.contains("'s window")).findFirst().orElse("no window");
    }

    @Test
    void crateListShowsAccessibleCratesAndRoutesClicks() throws Exception {
        start();
        run("join Steve");
        List<String> list = run("as Steve crates", "view Steve");
        // Slot 0 holds the decoration pane.
        assertTrue(has(list, "0: GRAY_STAINED_GLASS_PANE"), "decoration");
        assertTrue(has(list, "11: CHEST x1 \"Example Crate\""));
        assertTrue(has(list, "31: BARRIER x1 \"Close\""));
        // The rank crate is hidden without its permission.
        assertFalse(has(list, "VIP Crate"));

        // right-click: PREVIEW; its back button returns to the list
        assertTrue(window(run("click Steve 11 RIGHT", "view Steve")).contains("Example Crate » Rewards"));
        // Slot 49 is the preview's back button, which leads back to the crate list titled
        // "Crates".
        assertTrue(window(run("click Steve 49", "view Steve")).contains("\"Crates\""));
        // left-click: HUB, with a back button instead of close
        List<String> hub = run("click Steve 11", "view Steve");
        // The hub is a 45-slot window; opened from the list, it has Back at 40 where its Close at
        // 44 would otherwise be.
        assertTrue(window(hub).contains("\"Example Crate\" (CHEST, 45 slots)"));
        assertTrue(has(hub, "40: ARROW x1 \"Back\""));
        assertFalse(has(hub, "44: BARRIER"));
        assertTrue(window(run("click Steve 40", "view Steve")).contains("\"Crates\""));
        // Close at slot 31 of the list closes the window entirely.
        run("click Steve 31");
        assertTrue(has(run("view Steve"), "Steve has no window open"));

        // With the rank permission, VIP Crate appears at slot 15.
        run("perm Steve gokilcrates.rank.vip true");
        assertTrue(has(run("as Steve crates", "view Steve"), "15: ENDER_CHEST x1 \"VIP Crate\""));

        // An open range and a lone dash in a slots list are skipped; the menu still draws.
        File gui = data("gui.yml");
        // Replaces the first "- 27-35" entry in gui.yml with an open range "27-" and a lone "'-'";
        // the eight-space indent keeps the new entry in the same list.
        Files.writeString(gui.toPath(), Files.readString(gui.toPath()).replaceFirst("- 27-35", "- 27-\n        - '-'"));
        run("close Steve", "gokilcrates reload");
        assertTrue(has(run("as Steve crates", "view Steve"), "11: CHEST x1 \"Example Crate\""));
    }

    @Test
    void hubButtonsFollowTheCrateAndOpenFromTheHub() throws Exception {
        // Daily opens instantly, allows only one crate per mass open, and announces its prize.
        crate("Daily", """
                display-name: Daily
                animation: {type: INSTANT}
                opening: {mass-open-max: 1, prize-messages: ['You won %reward%']}
                prizes:
                  apple: {weight: 1, display: {material: APPLE, name: Apple}, items: {'1': {material: APPLE}}}
                """);
        // The schedule ended in 2002 and does not repeat, so Ended is always closed.
        crate("Ended", """
                display-name: Ended
                schedule: {enabled: true, start: '2001-01-01 00:00', end: '2002-01-01 00:00', repeat-yearly: false}
                prizes:
                  apple: {weight: 1, items: {'1': {material: APPLE}}}
                """);
        start();
        run("join Steve", "gokilcrates give virtual Daily 1 Steve");
        List<String> hub = run("as Steve crates Daily", "view Steve");
        assertTrue(has(hub, "Keys: 1 (1 virtual, 0 physical)"));
        assertTrue(has(hub, "20: TRIPWIRE_HOOK x1 \"Open\""));
        assertTrue(has(hub, "22: ENDER_EYE x1 \"Prizes\""));
        assertTrue(has(hub, "44: BARRIER x1 \"Close\""));
        // mass-open-max 1, no milestones, no shop
        assertFalse(has(hub, "21: HOPPER") || has(hub, "23: EXPERIENCE_BOTTLE") || has(hub, "24: EMERALD"));
        // Clicking Open uses the one key, prints the prize message and redraws the hub with 0 keys
        // and 1 spin.
        List<String> opened = run("click Steve 20", "view Steve");
        assertTrue(has(opened, "[Steve] You won Apple"));
        assertTrue(has(opened, "Keys: 0 (0 virtual, 0 physical)"), "redrawn after the open");
        assertTrue(has(opened, "Spins: 1"));

        // A closed crate shows the closed launcher, no mass button, and schedule lore in the list.
        List<String> closed = run("as Steve crates Ended", "view Steve");
        assertTrue(has(closed, "20: BARRIER x1 \"Closed\""));
        assertTrue(has(closed, "This crate has ended"));
        assertFalse(has(closed, "HOPPER"));
        assertTrue(has(run("click Steve 20"), "[Steve] [Crates] Ended has ended."));
        List<String> list = run("as Steve crates", "view Steve");
        // Only Ended is closed, so exactly one entry in the list carries the schedule lore.
        assertEquals(1, list.stream().filter(l -> l.contains("| This crate has ended")).count());
    }

    @Test
    void previewPagesChancesAndOneTimeLore() throws Exception {
        // gem has weight 1 and hidden weight 0, so hidden never shows in the preview; owning the
        // one-time gem pays 4 coins on a repeat.
        StringBuilder yaml = new StringBuilder("""
                display-name: Many
                animation: {type: INSTANT}
                preview: {rows: 3}
                milestones: {enabled: true, list: {'1': {mode: FORCE, prize: gem}}}
                prizes:
                  gem: {weight: 1, one-time: true, duplicate-coins: 4, display: {material: EMERALD, name: Gem}}
                  hidden: {weight: 0, display: {material: BEDROCK, name: Hidden}}
                """);
        // Adds p1 to p19 with weight 1, making 20 equal prizes with gem, so each has chance 1/20 =
        // 5%.
        for (int i = 1; i <= 19; i++) {
            yaml.append("  p").append(i).append(": {weight: 1, display: {material: STONE, name: P").append(i).append("}}\n");
        }
        crate("Many", yaml.toString());
        start();
        run("join Steve");
        List<String> first = run("as Steve gokilcrates preview Many", "view Steve");
        // Three rows give 27 slots. The last row holds navigation, which leaves 18 prize slots per
        // page: gem at 0, P1 to P17 at 1 to 17, then P18 and P19 on page 2.
        assertTrue(window(first).contains("(CHEST, 27 slots)"));
        assertTrue(has(first, "0: EMERALD x1 \"Gem\""));
        assertTrue(has(first, "Chance: 5%"));
        assertTrue(has(first, "| One-time prize"));
        assertTrue(has(first, "17: STONE x1 \"P17\""));
        assertTrue(has(first, "24: ARROW x1 \"Next page (1/2)\""));
        assertTrue(has(first, "26: BARRIER x1 \"Close\""));
        assertFalse(has(first, "Hidden"));
        List<String> second = run("click Steve 24", "view Steve");
        assertTrue(has(second, "0: STONE x1 \"P18\""));
        assertTrue(has(second, "1: STONE x1 \"P19\""));
        // Page 2 has Previous at slot 20 and nothing after P19.
        assertTrue(has(second, "20: ARROW x1 \"Previous page (2/2)\""));
        assertFalse(has(second, "2: STONE"));

        // The FORCE milestone at 1 spin makes this forced open give gem, so Steve now owns it and
        // its lore switches to the duplicate-coin note.
        run("close Steve", "gokilcrates open Many Steve -f");
        assertTrue(has(run("as Steve gokilcrates preview Many", "view Steve"),
                "You own this. Again gives 4 Coins."));
    }

    @Test
    void milestoneTrackShowsProgress() throws Exception {
        crate("Mile", """
                display-name: Mile
                animation: {type: INSTANT}
                milestones:
                  enabled: true
                  list:
                    '1': {mode: BONUS, reward: {display: {material: PAPER, name: First}, coins: 1}}
                    '3': {mode: FORCE, name: Third, reward: {display: {material: DIAMOND, name: Big}}}
                    '5': {mode: BONUS, reward: {display: {material: GOLD_INGOT, name: Far}}}
                prizes:
                  apple: {weight: 1, items: {'1': {material: APPLE}}}
                """);
        start();
        // One forced open leaves Steve at 1 spin.
        run("join Steve", "gokilcrates open Mile Steve -f");
        List<String> out = run("as Steve gokilcrates milestones Mile", "view Steve");
        assertTrue(window(out).contains("\"Mile Milestones\""));
        // At 1 spin: milestone 1 is reached (Once, with glint), 3 is 2 spins away (1/3) and, being
        // FORCE, replaces the prize, and 5 is still to come.
        assertTrue(has(out, "Spins: 1, next at 3"));
        assertTrue(has(out, "| Once"));
        assertTrue(has(out, "19: PAPER x1 \"First\""));
        assertTrue(has(out, "| Reached"));
        assertTrue(has(out, "+ glint"));
        assertTrue(has(out, "2 spins to go (1/3)"));
        assertTrue(has(out, "| Replaces the prize"));
        assertTrue(has(out, "At 5 spins"));
        // Close at 50 places it in the bottom row of a 54-slot window.
        assertTrue(has(out, "50: BARRIER x1 \"Close\""));
        assertTrue(has(run("as Steve gokilcrates milestones VIPCrate"), "VIP Crate has no milestones."));
    }

    @Test
    void shopBuysWithCoinsAfterConfirming() {
        start();
        run("join Steve", "gokilcrates coins give Steve ExampleCrate 30");
        List<String> shop = run("as Steve gokilcrates shop ExampleCrate", "view Steve");
        // Slot 10 sells one key; slot 13 sells Crown of Luck with a limit of 1, priced above the
        // 30 coins Steve has.
        assertTrue(has(shop, "10: TRIPWIRE_HOOK x1 \"1 Example Crate Key\""));
        assertTrue(has(shop, "Click to buy"));
        assertTrue(has(shop, "13: NETHER_STAR x1 \"Crown of Luck\""));
        assertTrue(has(shop, "Bought: 0/1"));
        assertTrue(has(shop, "You have only 30."));
        assertTrue(has(shop, "31: SUNFLOWER x1 \"30 Example Coins\""));

        // Not enough coins: the confirm dialog, then the refusal, then the shop again.
        List<String> confirm = run("click Steve 13", "view Steve");
        assertTrue(window(confirm).contains("\"Buy for 200 Example Coins?\" (CHEST, 27 slots)"));
        assertTrue(has(confirm, "11: LIME_DYE x1 \"Confirm\""));
        assertTrue(has(confirm, "15: RED_DYE x1 \"Cancel\""));
        // Confirm at 11 refuses and reports the shortfall: 200 - 30 = 170.
        assertTrue(has(run("click Steve 11"), "You need 200 Example Coins, you have 30 (170 missing)."));
        // Cancel buys nothing.
        assertTrue(has(run("click Steve 10", "click Steve 15", "view Steve"), "30 Example Coins"));

        // The key costs 20, so 30 - 20 leaves 10.
        List<String> bought = run("click Steve 10", "click Steve 11", "view Steve");
        assertTrue(has(bought, "You bought 1 Example Crate Key for 20 Example Coins. Left: 10."));
        assertTrue(has(bought, "31: SUNFLOWER x1 \"10 Example Coins\""));
        assertTrue(has(run("gokilcrates keys Steve"), "Example Crate: 1 virtual"));
        // The item permission is checked.
        assertTrue(has(run("click Steve 11", "click Steve 11"), "[Steve] [Crates] You do not have permission"));
    }

    @Test
    void shopRefusesSoldOutBrokenAndFullInventory() throws Exception {
        // star is a one-time prize sold at 5 with a limit of 1; ghost names a prize that does not
        // exist.
        crate("Gems", """
                display-name: Gems
                prizes:
                  star: {weight: 1, one-time: true, display: {material: NETHER_STAR, name: Star}, items: {'1': {material: NETHER_STAR}}}
                shop:
                  enabled: true
                  currency: {singular: Gem, plural: Gems}
                  items:
                    star: {price: 5, prize: star, limit: 1}
                    ghost: {price: 1, prize: nothing}
                """);
        start();
        run("join Steve", "gokilcrates coins give Steve Gems 20", "as Steve gokilcrates shop Gems");
        // Each click opens the confirm dialog; its Confirm button sits at 11.
        assertTrue(has(run("click Steve 11", "click Steve 11"), "This shop item has no reward."));
        List<String> out = run("click Steve 10", "click Steve 11", "view Steve");
        assertTrue(has(out, "You bought Star for 5 Gems. Left: 15."));
        // Once bought, star shows as a BARRIER marked as owned and sold out, and a second confirm
        // is refused.
        assertTrue(has(out, "10: BARRIER x1 \"Star\""));
        assertTrue(has(out, "You own this prize."));
        assertTrue(has(out, "| Sold out"));
        assertTrue(has(run("click Steve 10", "click Steve 11"), "Star is sold out."));
        assertTrue(has(run("inv Steve"), "NETHER_STAR x1"));

        // With ownership reset, 2240 stone (35 stacks of 64) plus the star fill all 36 storage
        // slots, leaving no room for a new star.
        run("gokilcrates owned reset Steve Gems", "give Steve stone 2240");
        assertTrue(has(run("click Steve 10", "click Steve 11"), "You need 1 free inventory slot(s) for that."));
        // The refused purchase takes no coins, so Steve still has 15.
        assertTrue(has(run("gokilcrates coins check Steve Gems"), "Steve has 15 Gems."));
        // The log is written asynchronously.
        String log = "";
        // Polls up to 50 times, 50 ms apart, reading every file in logs until one contains SHOP.
        for (int i = 0; i < 50 && !log.contains("SHOP"); i++, Thread.sleep(50)) {
            File[] files = data("logs").listFiles();
            StringBuilder all = new StringBuilder();
            if (files != null) for (File f : files) all.append(Files.readString(f.toPath()));
            log = all.toString();
        }
        // Only the successful star purchase is logged; the refusals add no SHOP line.
        assertEquals(1, log.lines().filter(l -> l.contains("SHOP Steve Gems star -5")).count());
    }
}
