/*
 * Stores each player's serialized crate data and a key ledger in two MySQL tables, using one JDBC
 * connection that is reopened when needed. The constructor builds the URL and the prefixed table
 * names from a config section, loads a driver class and creates both tables, closing the
 * connection if that fails. Every load, save and ledger call goes through conn(), which reconnects
 * when the connection is missing or fails a validity check. Player and ledger saves are upserts
 * keyed on UUID or serial, so a repeated save overwrites its row instead of adding one.
 */
package com.dralario.crates.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/** MySQL storage. Table names get the configured prefix. */
public final class MySqlStorage implements Storage {

    private final String url;
    private final String user;
    private final String pass;
    private final String players;
    private final String ledger;
    private Connection conn;

    public MySqlStorage(ConfigurationSection sec) throws SQLException {
        String host = sec.getString("host", "localhost");
        int port = sec.getInt("port", 3306);
        String db = sec.getString("database", "minecraft");
        String flags = sec.getString("properties", "useSSL=false&allowPublicKeyRetrieval=true&characterEncoding=utf8");
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + db + (flags.isEmpty() ? "" : "?" + flags);
        this.user = sec.getString("username", "root");
        this.pass = sec.getString("password", "");
        // Table names are joined into the SQL text rather than bound as parameters, so every
        // character other than letters, digits and underscore is removed; for example "my-crates."
        // becomes "mycrates".
        String prefix = sec.getString("table-prefix", "gokilcrates_").replaceAll("[^A-Za-z0-9_]", "");
        this.players = prefix + "players";
        this.ledger = prefix + "key_ledger";

        try {
            // The newer driver class name is tried first and the older one only if it is absent.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("com.mysql.jdbc.Driver");
            } catch (ClassNotFoundException ignored) {
                // DriverManager may still find the driver via JDBC 4 auto-discovery
            }
        }

        // This first conn() call opens the connection. IF NOT EXISTS leaves existing tables and
        // their rows untouched.
        try (Statement st = conn().createStatement()) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + players
                    + " (uuid CHAR(36) PRIMARY KEY, name VARCHAR(32), data MEDIUMTEXT NOT NULL,"
                    + " updated BIGINT NOT NULL)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS " + ledger
                    + " (serial VARCHAR(40) PRIMARY KEY, crate VARCHAR(64) NOT NULL,"
                    + " issued BIGINT NOT NULL, used BIGINT NOT NULL, created BIGINT NOT NULL)");
        } catch (SQLException e) {
            // The caller gets no object to close, so the connection is closed here.
            close();
            throw e;
        }
    }

    private Connection conn() throws SQLException {
        // isValid waits up to two seconds. A failing connection is closed, with close errors
        // ignored, and replaced by a new one.
        if (conn == null || !conn.isValid(2)) {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ignored) {
                }
            }
            conn = DriverManager.getConnection(url, user, pass);
        }
        return conn;
    }

    @Override
    public String load(UUID uuid) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("SELECT data FROM " + players + " WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // Returns null when the player has no row; PlayerData.deserialize turns null into
                // empty data.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Override
    public void save(UUID uuid, String name, String data) throws SQLException {
        // ON DUPLICATE KEY UPDATE turns the insert into an update of name, data and the timestamp
        // when the uuid already exists.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + players + " (uuid,name,data,updated) VALUES (?,?,?,?)"
                        + " ON DUPLICATE KEY UPDATE name=VALUES(name), data=VALUES(data), updated=VALUES(updated)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, data);
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    @Override
    public Map<String, LedgerEntry> loadLedger() throws SQLException {
        // LinkedHashMap keeps the entries in the order the query returns the rows.
        Map<String, LedgerEntry> out = new LinkedHashMap<>();
        try (Statement st = conn().createStatement();
                ResultSet rs = st.executeQuery("SELECT serial,crate,issued,used,created FROM " + ledger)) {
            while (rs.next()) {
                out.put(rs.getString(1), new LedgerEntry(rs.getString(2), rs.getLong(3), rs.getLong(4), rs.getLong(5)));
            }
        }
        return out;
    }

    @Override
    public void saveLedger(String serial, LedgerEntry entry) throws SQLException {
        // For an existing serial only issued and used are updated; crate and created keep the
        // values from the first insert.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO " + ledger + " (serial,crate,issued,used,created) VALUES (?,?,?,?,?)"
                        + " ON DUPLICATE KEY UPDATE issued=VALUES(issued), used=VALUES(used)")) {
            ps.setString(1, serial);
            ps.setString(2, entry.crate);
            ps.setLong(3, entry.issued);
            ps.setLong(4, entry.used);
            ps.setLong(5, entry.created);
            ps.executeUpdate();
        }
    }

    @Override
    public void deleteLedger(String serial) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM " + ledger + " WHERE serial=?")) {
            ps.setString(1, serial);
            ps.executeUpdate();
        }
    }

    @Override
    public void close() {
        // Also runs when the constructor fails; conn is still null if getConnection itself threw,
        // and the null check covers that.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
