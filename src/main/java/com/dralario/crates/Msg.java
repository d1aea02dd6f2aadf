/*
 * Reads messages.yml from the data folder, writing the bundled copy if it is absent, and uses the
 * bundled file as defaults for missing keys. raw looks a key up, joining list values with
 * newlines, replaces %prefix% and then applies Text.replace placeholders. get colours that text,
 * send hands it to Text.send, and broadcast resolves placeholders against a player before
 * colouring each line. load must run before any lookup, because cfg is null until then.
 */
package com.dralario.crates;

import com.dralario.crates.util.Text;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** messages.yml with %prefix% + embedded defaults. */
public final class Msg {

    private final GokilCrates plugin;
    private YamlConfiguration cfg;
    private YamlConfiguration defaults;

    Msg(GokilCrates plugin) { this.plugin = plugin; }

    void load() {
        File f = new File(plugin.getDataFolder(), "messages.yml");
        if (!f.exists()) plugin.saveResource("messages.yml", false);
        cfg = YamlConfiguration.loadConfiguration(f);
        try (InputStreamReader r = new InputStreamReader(plugin.getResource("messages.yml"), StandardCharsets.UTF_8)) {
            defaults = YamlConfiguration.loadConfiguration(r);
            cfg.setDefaults(defaults);
        } catch (Exception e) { defaults = new YamlConfiguration(); }
    }

    public String prefix() { return cfg.getString("prefix", ""); }

    /** Uncoloured message with %prefix% + placeholders applied. */
    public String raw(String key, Object... kv) {
        String s = cfg.isList(key) ? String.join("\n", cfg.getStringList(key)) : cfg.getString(key);
        // A missing key and an empty value both give "", which send treats as "say nothing".
        if (s == null || s.isEmpty()) return "";
        return Text.replace(s.replace("%prefix%", prefix()), kv);
    }

    /** Uncoloured lines with %prefix% + placeholders applied. */
    public List<String> list(String key, Object... kv) {
        List<String> out = new ArrayList<>();
        for (String l : cfg.getStringList(key)) out.add(Text.replace(l.replace("%prefix%", prefix()), kv));
        return out;
    }

    /** Coloured message for chat. */
    public String get(String key, Object... kv) { return Text.color(raw(key, kv)); }

    public void send(CommandSender to, String key, Object... kv) {
        String s = raw(key, kv);
        if (s.isEmpty() || to == null) return;
        Text.send(to, s);
    }

    /** Broadcast a coloured message — PAPI placeholders resolved against the given player. */
    public void broadcast(String raw, Player ctx) {
        if (raw == null || raw.isEmpty()) return;
        String s = Text.papi(ctx, raw.replace("%prefix%", prefix()));
        // Each newline-separated line is coloured and broadcast on its own, so joined list
        // messages arrive as separate chat lines.
        for (String line : s.split("\n")) Bukkit.broadcastMessage(Text.color(line));
    }
}
