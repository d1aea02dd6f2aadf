/*
 * Runs /crates from players and the console to check the crate list window, opening one crate's
 * hub by id, and tab completion of crate ids. hideExampleCrate sets menu.show false in the example
 * file and reloads, after which /crates treats that crate as missing and completion drops it.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /crates (jobs J20-J22), run through the stand-in server's console. */
class CratesCommandTest extends ServerTest {

    @Test
    void cratesOpensTheListForPlayersWithUse() {
        start();
        run("join Alex");
        assertTrue(has(run("as Alex crates", "view Alex"), "window \"Crates\""));
        assertTrue(has(run("crates"), "[Console] [Crates] Only players can do that."));
        // Taking gokilcrates.use away gives the permission message and opens no window.
        run("close Alex", "perm Alex gokilcrates.use false");
        List<String> out = run("as Alex crates", "view Alex");
        assertTrue(has(out, "[Alex] [Crates] You do not have permission"));
        assertFalse(has(out, "window \"Crates\""));
    }

    private void hideExampleCrate() throws Exception {
        File file = data("crates/ExampleCrate.yml");
        YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
        y.set("menu.show", false);
        y.save(file);
        // The reload makes the edited menu.show value take effect in the running plugin.
        run("gokilcrates reload");
    }

    @Test
    void crateIdOpensItsHubUnlessHidden() throws Exception {
        start();
        run("join Alex");
        // Only the first argument is read.
        assertTrue(has(run("as Alex crates examplecrate more", "view Alex"), "window \"Example Crate\""));
        assertTrue(has(run("as Alex crates Nope"), "There is no crate called Nope."));
        run("close Alex");
        hideExampleCrate();
        List<String> out = run("as Alex crates ExampleCrate", "view Alex");
        assertTrue(has(out, "There is no crate called ExampleCrate."));
        assertFalse(has(out, "window \""));
    }

    @Test
    void tabCompletesShownCrateIds() throws Exception {
        start();
        run("join Alex");
        // Completion lists shown ids for an empty or prefix argument, matched without regard to
        // case as v matches VIPCrate, and offers nothing once a second argument starts.
        assertTrue(has(run("tab Alex crates "), "* tab: ExampleCrate, VIPCrate"));
        assertTrue(has(run("tab Alex crates v"), "* tab: VIPCrate"));
        assertTrue(has(run("tab Alex crates VIPCrate "), "(no suggestions)"));
        hideExampleCrate();
        assertTrue(has(run("tab console crates "), "* tab: VIPCrate"));
    }
}
