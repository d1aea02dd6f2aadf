package com.dralario.crates.util;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * One scheduling API for Bukkit and Folia, resolved reflectively so the plugin still loads on
 * plain Bukkit/Spigot/Paper and on Folia's region scheduler.
 *
 * Folia has no main thread: plugins schedule onto whichever <b>region</b> or <b>entity</b> thread
 * owns some work. This class makes the choice:
 *
 * <ul>
 *   <li><b>at(location, ...)</b> - block changes, particles and spawns at a world position.</li>
 *   <li><b>entity(entity, ...)</b> - player commands, messages and anything touching one entity.</li>
 *   <li><b>global(...)</b> - work with no single place or entity owner.</li>
 *   <li><b>onRegion / onEntity</b> - run inline when already on the right thread, else deferred.</li>
 * </ul>
 */
public final class Tasks {

    private static final String PKG = "io.papermc.paper.threadedregions.scheduler.";

    /** A cancellable scheduled task handle. */
    public interface Handle {
        void cancel();
    }

    /**
     * Set by init. Before init runs, folia is false and the Bukkit paths receive a null plugin.
     */
    private static Plugin plugin;
    private static boolean folia;

    // Resolved reflection targets for the Folia API, or null on Bukkit.
    private static Object global, region;
    private static Method gRun, gLater, gTimer;
    private static Method rRun, rLater, rTimer;
    private static Method eRun, eLater, eTimer;
    private static Method entityScheduler;
    private static Method taskCancel;
    private static Method ownsEntity, ownsLocation, isGlobalThread;

    private Tasks() {}

    /**
     * Detects the runtime and caches the Folia scheduler API handles. Throws when Folia is
     * present but its scheduler API cannot be resolved.
     */
    public static void init(Plugin owner) {
        plugin = owner;
        // This property forces the Folia path without RegionizedServer. It still throws below if
        // the scheduler classes are absent.
        boolean wantFolia = Boolean.getBoolean("gokilcrates.test-region-schedulers");
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            wantFolia = true;
        } catch (ClassNotFoundException ignored) {
            // Not Folia.
        }

