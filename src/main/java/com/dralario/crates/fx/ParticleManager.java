/*
 * Drives all crate particle animation from one repeating timer: each tick measures frame spacing
 * to decide whether to pause, groups online players by world, advances queued one-shot bursts,
 * then plays each placed crate's ambient effect for nearby players. A per-frame particle budget is
 * shared across both passes, with bursts served first; each effect context's budget and used
 * counts carry that accounting. start must run before burst queues anything, and stop cancels the
 * timer and drops queued bursts. preview plays ambient-capable effects on a separate timer with
 * its own fixed budget.
 */
package com.dralario.crates.fx;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.CrateManager;
import com.dralario.crates.util.Tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Single animation scheduler. Runs at low cadence (default 4 ticks) and allocates a
 * global per-frame particle budget. Bursts are queued instead of each owning a scheduler.
 */
public final class ParticleManager {
    /** Hard cap on view distance. */
    private static final double MAX_RANGE = 32.0;

    /**
     * Pairs a burst with its context; tick counts elapsed ticks since queuing and grows by
     * interval each frame until it reaches the burst's duration.
     */
    private static final class Running {
        final Effects.Ctx ctx;
        final Effects.Burst burst;
        int tick;

        Running(Effects.Ctx ctx, Effects.Burst burst) {
            this.ctx = ctx;
            this.burst = burst;
        }
    }

    private final GokilCrates plugin;
    /**
     * Copy-on-write so tick can remove finished bursts while iterating and burst or preview can
     * add entries; the loop walks a snapshot.
     */
    private final List<Running> bursts = new CopyOnWriteArrayList<>();
    /**
     * Reused by near to read player positions without allocating a Location per player per frame.
     */
    private final org.bukkit.Location scratch = new org.bukkit.Location(null, 0, 0, 0);
    private Tasks.Handle task;
    private int frame;
    /**
     * These defaults are overwritten from config by start.
     */
    private int interval = 4;
    private int budget = 150;
    /**
     * Squared view range, so near compares squared distances without a square root.
     */
    private double range2 = 24 * 24;
    private double density = 0.6;
    private double pauseBelowTps = 18.0;
    // Measured server pressure: nanoTime between recent frames, smoothed.
    private long lastFrameNanos;
    /**
     * Seeded by start to the nominal frame length so the first measurements read as full speed.
     */
    private double avgFrameMs;
    private boolean paused;

    public ParticleManager(GokilCrates plugin) {
        this.plugin = plugin;
        Particles.setLogger(plugin.getLogger());
    }

    public void start() {
        // Stopping first means a restart never leaves two timers running; clearing Particles drops
        // cached name lookups and broken markers.
        stop();
        Particles.clear();
        // When disabled no timer is created, so task stays null and burst ignores requests.
        if (!plugin.getConfig().getBoolean("particles.enabled", true)) return;
        interval = Math.max(1, plugin.getConfig().getInt("particles.interval-ticks", 4));
        budget = Math.max(20, plugin.getConfig().getInt("particles.max-per-frame", 150));
        // View distance is clamped to 4..32; a configured 40 becomes 32, giving range2 1024.
        double range = Math.min(MAX_RANGE, Math.max(4, plugin.getConfig().getDouble("particles.view-distance", 24)));
        range2 = range * range;
        density = Math.max(0.1, Math.min(2.0, plugin.getConfig().getDouble("particles.density", 0.6)));
        // Not clamped: zero or below turns pausing off in measure.
        pauseBelowTps = plugin.getConfig().getDouble("particles.pause-below-tps", 18.0);
        lastFrameNanos = 0;
        avgFrameMs = interval * 50.0;
        paused = false;
        task = Tasks.globalTimer(this::tick, 20L, interval);
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
        bursts.clear();
    }

