/*
 * Starts the test server in a temporary folder and checks that the plug-in named in plugin.yml is
 * enabled, registers its admin permission, writes config.yml and answers help both to a player and
 * to the console through the gcrates alias; after the stop it must be disabled and a log line must
 * end with its disabling message and version.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in server loads plugin.yml, enables the plug-in, runs its command and disables it. */
class StandinServerTest {

    @TempDir
    Path dir;

    @Test
    void loadsEnablesRunsACommandAndDisables() {
        StandinServer server = StandinServer.start(dir.toFile());
        try {
            assertNotNull(server.plugin(), "plugin.yml main class loaded");
            assertTrue(server.plugin().isEnabled());
            assertTrue(server.getPluginManager().isPluginEnabled("GokilCrates"));
            assertNotNull(server.getPluginManager().getPermission("gokilcrates.admin"));
            assertTrue(new File(dir.toFile(), "plugins/GokilCrates/config.yml").isFile());

            server.run("join Steve op");
            List<String> out = server.run("as Steve gokilcrates help");
            assertTrue(out.stream().anyMatch(l -> l.startsWith("[Steve] ") && l.contains("/gokilcrates")), out::toString);
            List<String> console = server.run("gcrates help");
            assertTrue(console.stream().anyMatch(l -> l.startsWith("[Console] ")), console::toString);
        } finally {
            // Stopping in finally also runs when a check fails; the checks after it read the
            // stopped plug-in and its log.
            server.stop();
        }
        assertFalse(server.plugin().isEnabled());
        assertTrue(server.log().stream().anyMatch(l -> l.endsWith("Disabling GokilCrates v"
                + server.plugin().getDescription().getVersion())));
    }
}
