package com.dralario.crates.data;

import com.dralario.crates.util.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Crate data is cached in memory. Loads, saves and the background flush
 * run on a single dedicated IO thread.
 *
 * Consistency rules:
 *  - Snapshots are taken and the live data is marked clean before a save is
 *    queued on the IO thread.
 *  - On a write failure the data is re-marked dirty and retried on the
 *    next pass.
 *  - Data of players that are not cached is loaded, changed and saved in a
 *    single IO task by {@code modify()}.
 */
public final class DataManager {

    private final Plugin plugin;
    private final Storage storage;
    private final ExecutorService io;
    private final Map<UUID, PlayerData> cache = new ConcurrentHashMap<>();

    public DataManager(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
        // A single worker runs IO tasks one at a time in submission order, so a later save for a
        // player always lands after an earlier one. The thread is a daemon so it never keeps the
        // JVM alive.
        this.io = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "GokilCrates-IO");
            t.setDaemon(true);
            return t;
        });
    }

    public Storage storage() {
        return storage;
    }

    /**
     * Any throwable from the task is logged through the plugin logger and goes no further. The
     * caller gets no result and no signal of failure.
     */
    public void async(Runnable task) {
        io.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Storage task failed", t);
            }
        });
    }

    /**
     * Unlike async(), an exception here is not logged; it is held in the returned Future.
     */
    public <T> Future<T> submit(Callable<T> task) {
        return io.submit(task);
    }

    /**
     * Loads a player's data on the IO thread and waits for it up to the given
     * timeout. Returns false if loading failed or timed out.
     */
    public boolean loadBlocking(UUID uuid, String name, long timeoutMs) {
        // loadNow() logs and swallows its own errors, so a failed load only shows as a missing
        // cache entry, which is checked below. On timeout the load keeps running and may still
        // fill the cache later.
        Future<?> f = io.submit(() -> loadNow(uuid, name));
        try {
            f.get(timeoutMs, TimeUnit.MILLISECONDS);
            return cache.containsKey(uuid);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not load crate data of " + name, e);
            return false;
        }
    }

    public void loadAsync(UUID uuid, String name) {
        async(() -> loadNow(uuid, name));
    }

    private void loadNow(UUID uuid, String name) {
        // An entry that is already cached may hold unsaved changes, so it is never replaced with
        // the stored state.
        if (cache.containsKey(uuid)) {
            return;
        }
        try {
            PlayerData data = PlayerData.deserialize(uuid, name, storage.load(uuid));
            if (name != null) {
                data.name = name;
            }
            cache.put(uuid, data);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not load crate data of " + name + " (" + uuid + ")", e);
        }
    }

    /** Returns the cached data, or null if it is not loaded. */
    public PlayerData get(UUID uuid) {
        return cache.get(uuid);
    }

    public PlayerData get(Player player) {
        return cache.get(player.getUniqueId());
    }

    public boolean isLoaded(UUID uuid) {
        return cache.containsKey(uuid);
    }

    /**
     * Changes a (possibly offline) player's data. Cached data is changed on
     * Folia on the player's entity thread (or the global thread when offline),
     * otherwise on the primary thread, and marked dirty. Data that is not cached
     * is loaded, changed and saved on the IO thread.
     */
    public void modify(UUID uuid, String name, Consumer<PlayerData> change, Runnable after) {
        // On Folia, cache presence is checked again inside the task because the entry may be
        // evicted before it runs. In that case the call starts over and takes the IO path.
        if (Tasks.folia() && cache.containsKey(uuid)) {
            Player player = Bukkit.getPlayer(uuid);
            Runnable work = () -> {
                PlayerData data = cache.get(uuid);
                if (data == null) {
                    modify(uuid, name, change, after);
                    return;
                }
                change.accept(data);
                data.markDirty();
                if (after != null) {
                    after.run();
                }
            };
            if (player != null) {
                Tasks.onEntity(player, work);
            } else {
                Tasks.onGlobal(work);
            }
            return;
        }
        // Outside Folia, live data is edited directly only on the primary thread. Callers on other
        // threads go through the IO path below.
        if (Bukkit.isPrimaryThread() && cache.containsKey(uuid)) {
            PlayerData data = cache.get(uuid);
            change.accept(data);
            data.markDirty();
            if (after != null) {
                after.run();
            }
            return;
        }
        async(() -> {
            // A copy loaded here would later be overwritten by the live entry's flush, so the
            // change is handed back to the global thread to edit the live data instead.
            if (cache.containsKey(uuid)) { // joined meanwhile → edit live data
                Tasks.global(() -> modify(uuid, name, change, after));
                return;
            }
            try {
                PlayerData data = PlayerData.deserialize(uuid, name, storage.load(uuid));
                // Unlike loadNow(), a stored name is kept; the given name only fills a missing
                // one.
                if (name != null && data.name == null) {
                    data.name = name;
                }
                change.accept(data);
                // This copy is never cached, so it is written immediately instead of being marked
                // dirty.
                storage.save(uuid, data.name, data.serialize());
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Could not change offline crate data of " + uuid, e);
            }
            // after runs even when loading or saving failed.
            if (after != null) {
                Tasks.global(after);
            }
        });
    }

    /**
     * Reads a player's data from the cache or, if not cached, from storage;
     * in the latter case the consumer runs on the global thread.
     */
    public void read(UUID uuid, String name, Consumer<PlayerData> read) {
        PlayerData cached = cache.get(uuid);
        // Cached data is read in place only on the primary thread, or on any thread under Folia.
        // Data read from storage is not added to the cache.
        if (cached != null && (Tasks.folia() || Bukkit.isPrimaryThread())) {
            read.accept(cached);
            return;
        }
        async(() -> {
            PlayerData data = cache.get(uuid);
            if (data == null) {
                try {
                    data = PlayerData.deserialize(uuid, name, storage.load(uuid));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Could not read crate data of " + uuid, e);
                    // On a read failure the consumer never runs.
                    return;
                }
            }
            PlayerData result = data;
            Tasks.global(() -> read.accept(result));
        });
    }

    /**
     * Saves a player's data and evicts it from the cache (e.g. on quit).
     * If the player is online again once the save is done, the data stays
     * cached; changes made during the save are flushed right after it.
     */
    public void unload(UUID uuid) {
        PlayerData data = cache.get(uuid);
        if (data == null) {
            return;
        }
        // The snapshot is taken and the live data cleaned before queueing. The IO thread then
        // writes a detached copy, and any change made meanwhile marks the live data dirty again.
        PlayerData snapshot = data.snapshot();
        String name = data.name;
        data.clean();
        async(() -> {
            boolean saved = true;
            try {
                storage.save(uuid, name, snapshot.serialize());
            } catch (Exception e) {
                saved = false;
                plugin.getLogger().log(Level.SEVERE,
                        "Could not save crate data of " + name + "; keeping it in memory and retrying", e);
            }
            boolean ok = saved;
            Tasks.global(() -> {
                // After a failed write the data stays cached and dirty, so the next saveDirty()
                // retries it.
                if (!ok) {
                    data.markDirty();
                    return;
                }
                if (Bukkit.getPlayer(uuid) != null) {
                    // The player rejoined; keep the data cached.
                    return;
                }
                // The removed entry may be a different object than data if it was evicted and
                // reloaded during the save.
                PlayerData current = cache.remove(uuid);
                if (current != null && current.dirty()) {
                    // Changed during the save; flush the newer state as well.
                    PlayerData after = current.snapshot();
                    current.clean();
                    async(() -> {
                        try {
                            storage.save(uuid, after.name, after.serialize());
                        } catch (Exception e) {
                            plugin.getLogger().log(Level.SEVERE, "Could not save crate data of " + current.name, e);
                            // Cached and dirty again, so the next saveDirty() retries it.
                            Tasks.global(() -> {
                                cache.putIfAbsent(uuid, current);
                                current.markDirty();
                            });
                        }
                    });
                }
            });
        });
    }

    /** Saves all dirty data and evicts stale data of offline players. */
    public void saveDirty() {
        List<Object[]> batch = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (PlayerData data : new ArrayList<>(cache.values())) {
            if (!data.dirty()) {
                // Players nobody touches anymore shouldn't pile up in memory;
                // they reload quickly enough when needed again.
                if (Bukkit.getPlayer(data.uuid) == null && now - data.loadedAt > 60_000L) {
                    cache.remove(data.uuid);
                }
                continue;
            }
            // Row layout: uuid, name, detached snapshot to write, and the live object to re-mark
            // dirty if the write fails.
            batch.add(new Object[]{data.uuid, data.name, data.snapshot(), data});
            data.clean(); // re-marked dirty on write errors or new mutations
        }
        if (batch.isEmpty()) {
            return;
        }
        async(() -> {
            for (Object[] row : batch) {
                try {
                    storage.save((UUID) row[0], (String) row[1], ((PlayerData) row[2]).serialize());
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE,
                            "Could not save crate data of " + row[1] + "; retrying later", e);
                    Tasks.global(((PlayerData) row[3])::markDirty);
                }
            }
        });
    }

    /** Saves all cached data, waits for the IO thread and closes the storage. */
    public void shutdown() {
        // Marking everything dirty makes saveDirty() queue every entry, and it keeps the eviction
        // branch from dropping data unsaved.
        for (PlayerData data : cache.values()) {
            data.markDirty();
        }
        saveDirty();
        // This is called after saveDirty() so the final batch is already queued. Tasks already
        // queued still run after shutdown().
        io.shutdown();
        try {
            if (!io.awaitTermination(15, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Storage did not finish within 15s");
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // Storage is closed only after the wait, so queued saves can still use it.
        storage.close();
        cache.clear();
    }
}
