/*
 * Keeps each player's data string and the key ledger in a SQLite file over JDBC, sharing one
 * connection that is opened lazily. The constructor builds the JDBC URL, switches the journal to
 * WAL and creates both tables if absent, so later calls find the schema in place. Player and
 * ledger rows are written as upserts keyed by uuid and serial, and loadLedger reads every ledger
 * row into an insertion-ordered map. flush keeps the interface's empty default, because each write
 * reaches the database as soon as its statement runs.
 */
package com.dralario.crates.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * SQLite storage on a single connection, with the journal in WAL mode.
 */
public final class SqliteStorage implements Storage {

    private final String url;
    private Connection conn;

    public SqliteStorage(File dir, String fileName) throws SQLException {
        dir.mkdirs();
        // A null or empty fileName falls back to "data.db", and the absolute path keeps the URL
        // independent of the working directory.
        this.url = "jdbc:sqlite:" + new File(dir, fileName == null || fileName.isEmpty() ? "data.db" : fileName).getAbsolutePath();
        try {
            // Loading the driver class registers it with DriverManager on setups where automatic
            // driver discovery does not find it.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ignored) {
            // A missing driver surfaces when the connection is opened below.
        }
        // This first conn() call opens the connection, so a bad path or missing driver fails the
        // constructor itself.
        try (Statement st = conn().createStatement()) {
            st.executeUpdate("PRAGMA journal_mode=WAL");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS players ("
                    + "uuid TEXT PRIMARY KEY, name TEXT, data TEXT NOT NULL, updated INTEGER NOT NULL)");
            st.executeUpdate("CREATE TABLE IF NOT EXISTS key_ledger ("
                    + "serial TEXT PRIMARY KEY, crate TEXT NOT NULL, issued INTEGER NOT NULL, used INTEGER NOT NULL, created INTEGER NOT NULL)");
        }
    }

    /**
     * Opens a new connection when none exists yet or the previous one was closed, so a call after
     * close() reconnects instead of failing.
     */
    private Connection conn() throws SQLException {
        if (conn == null || conn.isClosed()) {
            conn = DriverManager.getConnection(url);
        }
        return conn;
    }

    @Override
    public String load(UUID uuid) throws SQLException {
        try (PreparedStatement ps = conn().prepareStatement("SELECT data FROM players WHERE uuid=?")) {
            ps.setString(1, uuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown uuid gives null rather than an exception.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    @Override
    public void save(UUID uuid, String name, String data) throws SQLException {
        // Inserts a new row or, when the uuid exists, replaces its name, data and updated columns
        // in one statement.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO players (uuid,name,data,updated) VALUES (?,?,?,?)"
                        + " ON CONFLICT(uuid) DO UPDATE SET name=excluded.name, data=excluded.data, updated=excluded.updated")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, name);
            ps.setString(3, data);
            // updated records the save time in epoch milliseconds.
            ps.setLong(4, System.currentTimeMillis());
            ps.executeUpdate();
        }
    }

    @Override
    public Map<String, LedgerEntry> loadLedger() throws SQLException {
        // Entries keep the order in which SQLite returns rows; the query has no ORDER BY.
        Map<String, LedgerEntry> out = new LinkedHashMap<>();
        try (Statement st = conn().createStatement();
             ResultSet rs = st.executeQuery("SELECT serial,crate,issued,used,created FROM key_ledger")) {
            while (rs.next()) {
                out.put(rs.getString(1), new LedgerEntry(rs.getString(2), rs.getLong(3), rs.getLong(4), rs.getLong(5)));
            }
        }
        return out;
    }

    @Override
    public void saveLedger(String serial, LedgerEntry e) throws SQLException {
        // On a conflict only issued and used change, so crate and created keep the values from the
        // first insert even if a later entry differs.
        try (PreparedStatement ps = conn().prepareStatement(
                "INSERT INTO key_ledger (serial,crate,issued,used,created) VALUES (?,?,?,?,?)"
                        + " ON CONFLICT(serial) DO UPDATE SET issued=excluded.issued, used=excluded.used")) {
            ps.setString(1, serial);
            ps.setString(2, e.crate);
            ps.setLong(3, e.issued);
            ps.setLong(4, e.used);
            ps.setLong(5, e.created);
            ps.executeUpdate();
        }
    }

    @Override
    public void deleteLedger(String serial) throws SQLException {
        // Deleting a serial that has no row affects zero rows and raises no error.
        try (PreparedStatement ps = conn().prepareStatement("DELETE FROM key_ledger WHERE serial=?")) {
            ps.setString(1, serial);
            ps.executeUpdate();
        }
    }

    @Override
    public void close() {
        // Errors while closing are swallowed, so shutdown continues.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
