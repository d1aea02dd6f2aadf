package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** Physical keys (issue 4) and the join/pickup merges (J24, J25); placing a key as a block is in ProtectionTest. */
class KeyManagerTest extends ServerTest {

    private static final Pattern ITEM = Pattern.compile("^\\s+\\d+: \\S+ x(\\d+)");

    /** The ExampleCrate key items in the listing of the inv verb, amounts summed. */
    static int keyItems(List<String> inv) {
        int total = 0, amount = 0;
        for (String line : inv) {
            Matcher m = ITEM.matcher(line);
            if (m.find()) amount = Integer.parseInt(m.group(1));
            else if (line.contains("gokilcrates:key_crate = ExampleCrate")) total += amount;
        }
        return total;
    }

    /** The key serials in the listing of the inv verb. */
    static Set<String> serials(List<String> inv) {
        Set<String> out = new LinkedHashSet<>();
        for (String line : inv) if (line.contains("key_serial = ")) out.add(line.substring(line.indexOf("= ") + 2));
        return out;
    }

    /** Steve, op, with n physical ExampleCrate keys. */
    private void steveWithKeys(int n) {
        start();
        run("join Steve op", "gokilcrates give physical ExampleCrate " + n + " Steve");
    }

    /** Quits and joins again, then waits for the join checks (they run a second after the join). */
    private List<String> rejoin(String name) {
        run("quit " + name, "join " + name, "wait 30");
        return run("inv " + name);
    }

    @Test
    void givePutsTaggedKeysInTheInventoryAndKeysShowsThem() {
        steveWithKeys(3);
        List<String> inv = run("inv Steve");
        assertEquals(3, keyItems(inv));
        assertEquals(1, serials(inv).size());
        assertTrue(has(run("gokilcrates keys Steve"), "- Example Crate: 0 virtual, 3 physical"));
    }

    @Test
    void openingAtTheCrateBlockUsesOneKey() {
        steveWithKeys(3);
        List<String> out = run("setblock 0 64 3 CHEST", "look Steve 0 64 3", "as Steve gokilcrates set ExampleCrate",
                "interact Steve left");
        assertTrue(has(out, "is now the crate Example Crate"));
        assertEquals(2, keyItems(run("inv Steve")));
    }

    @Test
    void takeTakesTheKeysThatAreLeftAndSaysHowMany() {
        steveWithKeys(2);
        assertTrue(has(run("gokilcrates take physical ExampleCrate 5 Steve"),
                "Took 2 physical key(s) for Example Crate from Steve."));
        assertEquals(0, keyItems(run("inv Steve")));
    }

    @Test
    void fullInventoryDropsOrCreditsTheRest() throws Exception {
        start();
        run("join Steve op", "give Steve STONE 2300");
        run("gokilcrates give physical ExampleCrate 3 Steve");
        assertTrue(has(run("entities"), "TRIPWIRE_HOOK x3 \"Example Crate Key\" owner=Steve"));
        server.stop();
        config("keys.full-inventory", "VIRTUAL");
        start();
        run("join Steve op", "gokilcrates give physical ExampleCrate 3 Steve");
        assertTrue(has(run("gokilcrates keys Steve"), "- Example Crate: 3 virtual, 0 physical"));
        assertFalse(has(run("entities"), "TRIPWIRE_HOOK"));
    }

    /** Copies stack 0 of the player's inventory into slot 5, changing a tag of the copy when tag is set. */
    private void copyKey(String name, String tag, String value) {
        server.call(() -> {
            StandinPlayer p = server.player(name);
            ItemStack copy = p.getInventory().getItem(0).clone();
            if (tag != null) {
                ItemMeta meta = copy.getItemMeta();
                meta.getPersistentDataContainer().set(new NamespacedKey("gokilcrates", tag), PersistentDataType.STRING, value);
                copy.setItemMeta(meta);
            }
            p.getInventory().setItem(5, copy);
            return null;
        });
    }

    @Test
    void invalidKeysAreRemovedOnJoinByMode() throws Exception {
        // SERIAL: a stack copied past what the ledger issued makes every key of that serial invalid.
        steveWithKeys(3);
        copyKey("Steve", null, null);
        assertEquals(0, keyItems(rejoin("Steve")));
        // SIGNED: a key with a forged signature is removed, the signed one stays.
        server.stop();
        config("keys.anti-dupe.mode", "SIGNED");
        steveWithKeys(2);
        copyKey("Steve", "key_signature", "forged");
        assertEquals(2, keyItems(rejoin("Steve")));
        // remove-invalid-keys off: the signed keys, invalid under SERIAL, stay but are not counted.
        server.stop();
        config("keys.anti-dupe.mode", "SERIAL");
        config("keys.anti-dupe.remove-invalid-keys", false);
        start();
        run("join Steve op", "wait 30");
        assertEquals(2, keyItems(run("inv Steve")));
        assertFalse(has(run("gokilcrates keys Steve"), "physical"));
    }

    @Test
    void keysOfOneCrateAreMergedUnderOneSerialOnJoinAndPickup() {
        steveWithKeys(2);
        run("gokilcrates give physical ExampleCrate 1 Steve");
        assertEquals(2, serials(run("inv Steve")).size());
        List<String> inv = rejoin("Steve");
        assertEquals(1, serials(inv).size());
        assertEquals(3, keyItems(inv));
        run("gokilcrates give physical ExampleCrate 1 Steve", "hold Steve 2", "pickup Steve", "wait 2");
        inv = run("inv Steve");
        assertEquals(1, serials(inv).size());
        assertEquals(4, keyItems(inv));
        assertTrue(has(run("gokilcrates keys Steve"), "0 virtual, 4 physical"));
    }
}