    /** Measure frame time; pause cosmetics when the effective TPS drops below the configured floor. */
    private void measure() {
        long now = System.nanoTime();
        // Zero means no previous frame exists, so the first call only records a timestamp.
        if (lastFrameNanos != 0) {
            double ms = (now - lastFrameNanos) / 1_000_000.0;
            // Exponential average that weights each new gap by 0.1.
            avgFrameMs = avgFrameMs * 0.9 + ms * 0.1;
        }
        lastFrameNanos = now;
        if (pauseBelowTps <= 0) { paused = false; return; }
        // Expected frame length / observed frame ms approximates server throughput in the 20tps space.
        double effectiveTps = Math.min(20.0, 1000.0 * interval / Math.max(1.0, avgFrameMs));
        // With interval 4 a healthy frame is 200 ms and scores 20; an average of 250 ms gives
        // 4000/250 = 16, which pauses at the default floor of 18. Resuming needs at least 19
        // (floor plus one, capped at 20), about 210 ms, so the state does not flicker around the
        // threshold.
        if (!paused && effectiveTps < pauseBelowTps) paused = true;
        else if (paused && effectiveTps >= Math.min(20.0, pauseBelowTps + 1)) paused = false;
    }

    private void tick() {
        frame++;
        measure();
        Collection<? extends Player> online = Bukkit.getOnlinePlayers();
        // With nobody online, queued bursts are discarded rather than kept for later.
        if (online.isEmpty()) {
            bursts.clear();
            return;
        }
        // Group viewers by world.
        Map<String, List<Player>> byWorld = new HashMap<>();
        // Keyed by world name to match the world names stored on crate blocks.
        for (Player p : online) byWorld.computeIfAbsent(p.getWorld().getName(), k -> new ArrayList<>()).add(p);

        int used = 0;
        // Advance bursts first so a finishing effect is not starved by the ambient pass.
        for (Running r : bursts) {
            r.ctx.viewers = near(byWorld.getOrDefault(r.ctx.w.getName(), Collections.emptyList()), r.ctx.x, r.ctx.y, r.ctx.z);
            // Each burst may use what earlier bursts left of the frame budget; used then
            // accumulates what it reported.
            r.ctx.budget = budget - used;
            r.ctx.used = 0;
            r.ctx.frame = frame;
            // Bursts with nobody in range skip drawing but still advance, so they expire on
            // schedule.
            if (!r.ctx.viewers.isEmpty()) r.burst.play(r.ctx, r.tick);
            used += r.ctx.used;
            r.tick += interval;
            // Removing the current element works because the iterator reads a snapshot.
            if (r.tick >= r.burst.duration) bursts.remove(r);
        }
        // Pause ambient cosmetics under load but let finishing bursts above complete.
        if (paused) return;

        long now = System.currentTimeMillis();
        for (CrateManager.CrateBlock cb : plugin.crates().blocks()) {
            // Once the budget is spent, the remaining crates are skipped this frame; order follows
            // blocks().
            if (used >= budget) break;
            List<Player> viewers = byWorld.get(cb.world);
            if (viewers == null) continue;
            Crate crate = plugin.crates().get(cb.crate);
            if (crate == null || !crate.particles.enabled) continue;
            List<Player> near = near(viewers, cb.x + 0.5, cb.y + 0.5, cb.z + 0.5);
            if (near.isEmpty()) continue;
            // Any viewer's world stands for the block's world, since every player in the list
            // shares that world name.
            World w = viewers.get(0).getWorld();
            // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x 37 is chunk 2
            // and x -1 is chunk -1.
            if (!w.isChunkLoaded(cb.x >> 4, cb.z >> 4)) continue;
            String effect = crate.particles.effect;
            // A scheduled crate outside its open window shows closedEffect when one is configured;
            // otherwise the normal effect stays.
            if (crate.schedule.enabled && !crate.schedule.isOpen(now) && !crate.particles.closedEffect.isEmpty()) {
                effect = crate.particles.closedEffect;
            }
            Effects.Ambient amb = Effects.AMBIENT.get(effect);
            if (amb == null || effect.equals("NONE")) continue;
            Effects.Ctx ctx = ctx(crate, w, cb.x, cb.y, cb.z, effect, false);
            ctx.viewers = near;
            ctx.budget = budget - used;
            // Animation time scales with crate speed: frame 10, interval 4 and speed 1.5 give 60.
            amb.play(ctx, frame * interval * crate.particles.speed);
            used += ctx.used;
        }
    }

