package com.dralario.crates.util;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Null-safe sound playing. Accepts lowercase resource keys ({@code block.chest.open}) and
 * optional trailing volume/pitch numbers ({@code entity.player.levelup:1:1.2}). Uppercase
 * {@code Sound} enum names are also accepted and resolved reflectively.
 */
public final class Sounds {

    private Sounds() {}

    /** A parsed sound id; {@code sound} is {@code null} when the name is not an enum constant. */
    private static final class Spec {
        /**
         * Shared sentinel for blank or "none" ids; the play methods compare against it by identity
         * and play nothing when they get it.
         */
        static final Spec NONE = new Spec(null, null, 0f, 0f);
        final Sound sound;
        final String id;
        final float volume;
        final float pitch;

        Spec(Sound sound, String id, float volume, float pitch) {
            this.sound = sound;
            this.id = id;
            this.volume = volume;
            this.pitch = pitch;
        }
    }

    /**
     * Keyed by the untrimmed input string, so " x" and "x" are cached as separate entries that
     * parse alike.
     */
    private static final Map<String, Spec> CACHE = new ConcurrentHashMap<>();

    /** Plays the sound for a player at their current location; skipped silently when blank. */
    public static void play(Player player, String soundId) {
        if (player == null || soundId == null) {
            return;
        }
        Spec sound = spec(soundId);
        if (sound != Spec.NONE) {
            play(player, player.getLocation(), sound);
        }
    }

    /** Plays the sound for a player at an explicit location; skipped silently when blank. */
    public static void play(Player player, Location location, String soundId) {
        if (player == null || soundId == null) {
            return;
        }
        Spec sound = spec(soundId);
        if (sound != Spec.NONE) {
            play(player, location, sound);
        }
    }

    private static void play(Player player, Location location, Spec sound) {
        try {
            if (sound.sound != null) {
                // Use the enum-based overload when the name resolved to a Sound constant.
                player.playSound(location, sound.sound, sound.volume, sound.pitch);
            } else {
                player.playSound(location, sound.id, sound.volume, sound.pitch);
            }
        } catch (Throwable ignored) {
            // A bad sound id must never break gameplay.
        }
    }

    private static Spec spec(String raw) {
        Spec cached = CACHE.get(raw);
        if (cached != null) {
            return cached;
        }
        Spec parsed = parse(raw.trim());
        // Once 512 entries are reached the whole cache is dropped, not trimmed, so memory stays
        // bounded when ids are built dynamically.
        if (CACHE.size() >= 512) {
            CACHE.clear();
        }
        CACHE.put(raw, parsed);
        return parsed;
    }

    private static Spec parse(String raw) {
        if (raw.isEmpty() || raw.equalsIgnoreCase("none")) {
            return Spec.NONE;
        }

        // Peel up to two trailing numeric segments off as volume and pitch. Counting them from
        // the right lets the rest keep its internal colons.
        int end = raw.split(":").length;
        int suffix = 0;
        int probe = end;
        // probe stops at 2, so the first segment always stays part of the name even if it parses
        // as a number. For "entity.player.levelup:1:1.2" this gives name "entity.player.levelup",
        // volume 1, pitch 1.2. For "minecraft:block.chest.open:0.5" it gives name
        // "minecraft:block.chest.open" and volume 0.5.
        while (probe >= 2 && suffix < 2 && isNumber(raw.split(":")[probe - 1])) {
            probe--;
            suffix++;
        }
        int nameEnd = end - suffix;

        String[] segments = raw.split(":");
        StringBuilder name = new StringBuilder(segments[0]);
        for (int i = 1; i < nameEnd; i++) {
            name.append(':').append(segments[i]);
        }

        float volume = 1.0f;
        float pitch = 1.0f;
        if (suffix >= 1) {
            volume = Float.parseFloat(segments[nameEnd]);
        }
        if (suffix >= 2) {
            pitch = Float.parseFloat(segments[nameEnd + 1]);
        }

        String id = name.toString();
        Sound sound = null;
        try {
            // Only all-uppercase names without dots, such as "ENTITY_PLAYER_LEVELUP", are looked
            // up as enum fields. Resource keys skip the reflection entirely.
            boolean legacyName = id.equals(id.toUpperCase(Locale.ROOT)) && id.indexOf('.') < 0;
            if (legacyName) {
                Object value = Sound.class.getField(id).get(null);
                if (value instanceof Sound) {
                    sound = (Sound) value;
                }
            }
        } catch (Throwable ignored) {
            // Not an enum constant; fall back to the string id.
        }

        // The id is lowercased even when the enum resolved, so the string overload always receives
        // a lowercase key.
        return new Spec(sound, id.toLowerCase(Locale.ROOT), volume, pitch);
    }

    private static boolean isNumber(String value) {
        try {
            Float.parseFloat(value);
            return true;
        } catch (NumberFormatException notANumber) {
            return false;
        }
    }
}
