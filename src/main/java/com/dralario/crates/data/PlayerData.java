/*
 * Holds one player's crate counters, owned rewards and shop purchase counts in concurrent maps,
 * and converts them to and from the YAML text that storage reads and writes. Crate, reward and
 * shop names are lower-cased before use as map keys, and the counter maps hold no zero or negative
 * values, so a missing entry means zero. Every setter, adder and clear method calls markDirty().
 * The save paths snapshot() the data, clean() it and serialize the snapshot, marking the data
 * dirty again when a write fails.
 */
package com.dralario.crates.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One player's complete crate data — the unit of storage. Backed by
 * concurrent maps.
 */
public final class PlayerData {

    public final UUID uuid;
    /**
     * Public and assigned directly by DataManager; setting it does not mark the data dirty.
     */
    public String name;

    /**
     * Maps lower-cased crate names to positive counts; pending maps lower-cased tokens instead.
     */
    private final Map<String, Long> keys = new ConcurrentHashMap<>();
    private final Map<String, Long> spins = new ConcurrentHashMap<>();
    private final Map<String, Long> opened = new ConcurrentHashMap<>();
    private final Map<String, Long> coins = new ConcurrentHashMap<>();
    private final Map<String, Long> pending = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> owned = new ConcurrentHashMap<>();
    /**
     * Crate name to shop name to purchase count, all lower-cased.
     */
    private final Map<String, Map<String, Integer>> purchases = new ConcurrentHashMap<>();

    /**
     * Volatile so a flag set on a server thread is seen by the IO thread and the reverse.
     */
    private volatile boolean dirty;
    // Bumped on every markDirty().
    private volatile long changes;
    /**
     * Time of construction in milliseconds. DataManager evicts clean data of offline players once
     * it is over 60 seconds old, and each snapshot gets its own new value.
     */
    public final transient long loadedAt = System.currentTimeMillis();

