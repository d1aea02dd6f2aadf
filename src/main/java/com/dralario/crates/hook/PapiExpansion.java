/*
 * Answers PlaceholderAPI requests for crate data under the gokilcrates identifier. onRequest first
 * handles four fixed keys, then splits any other request into a known prefix and a crate id. The
 * prefix then names an entry in the per-crate map that Gui.placeholders builds. values caches
 * those maps per player and crate, for a time set in the config and only while the key revision
 * and the player's change counter are unchanged.
 */
package com.dralario.crates.hook;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.data.PlayerData;
import com.dralario.crates.gui.Gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Exposes crate placeholders under %gokilcrates_*%. */
public final class PapiExpansion extends PlaceholderExpansion {
    /**
     * onRequest tries these prefixes in order and takes the first that starts the request followed
     * by an underscore, so "next_milestone_reward" and "next_milestone_in" must stay ahead of
     * "next_milestone", which would otherwise catch their requests.
     */
    private static final String[] KEYS = {
        "rank_crate", "permission", "access", "schedule_line", "countdown",
        "opens_in", "closes_in", "season_start", "season_end", "open_hours", "open_days", "status",
        "next_milestone_reward", "next_milestone_in", "next_milestone", "currency_singular", "progress_spins", "virtual_keys", "physical_keys",
        "virtualkeys", "physicalkeys", "keys", "coins", "currency", "spins", "opened", "owned", "prizes", "crate"
    };
    private final GokilCrates plugin;
    /**
     * One cached placeholder map, its expiry time in epoch milliseconds and the
     * revision-plus-changes stamp it was built under.
     */
    private static final class Cached {
        final Map<String, String> values;
        final long until;
        final long stamp;
        Cached(Map<String, String> values, long until, long stamp) { this.values = values; this.until = until; this.stamp = stamp; }
    }
    // Placeholder maps per player and crate. An entry is reused only while it
    // has not expired (cache-ms) and the key revision plus the player's data
    // change counter still match the stamp it was built with.
    private final Map<String, Cached> cache = new java.util.concurrent.ConcurrentHashMap<>();

    public PapiExpansion(GokilCrates plugin) { this.plugin = plugin; }

    private Map<String, String> values(org.bukkit.OfflinePlayer p, Player online, PlayerData data, Crate c) {
        long ms = plugin.getConfig().getLong("placeholders.cache-ms", 1000L);
        // A cache-ms of zero or below turns caching off, so every request rebuilds the map.
        if (ms <= 0) { return Gui.placeholders(plugin, online, data, c); }
        // Requests with no player share the "-" slot for each crate.
        String key = (p == null ? "-" : p.getUniqueId().toString()) + "|" + c.id;
        long now = System.currentTimeMillis();
        // For example, a key revision of 7 plus 12 player changes gives a stamp of 19; any later
        // key revision or data change alters the sum and forces a rebuild.
        long stamp = plugin.keys().revision() + (data == null ? 0L : data.changes());
        Cached e = cache.get(key);
        if (e != null && e.until > now && e.stamp == stamp) { return e.values; }
        Map<String, String> fresh = Gui.placeholders(plugin, online, data, c);
        // When 5000 entries are reached, the whole cache is dropped rather than evicting single
        // entries, which keeps its size bounded.
        if (cache.size() >= 5000) { cache.clear(); }
        cache.put(key, new Cached(fresh, now + ms, stamp));
        return fresh;
    }

    /**
     * Returns true only for non-empty strings made of digits and commas, so "1,234" passes while
     * "1.5", "-3" and "" do not.
     */
    private static boolean plainNumber(String value) {
        if (value.isEmpty()) { return false; }
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if ((ch < '0' || ch > '9') && ch != ',') { return false; }
        }
        return true;
    }
    @Override public String getIdentifier() { return "gokilcrates"; }
    @Override public String getAuthor() { return "Example Studio"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer p, String params) {
        // Only matching uses the lowercased key; the crate id is cut from the original params, so
        // its case is kept.
        String key = params.toLowerCase(Locale.ROOT);
        PlayerData data = p == null ? null : plugin.data().get(p.getUniqueId());
        Player online = p == null ? null : p.getPlayer();
        // A player with no loaded data reports 0 opened.
        if (key.equals("total_opened")) { return String.valueOf(data == null ? 0L : data.totalOpened()); }
        if (key.equals("rank_crates")) { return String.valueOf(plugin.crates().rankCrates().size()); }
        if (key.equals("rank_crates_max")) {
            int cap = plugin.crates().rankLimit();
            return cap > 0 ? String.valueOf(cap) : plugin.msg().raw("placeholders.none");
        }
        if (key.equals("rank_crates_list")) {
            List<String> ids = new ArrayList<>();
            for (Crate ranked : plugin.crates().rankCrates()) { ids.add(ranked.id); }
            return ids.isEmpty() ? plugin.msg().raw("placeholders.none") : String.join(", ", ids);
        }
        for (String prefix : KEYS) {
            if (!key.startsWith(prefix + "_")) { continue; }
            // Given "keys_Vote", the prefix "keys" matches and the crate lookup receives "Vote".
            Crate crate = plugin.crates().get(params.substring(prefix.length() + 1));
            // An unknown crate yields an empty string rather than null.
            if (crate == null) { return ""; }
            String lookup = prefix.equals("virtualkeys") ? "virtual_keys" : prefix.equals("physicalkeys") ? "physical_keys" : prefix;
            String value = values(p, online, data, crate).get(lookup);
            if (value == null) { return ""; }
            // With raw-numbers enabled, grouping separators are stripped from
            // values made only of digits and commas; other values stay as they are.
            if (plugin.getConfig().getBoolean("placeholders.raw-numbers", true) && plainNumber(value)) {
                return value.replace(",", "");
            }
            return value;
        }
        // null is returned when no fixed key or prefix matches.
        return null;
    }
}
