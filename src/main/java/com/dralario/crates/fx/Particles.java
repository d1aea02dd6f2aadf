package com.dralario.crates.fx;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Cross-version particle resolution. Particle names differ between server versions,
 * and some lookups throw at runtime. Everything here resolves lazily, caches, and
 * degrades to a safe fallback so no effect can break a tick loop.
 */
public final class Particles {
    private Particles() {}

    /**
     * Failed lookups are cached as Optional.empty, because ConcurrentHashMap cannot hold null and
     * unknown names should not be resolved again every frame.
     */
    private static final Map<String, Optional<Particle>> CACHE = new ConcurrentHashMap<>();
    /** Particles that threw once are remembered so a broken effect cannot fail every frame. */
    private static final Map<Particle, Boolean> BROKEN = new ConcurrentHashMap<>();
    private static Logger log;

    public static void setLogger(Logger logger) { log = logger; }

    public static void clear() { CACHE.clear(); BROKEN.clear(); }

    /** First particle that resolves and is usable; null when none of the names exist here. */
    public static Particle get(String... names) {
        for (String name : names) {
            if (name == null || name.isEmpty()) continue;
            Optional<Particle> v = CACHE.computeIfAbsent(name, Particles::resolve);
            // A particle marked broken is skipped, so the next name in the list is tried.
            if (v.isPresent() && !BROKEN.containsKey(v.get())) return v.get();
        }
        return null;
    }

    private static Optional<Particle> resolve(String name) {
        // 1) Enum constant.
        try { return Optional.of(Particle.valueOf(name)); } catch (Throwable ignored) { }
        // 2) Registry, namespaced lowercase. Absence is a normal allowed outcome.
        try {
            // Reflection lets this class load on servers that have no Registry.
            Class<?> regCl = Class.forName("org.bukkit.Registry");
            Object reg = regCl.getField("PARTICLE_TYPE").get(null);
            Object value = reg.getClass().getMethod("get", org.bukkit.NamespacedKey.class)
                    .invoke(reg, org.bukkit.NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
            if (value instanceof Particle) return Optional.of((Particle) value);
        } catch (Throwable ignored) { }
        return Optional.empty();
    }

    /** Dust particle under either its newer or its older name. */
    public static Particle dust() { return get("DUST", "REDSTONE"); }

    /**
     * Spawn safely. Handles viewer scoping and data types, and marks a particle broken
     * once it has thrown. Returns true when the spawn call itself did not throw.
     */
    public static boolean spawn(World world, List<Player> viewers, Particle p, double x, double y, double z,
                                int count, double ox, double oy, double oz, double extra,
                                Color c1, Color c2, float size) {
        if (p == null || world == null) return false;
        try {
            // The particle's data type decides which payload must go with the spawn call; sending
            // the wrong type throws.
            Class<?> dt = p.getDataType();
            Object data = null;
            if (dt == Void.class || dt == void.class) {
                data = null;
            } else if (dt == Particle.DustOptions.class) {
                // A missing colour falls back to white rather than failing the spawn.
                data = new Particle.DustOptions(c1 == null ? Color.WHITE : c1, size);
            } else if (dt == Particle.DustTransition.class) {
                data = new Particle.DustTransition(c1 == null ? Color.WHITE : c1, c2 == null ? Color.WHITE : c2, size);
            } else if (dt == Color.class) {
                data = c1 == null ? Color.WHITE : c1;
            } else if (dt == Float.class || dt == float.class) {
                // Float data; 1.0 is used as a neutral value.
                data = 1.0f;
            } else if (dt == Integer.class || dt == int.class) {
                data = 0;
            } else {
                // Other data types (e.g. block data) are not supported; skip safely.
                return false;
            }
            // With a viewer list, only those players receive the particle; an empty list sends
            // nothing but still returns true. A null list spawns it for the whole world.
            if (viewers != null) {
                for (int i = 0, n = viewers.size(); i < n; i++) {
                    Player vp = viewers.get(i);
                    if (data == null) vp.spawnParticle(p, x, y, z, count, ox, oy, oz, extra);
                    else vp.spawnParticle(p, x, y, z, count, ox, oy, oz, extra, data);
                }
            } else {
                if (data == null) world.spawnParticle(p, x, y, z, count, ox, oy, oz, extra);
                else world.spawnParticle(p, x, y, z, count, ox, oy, oz, extra, data);
            }
            return true;
        } catch (Throwable t) {
            // Once marked, get() stops returning this particle until clear() runs.
            BROKEN.put(p, true);
            if (log != null) log.warning("Particle " + p + " is not usable on this server ("
                    + t.getClass().getSimpleName() + "), it will be skipped.");
            return false;
        }
    }
}
