package com.dralario.crates;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** Base of the job tests: a stand-in server with the plug-in in a temporary folder, driven by console lines. */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected StandinServer server;

    protected StandinServer start() {
        server = StandinServer.start(dir.toFile());
        return server;
    }

    protected StandinServer restart() {
        server.stop();
        return start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    protected File data(String path) {
        return new File(dir.toFile(), "plugins/GokilCrates/" + path);
    }

    /** Sets a key in the plug-in's config.yml (the shipped one when none exists yet); takes effect at the next start. */
    protected void config(String path, Object value) throws Exception {
        File file = data("config.yml");
        YamlConfiguration cfg = new YamlConfiguration();
        if (file.exists()) {
            cfg.load(file);
        } else {
            try (var in = new InputStreamReader(getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
                cfg.load(in);
            }
        }
        cfg.set(path, value);
        cfg.save(file);
    }

    /** Runs console lines in order and returns everything they printed. */
    protected List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(server.run(line));
        return out;
    }

    /**
     * Lets the given ticks pass, then waits until the plug-in's data thread has done everything queued
     * so far (crate, block, player and ledger files are written there).
     */
    protected void settle(long ticks) {
        server.waitTicks(ticks);
        try {
            server.call(() -> GokilCrates.get().data().submit(() -> null)).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError("data thread did not finish", e);
        }
    }

    /** Waits up to five seconds for a printed line containing the text, since the last run started. */
    protected String await(String text) {
        String line = server.awaitLine(l -> l.contains(text), 5000);
        assertNotNull(line, () -> "no line with '" + text + "' in " + server.log());
        return line;
    }

    protected static boolean has(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }
}
