/*
 * Runs the plug-in on each storage backend, records keys, coins, spins and a used physical key,
 * restarts, and checks that the values and the key ledger come back, reading the ledger straight
 * from its YAML file or MySQL table. The MySQL run needs a local database with the fixed account,
 * and each run's tables get a fresh prefix that the after-each step drops. Also checked: an
 * unknown type falls back to YAML, and a SQLite backend that cannot start disables the plug-in.
 */
package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The storage backends (J76) and the key ledger (J78) across restarts. */
class StorageTest extends ServerTest {

    private static final String MYSQL_URL = "jdbc:mysql://localhost:3306/gokilcrates_test";
    private String prefix;

    /** Chooses the backend; MYSQL gets the test database and a table prefix of its own. */
    private void backend(String type) throws Exception {
        config("storage.type", type);
        if (!type.equals("MYSQL")) return;
        // The hex of nanoTime keeps runs apart, for example 500 gives t1f4_; a set prefix is also
        // what tells dropTables there is something to remove.
        prefix = "t" + Long.toHexString(System.nanoTime()) + "_";
        config("storage.mysql.host", "localhost");
        config("storage.mysql.port", 3306);
        config("storage.mysql.database", "gokilcrates_test");
        config("storage.mysql.username", "gokil");
        config("storage.mysql.password", "gokil");
        config("storage.mysql.table-prefix", prefix);
    }

    private Connection mysql() throws Exception {
        return DriverManager.getConnection(MYSQL_URL, "gokil", "gokil");
    }

    @AfterEach
    void dropTables() throws Exception {
        if (prefix == null) return;
        // The server stops first so the plug-in no longer uses the tables when they are dropped.
        if (server != null) server.stop();
        try (Connection c = mysql(); Statement st = c.createStatement()) {
            st.executeUpdate("DROP TABLE IF EXISTS " + prefix + "players");
            st.executeUpdate("DROP TABLE IF EXISTS " + prefix + "key_ledger");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"YAML", "SQLITE", "MYSQL"})
    void keysCoinsSpinsAndTheLedgerSurviveARestart(String type) throws Exception {
        backend(type);
        start();
        assertTrue(has(server.log(), "Storage: " + type));
        // Four physical keys given and one taken leave three, while the ledger keeps issued 4 and
        // used 1.
        run("join Steve op", "gokilcrates give virtual ExampleCrate 5 Steve", "gokilcrates give physical ExampleCrate 4 Steve",
                "gokilcrates take physical ExampleCrate 1 Steve", "gokilcrates coins set Steve ExampleCrate 9",
                "gokilcrates spins set Steve ExampleCrate 2");
        // Waits for the data thread's queued writes so files and rows exist before the checks and
        // the restart.
        settle(5);
        // The ledger is flushed as it changes, not only at shutdown.
        if (type.equals("YAML")) assertTrue(data("keys-ledger.yml").isFile());
        restart();
        assertTrue(has(server.log(), "Key ledger: 1 serials"));
        run("join Steve op", "wait 30");
        assertTrue(has(run("gokilcrates keys Steve"), "- Example Crate: 5 virtual, 3 physical, 9 Example Coins, 2 spins"));
        switch (type) {
            case "YAML" -> assertTrue(Files.readString(data("keys-ledger.yml").toPath()).contains("issued: 4\n    used: 1"));
            case "SQLITE" -> assertTrue(data("data.db").isFile());
            default -> {
                try (Connection c = mysql(); Statement st = c.createStatement();
                     ResultSet rs = st.executeQuery("SELECT issued, used FROM " + prefix + "key_ledger")) {
                    assertTrue(rs.next());
                    assertEquals(4, rs.getLong(1));
                    assertEquals(1, rs.getLong(2));
                }
            }
        }
    }

    @Test
    void anUnknownTypeFallsBackToYamlAndABackendThatCannotStartDisablesThePlugin() throws Exception {
        backend("BOGUS");
        start();
        assertTrue(has(server.log(), "Storage: YAML"));
        server.stop();
        backend("SQLITE");
        // The SQLite file name points at a directory, so the backend cannot start.
        config("storage.sqlite.file", "folder");
        data("folder").mkdirs();
        start();
        assertTrue(has(server.log(), "Could not start SQLITE storage. GokilCrates is disabled to protect player data."));
        assertTrue(has(run("gokilcrates list"), "plugin is disabled"));
    }
}
