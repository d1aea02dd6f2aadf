/*
 * Reads one crate's particles section into immutable fields, uppercasing effect names and clamping
 * numbers to fixed ranges. A null section yields a disabled spec with default values, effect NONE
 * and open burst NONE. The colour flags record whether any colour text was written, which lets the
 * manager fall back to per-effect defaults when it was not.
 */
package com.dralario.crates.fx;

import org.bukkit.Color;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Parsed, defaulted, clamped view over one crate's particles configuration.
 */
public final class ParticleSpec {
    public final boolean enabled;
    public final String effect;
    public final String particle;
    public final Color color;
    public final Color color2;
    public final boolean hasColor;
    public final boolean hasColor2;
    public final float size;
    public final double speed;
    public final double radius;
    public final double height;
    public final double density;
    public final String closedEffect;
    public final String openBurst;

    public ParticleSpec(ConfigurationSection s) {
        // Enabled defaults to false even when the section exists.
        this.enabled = s != null && s.getBoolean("enabled", false);
        this.effect = s == null ? "NONE" : up(s.getString("effect", "HALO"));
        this.particle = s == null ? "" : up(s.getString("particle", ""));
        // True for any non-blank text, even when parsing fails and color keeps its fallback.
        this.hasColor = s != null && !s.getString("color", "").trim().isEmpty();
        this.hasColor2 = s != null && !s.getString("color2", "").trim().isEmpty();
        this.color = color(s == null ? null : s.getString("color"), Color.fromRGB(0xFFD36E));
        this.color2 = color(s == null ? null : s.getString("color2"), Color.fromRGB(0xFF8A3C));
        // Out-of-range values move to the nearest bound, e.g. size 10 becomes 4.0 and 0.05 becomes
        // 0.2.
        this.size = (float) clamp(s == null ? 1.0 : s.getDouble("size", 1.0), 0.2, 4.0);
        this.speed = clamp(s == null ? 1.0 : s.getDouble("speed", 1.0), 0.1, 5.0);
        this.radius = clamp(s == null ? 0.9 : s.getDouble("radius", 0.9), 0.2, 4.0);
        this.height = clamp(s == null ? 0.0 : s.getDouble("height", 0.0), -2.0, 6.0);
        this.density = clamp(s == null ? 1.0 : s.getDouble("density", 1.0), 0.1, 4.0);
        this.closedEffect = s == null ? "" : up(s.getString("closed-effect", ""));
        this.openBurst = s == null ? "NONE" : up(s.getString("open-burst", "NONE"));
    }

    /**
     * Trims and uppercases with a locale-neutral rule; null becomes empty.
     */
    private static String up(String s) { return s == null ? "" : s.trim().toUpperCase(java.util.Locale.ROOT); }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Accepts "#RRGGBB", "RRGGBB" or "r,g,b". Never throws on bad input. */
    public static Color color(String raw, Color fallback) {
        if (raw == null || raw.trim().isEmpty()) return fallback;
        String v = raw.trim();
        if (v.startsWith("#")) v = v.substring(1);
        try {
            // Six characters without a comma are read as hex, e.g. #FFD36E; anything else is tried
            // as three decimal parts.
            if (v.length() == 6 && v.indexOf(',') < 0) return Color.fromRGB(Integer.parseInt(v, 16));
            // Splitting tolerates spaces around commas, so "255, 211, 110" gives three parts.
            String[] p = v.split("\\s*,\\s*");
            if (p.length != 3) return fallback;
            return Color.fromRGB(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (Exception ignored) {
            // Unparsable numbers and components that Color rejects as outside 0..255 both end in
            // the fallback.
            return fallback;
        }
    }
}
