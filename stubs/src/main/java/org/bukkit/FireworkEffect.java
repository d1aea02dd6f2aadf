// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** One explosion of a firework rocket. */
public final class FireworkEffect {

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final boolean flicker;
    private final boolean trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fadeColors, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = Collections.unmodifiableList(new ArrayList<>(colors));
        this.fadeColors = Collections.unmodifiableList(new ArrayList<>(fadeColors));
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FireworkEffect e && e.type == type && e.colors.equals(colors)
            && e.fadeColors.equals(fadeColors) && e.flicker == flicker && e.trail == trail;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, colors, fadeColors, flicker, trail);
    }

    @Override
    public String toString() {
        return "FireworkEffect{type=" + type + ",colors=" + colors + ",fade=" + fadeColors
            + ",flicker=" + flicker + ",trail=" + trail + "}";
    }

    /** Shape of the explosion. */
    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    /** Builds an effect; at least one colour is needed. */
    public static final class Builder {

        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        Builder() {
        }

        public Builder with(Type type) {
            this.type = Objects.requireNonNull(type, "type");
            return this;
        }

        public Builder withColor(Color... colors) {
            for (Color c : colors) this.colors.add(Objects.requireNonNull(c, "color"));
            return this;
        }

        public Builder withFade(Color... colors) {
            for (Color c : colors) this.fadeColors.add(Objects.requireNonNull(c, "color"));
            return this;
        }

        public Builder flicker(boolean flicker) {
            this.flicker = flicker;
            return this;
        }

        public Builder trail(boolean trail) {
            this.trail = trail;
            return this;
        }

        public FireworkEffect build() {
            // An empty colour list throws IllegalStateException in this stub, while Bukkit rejects
            // it with IllegalArgumentException.
            if (colors.isEmpty()) throw new IllegalStateException("Firework effect needs a colour");
            return new FireworkEffect(type, colors, fadeColors, flicker, trail);
        }
    }
}