    /** Viewers inside view range. Allocates only when someone is close. */
    private List<Player> near(List<Player> viewers, double cx, double cy, double cz) {
        List<Player> out = null;
        int n = viewers.size();
        for (int i = 0; i < n; i++) {
            Player p = viewers.get(i);
            p.getLocation(scratch);
            double dx = scratch.getX() - cx, dy = scratch.getY() - cy, dz = scratch.getZ() - cz;
            // A player 20 blocks away scores 400, inside the default 576.
            if (dx * dx + dy * dy + dz * dz <= range2) {
                if (out == null) out = new ArrayList<>(4);
                out.add(p);
            }
        }
        // Returns a shared empty list when nobody is close, so callers must not add to the result.
        return out == null ? Collections.emptyList() : out;
    }

    private Effects.Ctx ctx(Crate crate, World w, double x, double y, double z, String effect, boolean burst) {
        Effects.Ctx c = new Effects.Ctx();
        c.w = w;
        // Coordinates arrive as block corners, so adding 0.5 centres the effect horizontally.
        c.x = x + 0.5;
        // Effects originate above the block, raised by the configured height.
        c.y = y + 1.0 + crate.particles.height;
        c.z = z + 0.5;
        c.spec = crate.particles;
        // Explicit crate colours win; otherwise defaults depend on the effect name and whether it
        // is a burst.
        c.c1 = crate.particles.hasColor ? crate.particles.color : Effects.defaultC1(effect, burst);
        c.c2 = crate.particles.hasColor2 ? crate.particles.color2 : Effects.defaultC2(effect, burst);
        c.frame = frame;
        c.globalDensity = density;
        return c;
    }

    /** One-shot burst at an opened crate. Bursts are throttled; when full the oldest is dropped. */
    public void burst(Crate crate, org.bukkit.Location loc) {
        // A null task means the manager is stopped or disabled, so nothing is queued.
        if (task == null || loc == null || loc.getWorld() == null) return;
        String name = crate.particles.openBurst;
        if (name.isEmpty() || name.equals("NONE")) return;
        Effects.Burst b = Effects.BURSTS.get(name);
        if (b == null) return;
        // Caps the queue at 32 by evicting the oldest entry at index 0.
        if (bursts.size() >= 32) bursts.remove(0);
        bursts.add(new Running(ctx(crate, loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), name, true), b));
    }

    /** Preview a named effect at a location for a few seconds. */
    public void preview(Crate crate, org.bukkit.Location loc, String name, int seconds) {
        if (loc == null || loc.getWorld() == null) return;
        Effects.Burst b = Effects.BURSTS.get(name);
        Effects.Ambient a = Effects.AMBIENT.get(name);
        // Passing blockY-1 offsets the +1 added in ctx, so the effect starts at the location's own
        // block plus height.
        Effects.Ctx ctx = ctx(crate, loc.getWorld(), loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ(), name, b != null && a == null);
        // A name that exists only as a burst joins the shared queue and normal budget; a name
        // registered as both plays as ambient.
        if (b != null && a == null) {
            bursts.add(new Running(ctx, b));
            return;
        }
        if (a == null) return;
        // Preview runs its own short-lived loop outside the manager budget.
        final int frames = Math.max(1, seconds * 20 / Math.max(1, interval));
        // Single-element arrays let the lambda update its counter and cancel its own handle.
        final int[] counter = {0};
        Tasks.Handle[] h = new Tasks.Handle[1];
        h[0] = Tasks.globalTimer(() -> {
            List<Player> viewers = new ArrayList<>();
            // Viewers are matched by World identity here rather than by name.
            for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == ctx.w) viewers.add(p);
            ctx.viewers = near(viewers, ctx.x, ctx.y, ctx.z);
            ctx.used = 0;
            ctx.budget = 200;
            ctx.frame = counter[0];
            a.play(ctx, counter[0] * interval * crate.particles.speed);
            counter[0]++;
            // The timer cancels itself after the last frame.
            if (counter[0] >= frames) h[0].cancel();
        }, 1L, interval);
    }
}
