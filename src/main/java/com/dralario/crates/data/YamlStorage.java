package com.dralario.crates.data;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Flat-file storage: one YAML file per player plus a key ledger file.
 */
public final class YamlStorage implements Storage {

    private final File players;
    private final File ledgerFile;
    private final Map<String, LedgerEntry> ledger = new LinkedHashMap<>();
    private boolean ledgerDirty;

    public YamlStorage(File dir) {
        this.players = new File(dir, "players");
        this.ledgerFile = new File(dir, "keys-ledger.yml");
        if (!players.exists() && !players.mkdirs()) {
            throw new IllegalStateException("Cannot create " + players);
        }
    }

    // ── Players ───────────────────────────────────────────────

    @Override
    public String load(UUID uuid) throws IOException {
        File f = new File(players, uuid + ".yml");
        return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    @Override
    public void save(UUID uuid, String name, String data) throws IOException {
        write(new File(players, uuid + ".yml"), data);
    }

    /** Write to a temp file and rename — a crash mid-write never corrupts the save. */
    static void write(File target, String content) throws IOException {
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        java.nio.file.Files.write(tmp.toPath(), content.getBytes(StandardCharsets.UTF_8));
        try {
            java.nio.file.Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException e) {
            java.nio.file.Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ── Ledger ────────────────────────────────────────────────

    @Override
    public Map<String, LedgerEntry> loadLedger() {
        ledger.clear();
        if (ledgerFile.exists()) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(ledgerFile);
            ConfigurationSection root = cfg.getConfigurationSection("serials");
            if (root != null) {
                for (String serial : root.getKeys(false)) {
                    ConfigurationSection s = root.getConfigurationSection(serial);
                    if (s == null) continue;
                    ledger.put(serial, new LedgerEntry(
                            s.getString("crate", ""), s.getLong("issued"), s.getLong("used"), s.getLong("created")));
                }
            }
        }
        Map<String, LedgerEntry> out = new LinkedHashMap<>();
        for (Map.Entry<String, LedgerEntry> e : ledger.entrySet()) {
            out.put(e.getKey(), e.getValue().copy());
        }
        return out;
    }

    @Override
    public void saveLedger(String serial, LedgerEntry e) throws IOException {
        ledger.put(serial, e.copy());
        ledgerDirty = true;
    }

    @Override
    public void deleteLedger(String serial) throws IOException {
        if (ledger.remove(serial) != null) {
            ledgerDirty = true;
        }
    }

    @Override
    public void flush() throws IOException {
        if (!ledgerDirty) {
            return;
        }
        YamlConfiguration out = new YamlConfiguration();
        out.options().header("GokilCrates physical key ledger. Do not edit while the server is running.");
        for (Map.Entry<String, LedgerEntry> e : ledger.entrySet()) {
            String base = "serials." + e.getKey() + ".";
            out.set(base + "crate", e.getValue().crate);
            out.set(base + "issued", e.getValue().issued);
            out.set(base + "used", e.getValue().used);
            out.set(base + "created", e.getValue().created);
        }
        write(ledgerFile, out.saveToString());
        ledgerDirty = false;
    }

    @Override
    public void close() {
        try {
            flush();
        } catch (IOException ex) {
            Logger.getLogger("GokilCrates").severe("Could not write the key ledger: " + ex.getMessage());
        }
    }
}
