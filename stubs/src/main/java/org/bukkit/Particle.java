// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit;

/** A particle type; getDataType() tells what extra data it takes. */
public enum Particle {
    DUST(DustOptions.class),
    DUST_COLOR_TRANSITION(DustTransition.class),
    ENTITY_EFFECT(Color.class),
    END_ROD,
    FLAME,
    WITCH,
    SNOWFLAKE,
    SOUL_FIRE_FLAME,
    SOUL,
    ENCHANT,
    REVERSE_PORTAL,
    PORTAL,
    CHERRY_LEAVES,
    WAX_ON,
    SMOKE,
    LARGE_SMOKE,
    TOTEM_OF_UNDYING,
    FIREWORK,
    HEART,
    ELECTRIC_SPARK,
    GLOW,
    NOTE,
    CRIT,
    HAPPY_VILLAGER,
    ANGRY_VILLAGER,
    CLOUD,
    DRAGON_BREATH,
    SPLASH,
    BUBBLE,
    EXPLOSION;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    /** Colour and size of a DUST particle. */
    public static class DustOptions {

        public DustOptions(Color color, float size) {
        }
    }

    /** A DUST particle fading from one colour to another. */
    public static class DustTransition extends DustOptions {

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
        }
    }
}