        // Stays false until every handle below has resolved. A partial lookup therefore throws
        // rather than leaving a half-set Folia mode.
        folia = false;
        if (!wantFolia) {
            return;
        }
        try {
            Class<?> globalClass = Class.forName(PKG + "GlobalRegionScheduler");
            Class<?> regionClass = Class.forName(PKG + "RegionScheduler");
            Class<?> entityClass = Class.forName(PKG + "EntityScheduler");

            // The global and region schedulers are fetched once and reused. Entity schedulers are
            // per entity, so only the getter method is cached for them.
            global = Bukkit.class.getMethod("getGlobalRegionScheduler").invoke(null);
            region = Bukkit.class.getMethod("getRegionScheduler").invoke(null);

            gRun = globalClass.getMethod("run", Plugin.class, Consumer.class);
            gLater = globalClass.getMethod("runDelayed", Plugin.class, Consumer.class, long.class);
            gTimer = globalClass.getMethod("runAtFixedRate", Plugin.class, Consumer.class,
                    long.class, long.class);

            rRun = regionClass.getMethod("run", Plugin.class, Location.class, Consumer.class);
            rLater = regionClass.getMethod("runDelayed", Plugin.class, Location.class,
                    Consumer.class, long.class);
            rTimer = regionClass.getMethod("runAtFixedRate", Plugin.class, Location.class,
                    Consumer.class, long.class, long.class);

            // Entity scheduling takes an extra "retired" Runnable, which runs instead of the task
            // when the entity is removed first.
            eRun = entityClass.getMethod("run", Plugin.class, Consumer.class, Runnable.class);
            eLater = entityClass.getMethod("runDelayed", Plugin.class, Consumer.class, Runnable.class,
                    long.class);
            eTimer = entityClass.getMethod("runAtFixedRate", Plugin.class, Consumer.class,
                    Runnable.class, long.class, long.class);
            entityScheduler = Entity.class.getMethod("getScheduler");

            Class<?> task = Class.forName(PKG + "ScheduledTask");
            taskCancel = task.getMethod("cancel");

            ownsEntity = Bukkit.class.getMethod("isOwnedByCurrentRegion", Entity.class);
            ownsLocation = Bukkit.class.getMethod("isOwnedByCurrentRegion", Location.class);
            isGlobalThread = Bukkit.class.getMethod("isGlobalTickThread");

            folia = true;
            plugin.getLogger().info("Folia detected: using region schedulers.");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("This Folia version has an unknown scheduler API", e);
        }
    }

    public static boolean folia() {
        return folia;
    }

    // ------------------------------------------------------------------ global thread

    /** Runs on the global thread (Folia) or the main tick (Bukkit). */
    public static void global(Runnable task) {
        if (folia) {
            call(gRun, global, plugin, once(task));
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public static Handle globalLater(Runnable task, long delayTicks) {
        if (folia) {
            // Folia's delayed and fixed-rate methods reject delays below one tick, so 0 or
            // negative becomes 1 there. The Bukkit path passes the value through unchanged.
            return handle(call(gLater, global, plugin, once(task), Math.max(1L, delayTicks)));
        }
        return handle(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
    }

    /** Repeats on the global thread. The returned handle works on both platforms. */
    public static Handle globalTimer(Runnable task, long delayTicks, long periodTicks) {
        if (folia) {
            return handle(call(gTimer, global, plugin, once(task),
                    Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
        }
        return handle(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    /** Runs inline when already on the global thread, otherwise defers. */
    public static void onGlobal(Runnable task) {
        boolean onThread;
        try {
            // On Bukkit the primary thread plays the role of the global thread. If the reflective
            // check fails, the task is deferred rather than run on a thread that may be wrong.
            onThread = folia ? (Boolean) isGlobalThread.invoke(null) : Bukkit.isPrimaryThread();
        } catch (ReflectiveOperationException e) {
            onThread = false;
        }
        if (onThread) {
            task.run();
        } else {
            global(task);
        }
    }

    // ------------------------------------------------------------------ region thread

    /**
     * Runs on the thread owning {@code location}. Use for block changes, particles and spawns.
     */
    public static void at(Location location, Runnable task) {
        if (folia) {
            call(rRun, region, plugin, location, once(task));
        } else {
            // Bukkit has a single main thread, so the location is ignored here.
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Runs inline when already on {@code location}'s region thread, otherwise defers. */
    public static void onRegion(Location location, Runnable task) {
        // test returns false on any failure, so a failed ownership check defers the task instead
        // of running it inline.
        if (folia ? test(ownsLocation, location) : Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            at(location, task);
        }
    }

    // ------------------------------------------------------------------ entity thread

    /**
     * Runs on {@code entity}'s owning thread. Use for anything reading or writing one target's
     * state: player commands, messages, teleports. On Bukkit everything is the main thread anyway.
     * No {@code retired} callback is passed.
     */
    public static void entity(Entity target, Runnable task) {
        if (folia) {
            // The entity scheduler is resolved on every call, because each entity owns its own
            // scheduler.
            call(eRun, call(entityScheduler, target), plugin, once(task), (Runnable) null);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    public static Handle entityLater(Entity target, Runnable task, long delayTicks) {
        if (folia) {
            return handle(call(eLater, call(entityScheduler, target), plugin, once(task),
                    (Runnable) null, Math.max(1L, delayTicks)));
        }
        return handle(Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks));
    }

    public static Handle entityTimer(Entity target, Runnable task, long delayTicks, long periodTicks) {
        if (folia) {
            return handle(call(eTimer, call(entityScheduler, target), plugin, once(task),
                    (Runnable) null, Math.max(1L, delayTicks), Math.max(1L, periodTicks)));
        }
        return handle(Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks));
    }

    /** Runs inline when already on the entity's thread, otherwise defers. */
    public static void onEntity(Entity target, Runnable task) {
        if (folia ? test(ownsEntity, target) : Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            entity(target, task);
        }
    }

    // Folia task signatures take a consumer (that ignores the task argument).

    private static Consumer<Object> once(Runnable task) {
        // Folia passes the ScheduledTask to the consumer. It is discarded, so a task cannot cancel
        // itself through this adapter.
        return ignoredTask -> task.run();
    }

    /**
     * call returns Object, so every Folia result lands in this overload, while Bukkit results pick
     * the BukkitTask one.
     */
    private static Handle handle(Object task) {
        return () -> {
            // A null task means nothing was scheduled, for example an entity scheduler refusing a
            // removed entity. Cancel then does nothing.
            if (task == null) {
                return;
            }
            try {
                taskCancel.invoke(task);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static Handle handle(BukkitTask task) {
        return task::cancel;
    }

    private static Object call(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            // The cause is unwrapped so the exception thrown inside the scheduler call surfaces,
            // not the reflection wrapper.
            throw new IllegalStateException("Could not schedule a task",
                    e.getCause() != null ? e.getCause() : e);
        }
    }

    private static boolean test(Method method, Object arg) {
        try {
            return (Boolean) method.invoke(null, arg);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
