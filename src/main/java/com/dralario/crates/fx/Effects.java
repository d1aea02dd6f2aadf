package com.dralario.crates.fx;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The particle effects behind a crate: "ambient" animations that loop
 * around the crate, and "bursts" that play for a fixed number of ticks.
 *
 * <p>Animations are registered in {@link #AMBIENT} and {@link #BURSTS}. Each
 * one is a lambda handed a {@link Ctx} of drawing primitives that keeps
 * particle density in one knob.
 */
public final class Effects {

  private Effects() {}

  /** A callback that emits one frame of particles from a {@link Ctx}. */
  public interface Ambient {

    /**
     * Emits one frame of particles.
     *
     * @param ctx the drawing context, already positioned and coloured
     * @param t   the animation time
     */
    void play(Ctx ctx, double t);
  }

  /** An {@link Ambient} paired with a duration. */
  public static final class Burst {

    /** How many ticks the burst plays for. */
    public final int duration;
    final Ambient step;

    /**
     * @param duration how many ticks the burst plays for
     * @param step     the frame callback
     */
    Burst(int duration, Ambient step) {
      this.duration = duration;
      this.step = step;
    }

    /**
     * Emits one frame of the burst and forwards to the backing step.
     *
     * @param ctx the drawing context
     * @param t   the current tick within the burst
     */
    public void play(Ctx ctx, int t) {
      step.play(ctx, t);
    }
  }

  /** Display metadata for an effect. */
  public static final class Info {

    public final String name;
    public final String description;
    public final Material icon;
    /** Default first colour, packed RGB. */
    public final int c1;
    /** Default second colour, packed RGB. */
    public final int c2;

    /**
     * @param name        the effect name
     * @param description a short human description
     * @param icon        the GUI icon material
     * @param c1          default first colour, packed RGB
     * @param c2          default second colour, packed RGB
     */
    Info(String name, String description, Material icon, int c1, int c2) {
      this.name = name;
      this.description = description;
      this.icon = icon;
      this.c1 = c1;
      this.c2 = c2;
    }
  }

  /** Effect name to ambient step, in a stable order. */
  public static final Map<String, Ambient> AMBIENT = new LinkedHashMap<String, Ambient>();

  /** Effect name to burst, in a stable order. */
  public static final Map<String, Burst> BURSTS = new LinkedHashMap<String, Burst>();

  /** Ambient display metadata, in a stable order. */
  public static final Map<String, Info> INFO = new LinkedHashMap<String, Info>();

  /** Burst display metadata, in a stable order. */
  public static final Map<String, Info> BURST_INFO = new LinkedHashMap<String, Info>();

  private static final double TAU = Math.PI * 2;
  private static final Color GOLD = Color.fromRGB(0xffd24a);

  /**
   * Spawns particles for one animation frame, charging each spawn to
   * {@link #budget}. Every tunable is a mutable field, not a method argument.
   */
  public static final class Ctx {

    public World w;
    public List<Player> viewers;
    public double x;
    public double y;
    public double z;
    public ParticleSpec spec;
    public Color c1;
    public Color c2;
    /** Default particle. */
    public Particle main;
    public int frame;
    /** Particle budget; spawning stops once {@link #used} reaches it. */
    public int budget;
    /**
     * This counts particles charged this frame. The budget is checked before a spawn, but a
     * multi-count spawn then adds its whole count. For example, at used 95 and budget 100, a spawn
     * of 40 leaves used at 135.
     */
    public int used;
    /** Global particle-density multiplier. */
    public double globalDensity = 1.0;

    /** The effect radius from the spec. */
    double r() {
      return spec.radius;
    }

    /**
     * Picks the spec's own {@code particle} if it is set and known, otherwise
     * looks up the given names.
     */
    Particle pick(String... names) {
      // spec.particle is dereferenced here, so it must be non-null. The override only reaches
      // effects that go through pick. Direct Particles.get calls, such as every burst, the
      // CHRISTMAS star and the SOUL, WAX_ON and SMOKE extras, ignore it.
      if (!spec.particle.isEmpty()) {
        final Particle forced = Particles.get(spec.particle);
        if (forced != null) return forced;
      }
      return Particles.get(names);
    }

    /**
     * Scales a "full at 1.0" particle count by the crate's density and the
     * global multiplier; every count goes through this, so {@code density}
     * scales all of them.
     *
     * @param count the nominal particle count at density 1.0
     * @return the scaled count, never below 1
     */
    int n(int count) {
      // Every count is multiplied by both density knobs and rounded. For example, 12 at density
      // 0.5 and global 1.0 gives 6, and 12 at density 0.02 gives 0.24, which rounds to 0 and is
      // clamped to 1. The clamp keeps an effect visible at any density. It also keeps every "/
      // pts", "/ ring" and "% ring" in the animations from dividing by zero.
      return Math.max(1, (int) Math.round(count * spec.density * globalDensity));
    }

    /** True once this frame's budget has been spent. */
    boolean full() {
      return used >= budget;
    }

    /** Draws one coloured dust particle at the default size. */
    void dust(Color color, double px, double py, double pz) {
      dust(color, px, py, pz, spec.size);
    }

    /**
     * Draws one coloured dust particle, charging the budget.
     *
     * @param color the dust colour
     * @param px    world x
     * @param py    world y
     * @param pz    world z
     * @param size  the dust size
     */
    void dust(Color color, double px, double py, double pz, float size) {
      if (full()) return;
      if (Particles.spawn(
          w,
          viewers,
          Particles.dust(),
          px,
          py,
          pz,
          1,
          0,
          0,
          0,
          0,
          color,
          color,
          size)) {
        // The budget is charged only when Particles.spawn reports success, so failed spawns do not
        // use up the frame.
        used++;
      }
    }

    /** Emits a single no-spread particle of the given type. */
    void p(Particle type, double px, double py, double pz) {
      p(type, px, py, pz, 1, 0, 0, 0, 0);
    }

    /**
     * Emits particles of the given type; a null type falls back to a dust
     * particle in the first colour. Charges the budget by
     * {@code max(1, count)}.
     */
    void p(
        Particle type,
        double px,
        double py,
        double pz,
        int count,
        double ox,
        double oy,
        double oz,
        double speed) {
      if (full()) return;
      // Particles.get and pick can return null when a name is unknown on this server. In that case
      // one c1 dust is drawn at the point instead, and the spawn count is ignored.
      if (type == null) {
        dust(c1, px, py, pz);
        return;
      }
      if (Particles.spawn(w, viewers, type, px, py, pz, count, ox, oy, oz, speed, c1, c2,
          spec.size)) {
        used += Math.max(1, count);
      }
    }

    /** Emits a single moving particle with a direction and speed. */
    void move(
        Particle type,
        double px,
        double py,
        double pz,
        double dx,
        double dy,
        double dz,
        double speed) {
      // A count of 0 makes the spawn treat the offsets as a direction and speed as its multiplier,
      // instead of a random spread. The budget is still charged 1 through max(1, count).
      p(type, px, py, pz, 0, dx, dy, dz, speed);
    }
  }

  static {

    // ambient effects

    ambient("HALO", "A glowing ring floating above the crate", Material.GOLD_NUGGET,
        0xffd36e, 0xff8a3c,
        (c, t) -> {
          // The beads rotate with t, while the END_ROD spark uses frame as its cadence, appearing
          // every fourth frame at a random angle.
          final int beads = c.n(12);
          final double o = t * 0.06;
          for (int i = 0; i < beads; i++) {
            final double a = o + (TAU * i / beads);
            c.dust(i % 2 == 0 ? c.c1 : c.c2, c.x + c.r() * 0.7 * Math.cos(a), c.y + 0.45,
                c.z + c.r() * 0.7 * Math.sin(a));
          }
          if (c.frame % 4 == 0) {
            final double a = rnd() * TAU;
            c.p(
                c.pick("END_ROD"),
                c.x + c.r() * 0.7 * Math.cos(a),
                c.y + 0.45,
                c.z + c.r() * 0.7 * Math.sin(a));
          }
        });

    ambient(
        "DOUBLE_HELIX",
        "Two coloured strands twisting up the crate",
        Material.TWISTING_VINES,
        0x6ee7ff,
        0xb46eff,
        (c, t) -> {
          final int pts = c.n(6);
          for (int strand = 0; strand < 2; strand++) {
            for (int i = 0; i < pts; i++) {
              // Points are spaced evenly along the strand and wrap at the top. Each one climbs
              // from c.y - 1 to c.y + 1.2 over 50 units of t. The second strand is offset by half
              // a turn.
              final double u = (t * 0.02 + (double) i / pts) % 1.0;
              final double y = u * 2.2;
              final double a = y * TAU + strand * Math.PI + t * 0.05;
              c.dust(
                  strand == 0 ? c.c1 : c.c2,
                  c.x + c.r() * Math.cos(a),
                  c.y - 1 + y,
                  c.z + c.r() * Math.sin(a));
            }
          }
        });

    ambient(
        "SPIRAL",
        "A flame spiral rising around the crate",
        Material.BLAZE_POWDER,
        0xff9a3c,
        0xffd36e,
        (c, t) -> {
          final Particle p = c.pick("FLAME");
          final int pts = c.n(4);
          for (int i = 0; i < pts; i++) {
            final double u = (t * 0.015 + (double) i / pts) % 1.0;
            final double y = u * 2.4;
            // The radius narrows from the full radius at the bottom to 0.3 of it at the top. One
            // climb takes about 66.7 units of t.
            final double rk = c.r() * (1 - u * 0.7);
            final double a = y * 6 + t * 0.1;
            c.p(p, c.x + rk * Math.cos(a), c.y - 1 + y, c.z + rk * Math.sin(a));
          }
        });

    ambient("VORTEX", "Magic swirling into the crate", Material.ENDER_EYE,
        0xb46eff, 0x5a2dff,
        (c, t) -> {
          final Particle p = c.pick("WITCH", "SPELL_WITCH");
          final int pts = c.n(8);
          for (int i = 0; i < pts; i++) {
            final double u = (t * 0.01 + (double) i / pts) % 1.0;
            // The radius falls from 1.4 times the crate radius to 0 as points rise 1.1 blocks, so
            // particles converge on the centre.
            final double rad = c.r() * 1.4 * (1 - u);
            final double a = u * 10 + t * 0.08;
            c.p(p, c.x + rad * Math.cos(a), c.y + 0.05 + u * 1.1, c.z + rad * Math.sin(a));
          }
          c.dust(c.c1, c.x, c.y + 1.2, c.z, c.spec.size * 1.3f);
        });

    ambient(
        "ORBIT",
        "Three orbs circling like an atom",
        Material.HEART_OF_THE_SEA,
        0x6effc8,
        0x6eb4ff,
        (c, t) -> {
          final double baseY = c.y + 0.6;
          for (int orb = 0; orb < 3; orb++) {
            final double tilt = Math.toRadians(60);
            final double yaw = (TAU * orb / 3);
            for (int i = 0; i < 3; i++) {
              final double a = t * 0.15 + orb * 2.1 - i * 0.25;
              double px = Math.cos(a) * c.r();
              double py = 0;
              double pz = Math.sin(a) * c.r();
              // This tilts the flat orbit 60 degrees about the x axis, then the yaw turns each
              // orb's plane by 0, 120 or 240 degrees. The orb phases are 2.1 rad apart, and the
              // three beads trail by 0.25 rad, with the leading bead larger and in c1.
              final double ty = py * Math.cos(tilt) - pz * Math.sin(tilt);
              final double tz = py * Math.sin(tilt) + pz * Math.cos(tilt);
              py = ty;
              pz = tz;
              final double fx = px * Math.cos(yaw) - pz * Math.sin(yaw);
              final double fz = px * Math.sin(yaw) + pz * Math.cos(yaw);
              c.dust(
                  i == 0 ? c.c1 : c.c2,
                  c.x + fx,
                  baseY + py,
                  c.z + fz,
                  i == 0 ? c.spec.size * 1.2f : c.spec.size * 0.7f);
            }
          }
        });

    ambient(
        "PULSE_RING",
        "Rings rippling out over the ground",
        Material.BEACON,
        0x6ee7ff,
        0xffffff,
        (c, t) -> {
          final int every = 30;
          // The ring restarts every 30 frames. With radius 1, frame 15 gives phase 0.5, radius 0.6
          // + 1.6 * 0.5 = 1.4, and a colour halfway from c1 to c2.
          final double phase = (double) (c.frame % every) / every;
          final double rad = 0.6 + c.r() * 1.6 * phase;
          final int pts = c.n(18);
          final Color ring = lerp(c.c1, c.c2, phase);
          // The ring is drawn at ground level below the crate, so it follows spec.height.
          final double ground = c.y - c.spec.height - 0.95;
          for (int i = 0; i < pts; i++) {
            final double a = (TAU * i / pts);
            c.dust(ring, c.x + rad * Math.cos(a), ground, c.z + rad * Math.sin(a));
          }
        });

    ambient(
        "FIREFLIES",
        "Warm fireflies floating around",
        Material.GLOWSTONE_DUST,
        0xffe26e,
        0xc8ff6e,
        (c, t) -> {
          final int n = c.n(2);
          for (int i = 0; i < n; i++) {
            final double a = rnd() * TAU;
            final double rad = rnd(0.3, c.r() * 1.7);
            c.dust(
                rnd() < 0.5 ? c.c1 : c.c2,
                c.x + rad * Math.cos(a),
                c.y - 0.6 + rnd() * 1.8,
                c.z + rad * Math.sin(a),
                c.spec.size * 0.7f);
          }
          if (c.frame % 3 == 0) {
            c.p(
                c.pick("GLOW"),
                c.x + rnd(-1, 1) * c.r() * 1.5,
                c.y + rnd(-0.5, 1.2),
                c.z + rnd(-1, 1) * c.r() * 1.5);
          }
        });

    ambient(
        "SNOWFALL",
        "Gentle snow falling on the crate",
        Material.SNOWBALL,
        0xffffff,
        0xcfefff,
        (c, t) -> {
          final Particle flake = c.pick("SNOWFLAKE");
          final int n = c.n(3);
          for (int i = 0; i < n; i++) {
            c.dust(
                c.c1,
                c.x + rnd(-1, 1) * c.r() * 1.5,
                c.y + rnd(0.0, 2.2),
                c.z + rnd(-1, 1) * c.r() * 1.5,
                c.spec.size * 0.55f);
          }
          if (c.frame % 4 == 0) {
            c.p(
                flake,
                c.x + rnd(-1, 1) * c.r() * 1.5,
                c.y + 1.8,
                c.z + rnd(-1, 1) * c.r() * 1.5);
          }
          if (c.frame % 2 == 0) {
            c.dust(
                c.c1,
                c.x + rnd(-1, 1) * c.r() * 1.4,
                c.y + rnd(-0.6, 1.4),
                c.z + rnd(-1, 1) * c.r() * 1.4,
                c.spec.size * 0.6f);
          }
        });

    ambient(
        "CHRISTMAS",
        "A twinkling Christmas tree with a gold star and snow",
        Material.SPRUCE_SAPLING,
        0xe5383b,
        0x2ecc71,
        (c, t) -> {
          final double h = 1.9;
          final int n = c.n(12);
          for (int i = 0; i < n; i++) {
            // Beads run up a cone whose radius shrinks toward the top and never goes below 0.05.
            // Every third bead is gold, and the others alternate c1 and c2.
            final double u = (t * 0.01 + (double) i / n) % 1.0;
            final double rad = c.r() * 1.05 * (1.0 - u) + 0.05;
            final double a = u * Math.PI * 6 + t * 0.04;
            final Color col = (i % 3 == 0) ? c.c1 : ((i % 3 == 1) ? c.c2 : GOLD);
            c.dust(col, c.x + rad * Math.cos(a), c.y + 0.05 + u * h, c.z + rad * Math.sin(a));
          }
          // The star switches between the large and small size every 3 frames.
          final boolean blink = (c.frame / 3) % 2 == 0;
          c.dust(GOLD, c.x, c.y + h + 0.2, c.z, c.spec.size * (blink ? 1.6f : 1.1f));
          if (c.frame % 6 == 0) {
            c.p(Particles.get("END_ROD"), c.x, c.y + h + 0.2, c.z);
          }
          final int snow = c.n(2);
          for (int i = 0; i < snow; i++) {
            c.dust(
                Color.WHITE,
                c.x + rnd(-1, 1) * c.r() * 1.6,
                c.y + rnd(0.2, 2.6),
                c.z + rnd(-1, 1) * c.r() * 1.6,
                c.spec.size * 0.55f);
          }
        });

    ambient(
        "STARDUST",
        "A spinning galaxy above the crate",
        Material.AMETHYST_SHARD,
        0xb46eff,
        0x6ec8ff,
        (c, t) -> {
          final int per = c.n(5);
          for (int arm = 0; arm < 3; arm++) {
            for (int i = 0; i < per; i++) {
              final double u = (t * 0.006 + (double) i / per) % 1.0;
              final double rad = 0.15 + u * c.r() * 1.3;
              // The three arms start 120 degrees apart and curl 3.5 rad from centre to rim. Colour
              // runs from c1 to c2 and size shrinks from 1.1 to 0.6 of the base along each arm.
              final double a = (TAU * arm / 3) + u * 3.5 + t * 0.05;
              c.dust(
                  lerp(c.c1, c.c2, u),
                  c.x + rad * Math.cos(a),
                  c.y + 0.5 + Math.sin(u * 6 + t * 0.05) * 0.05,
                  c.z + rad * Math.sin(a),
                  c.spec.size * (float) (1.1 - u * 0.5));
            }
          }
          if (c.frame % 5 == 0) {
            c.p(c.pick("END_ROD"), c.x, c.y + 0.5, c.z);
          }
        });

    ambient(
        "FLAME_CROWN",
        "A crown of fire on top of the crate",
        Material.FIRE_CHARGE,
        0xff7a1f,
        0xffd36e,
        (c, t) -> {
          final Particle p = c.pick("FLAME");
          final int ring = c.n(8);
          final double o = t * 0.05;
          for (int i = 0; i < ring; i++) {
            final double a = o + (TAU * i / ring);
            c.p(
                p,
                c.x + c.r() * 0.6 * Math.cos(a),
                c.y + 0.1,
                c.z + c.r() * 0.6 * Math.sin(a));
          }
          // This picks the ring bead at frame % ring, so one flame per frame lifts off, stepping
          // round the ring.
          final double la = o + TAU * (c.frame % ring) / ring;
          c.move(
              p,
              c.x + c.r() * 0.6 * Math.cos(la),
              c.y + 0.1,
              c.z + c.r() * 0.6 * Math.sin(la),
              0,
              1,
              0,
              0.06);
        });

    ambient(
        "SOUL_FLAME",
        "Blue soul fire circling the crate",
        Material.SOUL_LANTERN,
        0x5ae6ff,
        0x2d8cff,
        (c, t) -> {
          final Particle p = c.pick("SOUL_FIRE_FLAME");
          final int ring = c.n(8);
          // The negative time turns this ring the opposite way to FLAME_CROWN.
          final double o = -t * 0.05;
          for (int i = 0; i < ring; i++) {
            final double a = o + (TAU * i / ring);
            c.p(
                p,
                c.x + c.r() * 0.7 * Math.cos(a),
                c.y + 0.1 + 0.15 * Math.sin(a * 3 + t * 0.1),
                c.z + c.r() * 0.7 * Math.sin(a));
          }
          if (c.frame % 8 == 0) {
            c.move(
                Particles.get("SOUL"),
                c.x + rnd(-0.4, 0.4),
                c.y,
                c.z + rnd(-0.4, 0.4),
                0,
                1,
                0,
                0.03);
          }
        });

    ambient(
        "HEARTS",
        "Pink ring with hearts floating up",
        Material.PINK_TULIP,
        0xff6eb4,
        0xffb4dc,
        (c, t) -> {
          final int ring = c.n(10);
          for (int i = 0; i < ring; i++) {
            final double a = t * 0.04 + (TAU * i / ring);
            c.dust(
                i % 2 == 0 ? c.c1 : c.c2,
                c.x + c.r() * 0.75 * Math.cos(a),
                c.y + 0.25,
                c.z + c.r() * 0.75 * Math.sin(a));
          }
          if (c.frame % 6 == 0) {
            final double a = rnd() * TAU;
            c.p(
                c.pick("HEART"),
                c.x + c.r() * 0.75 * Math.cos(a),
                c.y + 0.4,
                c.z + c.r() * 0.75 * Math.sin(a));
          }
        });

    ambient(
        "ENCHANT_RUNES",
        "Enchanting runes flying into the crate",
        Material.ENCHANTED_BOOK,
        0xb46eff,
        0x6ee7ff,
        (c, t) -> {
          final Particle p = c.pick("ENCHANT", "ENCHANTMENT_TABLE");
          final int n = c.n(5);
          for (int i = 0; i < n; i++) {
            final double a = rnd() * TAU;
            final double sp = rnd(0.2, 1.4);
            // The horizontal part of each direction scales with the radius, so wider crates send
            // runes over a wider area.
            final double v = c.r() * 1.6;
            c.move(
                p,
                c.x,
                c.y + 0.1,
                c.z,
                v * Math.cos(a),
                sp,
                v * Math.sin(a),
                1);
          }
          if (c.frame % 4 == 0) {
            c.dust(c.c1, c.x, c.y + 0.15, c.z, c.spec.size * 1.2f);
          }
        });

    ambient(
        "AURORA",
        "A slow aurora curtain waving above the crate",
        Material.PRISMARINE_CRYSTALS,
        0x3cffb4,
        0xb46eff,
        (c, t) -> {
          final int pts = c.n(14);
          final double yaw = t * 0.01;
          final double cos = Math.cos(yaw);
          final double sin = Math.sin(yaw);
          for (int i = 0; i < pts; i++) {
            // This spreads the points evenly from u = -1 to u = 1 along the curtain. With a single
            // point the guard divides by 1, so that point sits at u = -1 instead of dividing by
            // zero.
            final double u = -1 + 2.0 * i / ((pts - 1) == 0 ? 1 : (pts - 1));
            final double wave = Math.sin(u * 2.5 + t * 0.07) * 0.25;
            // The curtain runs along (cos, sin) of the slowly turning yaw, and the wave pushes
            // each point sideways, perpendicular to that line.
            double px = c.x + u * c.r() * 1.5 * cos - wave * sin;
            double pz = c.z + u * c.r() * 1.5 * sin + wave * cos;
            final double py = c.y + 1.0 + Math.sin(u * 3 + t * 0.1) * 0.18;
            final Color col = lerp(c.c1, c.c2, (Math.sin(u * 2 + t * 0.05) + 1) / 2);
            c.dust(col, px, py, pz);
            if (i % 2 == 0) {
              c.dust(col, px, py + 0.3, pz, c.spec.size * 0.6f);
            }
          }
        });

    ambient(
        "CRYSTAL",
        "Light pillars and a spinning crystal",
        Material.END_ROD,
        0x9ef0ff,
        0xffffff,
        (c, t) -> {
          final Particle p = c.pick("END_ROD");
          if (c.frame % 2 == 0) {
            for (int i = 0; i < 4; i++) {
              // The four pillars sit at fixed ±0.55 corners and ignore the spec radius.
              final double ox = (i < 2) ? -0.55 : 0.55;
              final double oz = (i % 2 == 0) ? -0.55 : 0.55;
              c.p(p, c.x + ox, c.y - 1 + rnd() * 1.9, c.z + oz);
            }
          }
          final double a = t * 0.05;
          final double ty = c.y + 0.9;
          for (int i = 0; i < 4; i++) {
            final double aa = a + (TAU * i / 4);
            c.dust(c.c1, c.x + 0.35 * Math.cos(aa), ty, c.z + 0.35 * Math.sin(aa));
          }
          c.dust(c.c2, c.x, ty + 0.35, c.z, c.spec.size * 0.8f);
          c.dust(c.c2, c.x, ty - 0.35, c.z, c.spec.size * 0.8f);
        });

    ambient(
        "RAINBOW",
        "A rotating rainbow ring",
        Material.PRISMARINE_SHARD,
        0xff0000,
        0x0000ff,
        (c, t) -> {
          final int beads = c.n(16);
          for (int i = 0; i < beads; i++) {
            final double a = t * 0.05 + (TAU * i / beads);
            c.dust(
                hue(((double) i / beads) + t * 0.005),
                c.x + c.r() * 0.8 * Math.cos(a),
                c.y + 0.35,
                c.z + c.r() * 0.8 * Math.sin(a));
          }
        });

    ambient(
        "VOID",
        "Dark portal energy rising from the crate",
        Material.CRYING_OBSIDIAN,
        0x2a0a3c,
        0x8c3cff,
        (c, t) -> {
          final Particle p = c.pick("REVERSE_PORTAL", "PORTAL");
          final int n = c.n(2);
          for (int i = 0; i < n; i++) {
            c.p(p, c.x + rnd(-0.5, 0.5), c.y - 0.6 + rnd() * 0.5, c.z + rnd(-0.5, 0.5));
          }
          final int ring = c.n(10);
          final double ground = c.y - c.spec.height - 0.95;
          for (int i = 0; i < ring; i++) {
            // This ring counter-rotates at ground level, so it follows spec.height.
            final double a = -t * 0.06 + (TAU * i / ring);
            c.dust(
                i % 2 == 0 ? c.c1 : c.c2,
                c.x + c.r() * Math.cos(a),
                ground,
                c.z + c.r() * Math.sin(a));
          }
        });

    ambient(
        "CHERRY",
        "Cherry blossom petals drifting down",
        Material.CHERRY_SAPLING,
        0xffb4dc,
        0xffffff,
        (c, t) -> {
          final Particle petal = c.pick("CHERRY_LEAVES");
          // Without this branch a null petal would fall through to p, which draws one c1 dust only
          // every second frame and only at the top. This way a dust is drawn every frame at a
          // random height.
          if (petal == null) {
            c.dust(
                c.c1,
                c.x + rnd(-1, 1) * c.r() * 1.4,
                c.y + rnd(0.0, 1.8),
                c.z + rnd(-1, 1) * c.r() * 1.4);
            return;
          }
          if (c.frame % 2 == 0) {
            c.p(petal, c.x + rnd(-1, 1) * c.r() * 1.4, c.y + 1.8, c.z + rnd(-1, 1) * c.r() * 1.4);
          }
        });

    ambient(
        "MUSIC",
        "Colourful music notes",
        Material.NOTE_BLOCK,
        0xffffff,
        0xffffff,
        (c, t) -> {
          // Notes appear only on every fourth frame.
          if (c.frame % 4 != 0) return;
          final double a = rnd() * TAU;
          // With count 0, the first offset is not a spread. For note particles it carries the note
          // colour value, and speed 1 applies it unscaled.
          c.p(
              c.pick("NOTE"),
              c.x + c.r() * 0.8 * Math.cos(a),
              c.y + rnd(0.2, 1.0),
              c.z + c.r() * 0.8 * Math.sin(a),
              0,
              rnd(),
              0,
              0,
              1);
        });

    ambient(
        "SPARKLE",
        "Electric sparks crackling around the crate",
        Material.LIGHTNING_ROD,
        0x6ee7ff,
        0xffffff,
        (c, t) -> {
          final int n = c.n(2);
          for (int i = 0; i < n; i++) {
            c.p(
                c.pick("ELECTRIC_SPARK"),
                c.x + rnd(-0.7, 0.7),
                c.y - 1 + rnd() * 1.6,
                c.z + rnd(-0.7, 0.7));
          }
          if (c.frame % 3 == 0) {
            c.p(
                Particles.get("WAX_ON"),
                c.x + rnd(-0.6, 0.6),
                c.y + rnd(0.0, 0.6),
                c.z + rnd(-0.6, 0.6));
          }
        });

    ambient(
        "SLEEP",
        "Calm grey glow (good for closed crates)",
        Material.GRAY_DYE,
        0x8a8a8a,
        0x5a5a5a,
        (c, t) -> {
          // The whole effect draws only on even frames, and the smoke puff only every 20 frames.
          if (c.frame % 2 != 0) return;
          for (int i = 0; i < 4; i++) {
            final double a = t * 0.02 + (TAU * i / 4);
            c.dust(
                i % 2 == 0 ? c.c1 : c.c2,
                c.x + c.r() * 0.6 * Math.cos(a),
                c.y + 0.2,
                c.z + c.r() * 0.6 * Math.sin(a),
                c.spec.size * 0.7f);
          }
          if (c.frame % 20 == 0) {
            c.move(
                Particles.get("SMOKE", "SMOKE_NORMAL"),
                c.x,
                c.y + 0.1,
                c.z,
                0,
                1,
                0,
                0.02);
          }
        });

    ambient(
        "NONE",
        "No particles",
        Material.BARRIER,
        0,
        0,
        (c, t) -> {});

    // burst effects

    burst(
        "TOTEM",
        "Totem of Undying fountain",
        Material.TOTEM_OF_UNDYING,
        0xffd24a,
        0x2ecc71,
        12,
        (c, t) -> {
          // This fires only on ticks 0 and 6, with 40 then 20 nominal particles in a single spawn,
          // each charged in full.
          if (t != 0 && t != 6) return;
          final int n = c.n(t == 0 ? 40 : 20);
          c.p(Particles.get("TOTEM_OF_UNDYING", "TOTEM"), c.x, c.y + 0.3, c.z, n, 0.3, 0.5, 0.3, 0.5);
        });

    burst(
        "FIREWORK",
        "Firework sparks exploding outward",
        Material.FIREWORK_ROCKET,
        0xffd36e,
        0xff6eb4,
        8,
        (c, t) -> {
          final Particle spark = Particles.get("FIREWORK", "FIREWORKS_SPARK");
          if (t == 0) {
            final int n = c.n(36);
            for (int i = 0; i < n; i++) {
              final double z = rnd() * 2 - 1;
              final double a = rnd() * TAU;
              // z is uniform in [-1, 1) and a is a uniform angle. With r = sqrt(1 - z*z), the
              // direction (r cos a, z, r sin a) is uniform over the unit sphere, so sparks do not
              // bunch at the poles.
              final double r = Math.sqrt(1 - z * z);
              c.move(
                  spark,
                  c.x,
                  c.y + 0.6,
                  c.z,
                  r * Math.cos(a),
                  z,
                  r * Math.sin(a),
                  0.25);
            }
          } else if (t == 3) {
            final int ring = c.n(16);
            for (int i = 0; i < ring; i++) {
              final double a = (TAU * i / ring);
              c.dust(
                  i % 2 == 0 ? c.c1 : c.c2,
                  c.x + 1.1 * Math.cos(a),
                  c.y + 0.6,
                  c.z + 1.1 * Math.sin(a));
            }
          }
        });

    burst(
        "STAR",
        "Rays of light shooting out like a star",
        Material.NETHER_STAR,
        0xffffff,
        0xffd36e,
        8,
        (c, t) -> {
          final Particle p = Particles.get("END_ROD");
          // The rays grow 0.28 per tick, reaching 2.24 at tick 7.
          final double rad = (t + 1) * 0.28;
          for (int i = 0; i < 8; i++) {
            final double a = (TAU * i / 8);
            c.p(p, c.x + rad * Math.cos(a), c.y + 0.5, c.z + rad * Math.sin(a));
          }
          c.p(p, c.x, c.y + 0.5 + rad, c.z);
        });

    burst(
        "SNOW",
        "A burst of snow and frost",
        Material.POWDER_SNOW_BUCKET,
        0xffffff,
        0xbde8ff,
        8,
        (c, t) -> {
          if (t == 0) {
            c.p(Particles.get("SNOWFLAKE"), c.x, c.y + 0.5, c.z, c.n(12), 0.5, 0.5, 0.5, 0.06);
          }
          // The ring grows 0.25 per tick, reaching 2.15 at tick 7.
          final double rad = 0.4 + t * 0.25;
          final int ring = c.n(14);
          for (int i = 0; i < ring; i++) {
            final double a = (TAU * i / ring);
            c.dust(
                i % 2 == 0 ? c.c1 : c.c2,
                c.x + rad * Math.cos(a),
                c.y + 0.2,
                c.z + rad * Math.sin(a));
          }
        });

    burst(
        "HEART",
        "Hearts popping out",
        Material.RED_TULIP,
        0xff6eb4,
        0xffb4dc,
        6,
        (c, t) -> {
          if (t == 0 || t == 3) {
            c.p(Particles.get("HEART"), c.x, c.y + 0.6, c.z, c.n(7), 0.6, 0.4, 0.6, 0);
          }
        });

    burst(
        "FLAME",
        "A ring of fire blasting outward",
        Material.BLAZE_ROD,
        0xff7a1f,
        0xffd36e,
        4,
        (c, t) -> {
          if (t != 0) return;
          final Particle flame = Particles.get("FLAME");
          final int n = c.n(28);
          for (int i = 0; i < n; i++) {
            final double a = (TAU * i / n);
            c.move(flame, c.x, c.y + 0.2, c.z, Math.cos(a), 0.1, Math.sin(a), 0.18);
          }
        });

    burst(
        "MAGIC",
        "Witch magic and runes",
        Material.DRAGON_BREATH,
        0xb46eff,
        0x6ee7ff,
        10,
        (c, t) -> {
          if (t == 0) {
            c.p(Particles.get("WITCH", "SPELL_WITCH"), c.x, c.y + 0.5, c.z, c.n(30), 0.5, 0.5, 0.5, 0);
          }
          if (t % 2 == 0) {
            final Particle rune = Particles.get("ENCHANT", "ENCHANTMENT_TABLE");
            for (int i = 0; i < c.n(10); i++) {
              final double a = rnd() * TAU;
              c.move(
                  rune,
                  c.x,
                  c.y + 0.3,
                  c.z,
                  1.8 * Math.cos(a),
                  rnd(0.3, 1.5),
                  1.8 * Math.sin(a),
                  1);
            }
          }
        });

    burst(
        "CHRISTMAS",
        "Red, green and gold rings with snow",
        Material.SPRUCE_SAPLING,
        0xe5383b,
        0x2ecc71,
        12,
        (c, t) -> {
          if (t == 0) {
            c.p(Particles.get("SNOWFLAKE"), c.x, c.y + 0.6, c.z, c.n(10), 0.6, 0.6, 0.6, 0.05);
          }
          if (t == 2) {
            c.p(Particles.get("TOTEM_OF_UNDYING", "TOTEM"), c.x, c.y + 0.4, c.z, c.n(16), 0.3, 0.4, 0.3, 0.45);
          }
          // The rings grow 0.3 and rise 0.12 per tick through tick 7. Ticks 8 to 11 of the 12-tick
          // duration draw nothing.
          if (t <= 7) {
            final double rad = 0.3 + t * 0.3;
            final int ring = c.n(16);
            for (int i = 0; i < ring; i++) {
              final double a = (TAU * i / ring) + t * 0.2;
              final Color col = (i % 3 == 0) ? c.c1 : ((i % 3 == 1) ? c.c2 : GOLD);
              c.dust(col, c.x + rad * Math.cos(a), c.y + 0.3 + t * 0.12, c.z + rad * Math.sin(a));
            }
          }
        });

    burst("NONE", "No burst", Material.BARRIER, 0, 0, 1, (c, t) -> {});
  }

  /**
   * @return a uniformly random double in [0, 1)
   */
  private static double rnd() {
    return ThreadLocalRandom.current().nextDouble();
  }

  /**
   * @param min inclusive lower bound
   * @param max exclusive upper bound
   * @return a uniformly random double in [min, max)
   */
  private static double rnd(double min, double max) {
    // If max is below min, the result falls in (max, min] instead. FIREFLIES can hit this when 1.7
    // * radius drops under 0.3.
    return min + rnd() * (max - min);
  }

  /**
   * Linearly blends two colours, clamping t to [0, 1].
   *
   * @param a first colour (t = 0)
   * @param b second colour (t = 1)
   * @param t the blend factor
   * @return the blended colour
   */
  static Color lerp(Color a, Color b, double t) {
    // The clamp keeps each channel between the two inputs. The cast truncates, so blending red 0
    // and 255 at t = 0.5 gives 127, not 128.
    final double u = Math.max(0, Math.min(1, t));
    return Color.fromRGB(
        (int) (a.getRed() + (b.getRed() - a.getRed()) * u),
        (int) (a.getGreen() + (b.getGreen() - a.getGreen()) * u),
        (int) (a.getBlue() + (b.getBlue() - a.getBlue()) * u));
  }

  /**
   * Converts a hue in [0, 1) (wrapped) to a saturated, full-value colour.
   *
   * @param h the hue
   * @return the colour
   */
  static Color hue(double h) {
    return Color.fromRGB(
        java.awt.Color.HSBtoRGB((float) (h - Math.floor(h)), 0.85f, 1f) & 0xffffff);
  }

  /**
   * Registers an ambient effect.
   *
   * @param name        the effect name
   * @param description short human description
   * @param icon        GUI icon material
   * @param c1          default first colour, packed RGB
   * @param c2          default second colour, packed RGB
   * @param step        the frame callback
   */
  private static void ambient(
      String name, String description, Material icon, int c1, int c2, Ambient step) {
    // This runs from the static block, which only works because static initializers run in textual
    // order. The four maps above are created before the block, so they already exist here. Moving
    // the maps below the block would make this put throw. Re-registering a name replaces its step
    // and info but keeps the name's first position in the LinkedHashMap order.
    AMBIENT.put(name, step);
    INFO.put(name, new Info(name, description, icon, c1, c2));
  }

  /**
   * Registers a burst effect.
   *
   * @param name        the effect name
   * @param description short human description
   * @param icon        GUI icon material
   * @param c1          default first colour, packed RGB
   * @param c2          default second colour, packed RGB
   * @param duration    how many ticks the burst plays for
   * @param step        the frame callback
   */
  private static void burst(
      String name,
      String description,
      Material icon,
      int c1,
      int c2,
      int duration,
      Ambient step) {
    BURSTS.put(name, new Burst(duration, step));
    BURST_INFO.put(name, new Info(name, description, icon, c1, c2));
  }

  /**
   * The ambient effect metadata.
   *
   * @return an unmodifiable ambient metadata map
   */
  public static Map<String, Info> ambientInfo() {
    // This is a read-only view, so later puts into INFO still show through it.
    return Collections.unmodifiableMap(INFO);
  }

  /**
   * Reads an effect's default first colour; unknown effects and effects
   * without default colours give plain white.
   *
   * @param name  the effect name
   * @param burst whether to look in the burst catalogue
   * @return the default first colour
   */
  static Color defaultC1(String name, boolean burst) {
    final Info info = (burst ? BURST_INFO : INFO).get(name);
    // An entry whose colours are both 0 counts as having no defaults. So an effect registered with
    // two black colours also falls back to white, as NONE does.
    return (info == null || (info.c1 == 0 && info.c2 == 0)) ? Color.WHITE : Color.fromRGB(info.c1);
  }

  /**
   * Reads an effect's default second colour; unknown effects and effects
   * without default colours give plain white.
   *
   * @param name  the effect name
   * @param burst whether to look in the burst catalogue
   * @return the default second colour
   */
  static Color defaultC2(String name, boolean burst) {
    final Info info = (burst ? BURST_INFO : INFO).get(name);
    // The same both-zero rule as defaultC1 applies, so c2 is never read from an entry without
    // defaults.
    return (info == null || (info.c1 == 0 && info.c2 == 0)) ? Color.WHITE : Color.fromRGB(info.c2);
  }
}