    public PlayerData(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    /** Detached copy of the current state, including the nested sets and maps. */
    public PlayerData snapshot() {
        // The copy starts clean with a zero change count, so only the contents carry over.
        PlayerData c = new PlayerData(uuid, name);
        c.keys.putAll(keys);
        c.spins.putAll(spins);
        c.opened.putAll(opened);
        c.coins.putAll(coins);
        c.pending.putAll(pending);
        // Inner sets and maps are copied too, so edits to the live data do not change a snapshot
        // that the IO thread is serializing.
        for (Map.Entry<String, Set<String>> e : owned.entrySet()) {
            c.owned.put(e.getKey(), copy(e.getValue()));
        }
        for (Map.Entry<String, Map<String, Integer>> e : purchases.entrySet()) {
            c.purchases.put(e.getKey(), new ConcurrentHashMap<>(e.getValue()));
        }
        return c;
    }

    private static Set<String> copy(Set<String> src) {
        Set<String> s = ConcurrentHashMap.newKeySet();
        s.addAll(src);
        return s;
    }

    /*
     * Map keys are stored in lower case.
     */
    private static String key(String crate) {
        // Locale.ROOT makes lower-casing independent of the server's default locale.
        return crate.toLowerCase(Locale.ROOT);
    }

    // --- virtual keys ---

    public long keys(String crate) {
        return keys.getOrDefault(key(crate), 0L);
    }

    public void setKeys(String crate, long amount) {
        put(keys, crate, Math.max(0L, amount));
    }

    public void addKeys(String crate, long amount) {
        // A negative amount subtracts, and the result is clamped at zero; for example 3 keys plus
        // -5 gives setKeys(-2), which stores 0 and so removes the entry.
        setKeys(crate, keys(crate) + amount);
    }

    // --- spin counters ---

    public long spins(String crate) {
        return spins.getOrDefault(key(crate), 0L);
    }

    public void setSpins(String crate, long amount) {
        put(spins, crate, Math.max(0L, amount));
    }

    // --- lifetime stats ---

    /** Lifetime opens of one crate (kept apart from the spin counter). */
    public long opened(String crate) {
        return opened.getOrDefault(key(crate), 0L);
    }

    public void setOpened(String crate, long amount) {
        put(opened, crate, Math.max(0L, amount));
    }

    public long totalOpened() {
        long sum = 0;
        for (long v : opened.values()) {
            sum += v;
        }
        return sum;
    }

    // --- coins ---

    public long coins(String crate) {
        return coins.getOrDefault(key(crate), 0L);
    }

    public void setCoins(String crate, long amount) {
        put(coins, crate, Math.max(0L, amount));
    }

    public void addCoins(String crate, long amount) {
        setCoins(crate, coins(crate) + amount);
    }

    // --- pending physical rewards ---

    public Map<String, Long> pendingPhysical() {
        // Returns the live map itself, so edits made through it skip put(): keys are not
        // lower-cased and the data is not marked dirty.
        return pending;
    }

    public void addPending(String token, long amount) {
        // For example, pending 2 plus -3 clamps to 0, and put() then removes the token.
        put(pending, token, Math.max(0L, pending.getOrDefault(key(token), 0L) + amount));
    }

    public void clearPending() {
        pending.clear();
        markDirty();
    }

    // --- owned rewards per crate ---

    public boolean owns(String crate, String reward) {
        Set<String> set = owned.get(key(crate));
        return set != null && set.contains(reward.toLowerCase(Locale.ROOT));
    }

    public void setOwned(String crate, String reward, boolean yes) {
        // The set is created even when removing a reward; serialize() skips empty sets, so that
        // leaves nothing in the stored text.
        Set<String> set = owned.computeIfAbsent(key(crate), k -> ConcurrentHashMap.newKeySet());
        if (yes) {
            set.add(reward.toLowerCase(Locale.ROOT));
        } else {
            set.remove(reward.toLowerCase(Locale.ROOT));
        }
        markDirty();
    }

    public int ownedCount(String crate) {
        Set<String> set = owned.get(key(crate));
        return set == null ? 0 : set.size();
    }

    /** Resets all owned rewards of a crate. */
    public void clearOwned(String crate) {
        owned.remove(key(crate));
        markDirty();
    }

    // --- shop purchase counters ---

    public int purchases(String crate, String shop) {
        Map<String, Integer> m = purchases.get(key(crate));
        return m == null ? 0 : m.getOrDefault(shop.toLowerCase(Locale.ROOT), 0);
    }

    public void addPurchase(String crate, String shop) {
        // merge starts a new shop at 1 and otherwise adds 1.
        purchases.computeIfAbsent(key(crate), k -> new ConcurrentHashMap<>())
                .merge(shop.toLowerCase(Locale.ROOT), 1, Integer::sum);
        markDirty();
    }

    public void clearPurchases(String crate) {
        purchases.remove(key(crate));
        markDirty();
    }

    // --- dirty tracking ---

    private void put(Map<String, Long> map, String crate, long value) {
        // A zero value removes the entry rather than storing it. The data is marked dirty even
        // when the value is unchanged.
        if (value == 0L) {
            map.remove(key(crate));
        } else {
            map.put(key(crate), value);
        }
        markDirty();
    }

    public boolean dirty() {
        return dirty;
    }

    public void clean() {
        // Resets only the flag; the change counter keeps counting.
        dirty = false;
    }

    public void markDirty() {
        dirty = true;
        changes++;
    }

    public long changes() {
        return changes;
    }

    // --- serialization ---

    public String serialize() {
        // Map entries become dotted paths, which YamlConfiguration stores as nested sections; for
        // example coins for crate "vote" becomes coins.vote.
        YamlConfiguration y = new YamlConfiguration();
        y.set("name", name);
        write(y, "keys", keys);
        write(y, "spins", spins);
        write(y, "opened", opened);
        write(y, "coins", coins);
        write(y, "pending-physical", pending);
        for (Map.Entry<String, Set<String>> e : owned.entrySet()) {
            if (!e.getValue().isEmpty()) {
                y.set("owned." + e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        for (Map.Entry<String, Map<String, Integer>> e : purchases.entrySet()) {
            for (Map.Entry<String, Integer> p : e.getValue().entrySet()) {
                y.set("purchases." + e.getKey() + "." + p.getKey(), p.getValue());
            }
        }
        return y.saveToString();
    }

    private static void write(YamlConfiguration y, String section, Map<String, Long> map) {
        for (Map.Entry<String, Long> e : map.entrySet()) {
            y.set(section + "." + e.getKey(), e.getValue());
        }
    }

    /**
     * A non-null name argument takes priority, and the stored name is used only when the argument
     * is null.
     */
    public static PlayerData deserialize(UUID uuid, String name, String yaml) {
        PlayerData d = new PlayerData(uuid, name);
        // Null or empty text, as for a player without a stored row, gives fresh empty data.
        if (yaml == null || yaml.isEmpty()) {
            return d;
        }
        YamlConfiguration y = new YamlConfiguration();
        // DataManager catches the resulting exception and logs it, so loadNow leaves the player
        // uncached and modify writes nothing for that player.
        try {
            y.loadFromString(yaml);
        } catch (InvalidConfigurationException e) {
            // Never wipe or overwrite data that cannot be read.
            throw new IllegalStateException("Corrupt data for " + uuid + ": " + e.getMessage(), e);
        }
        if (d.name == null) {
            d.name = y.getString("name");
        }
        read(y, "keys", d.keys);
        read(y, "spins", d.spins);
        read(y, "opened", d.opened);
        read(y, "coins", d.coins);
        read(y, "pending-physical", d.pending);
        ConfigurationSection ownedSec = y.getConfigurationSection("owned");
        if (ownedSec != null) {
            for (String crate : ownedSec.getKeys(false)) {
                Set<String> set = ConcurrentHashMap.newKeySet();
                for (String r : ownedSec.getStringList(crate)) {
                    set.add(r.toLowerCase(Locale.ROOT));
                }
                d.owned.put(crate.toLowerCase(Locale.ROOT), set);
            }
        }
        ConfigurationSection shopSec = y.getConfigurationSection("purchases");
        if (shopSec != null) {
            for (String crate : shopSec.getKeys(false)) {
                ConfigurationSection inner = shopSec.getConfigurationSection(crate);
                // A value under purchases that is not a section is skipped.
                if (inner == null) {
                    continue;
                }
                Map<String, Integer> m = new ConcurrentHashMap<>();
                for (String shop : inner.getKeys(false)) {
                    // getInt gives 0 for a missing or non-numeric value, and unlike read() this
                    // loop keeps zeros.
                    m.put(shop.toLowerCase(Locale.ROOT), inner.getInt(shop));
                }
                d.purchases.put(crate.toLowerCase(Locale.ROOT), m);
            }
        }
        return d;
    }

    private static void read(YamlConfiguration y, String section, Map<String, Long> map) {
        ConfigurationSection sec = y.getConfigurationSection(section);
        if (sec == null) {
            return;
        }
        for (String crate : sec.getKeys(false)) {
            // getLong gives 0 for a value that is not a number, and such entries are skipped like
            // real zeros.
            long v = sec.getLong(crate);
            if (v != 0L) {
                map.put(crate.toLowerCase(Locale.ROOT), v);
            }
        }
    }
}
