// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;

/** The meta of a firework rocket: effects and power on top of the common meta. */
final class StackFireworkMeta extends StackMeta implements FireworkMeta {

    final List<FireworkEffect> effects = new ArrayList<>();
    int power;

    @Override
    void copyFrom(StackMeta source) {
        super.copyFrom(source);
        if (source instanceof StackFireworkMeta f) {
            effects.addAll(f.effects);
            power = f.power;
        }
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && effects.isEmpty() && power == 0;
    }

    @Override
    public void addEffect(FireworkEffect effect) {
        effects.add(Objects.requireNonNull(effect, "effect"));
    }

    @Override
    public List<FireworkEffect> getEffects() {
        // Returns a modifiable copy, while Bukkit returns an immutable list, so adding to the
        // result throws UnsupportedOperationException there.
        return new ArrayList<>(effects);
    }

    /** Flight power, 0..127. */
    @Override
    public void setPower(int power) {
        if (power < 0 || power > 127) throw new IllegalArgumentException("Power must be 0..127: " + power);
        this.power = power;
    }

    @Override
    public int getPower() {
        return power;
    }

    @Override
    Map<String, Object> serialize() {
        Map<String, Object> out = super.serialize();
        if (power != 0) out.put("power", power);
        if (!effects.isEmpty()) {
            List<Object> list = new ArrayList<>();
            for (FireworkEffect e : effects) {
                Map<String, Object> m = new java.util.LinkedHashMap<>();
                m.put("type", e.getType().name());
                m.put("colors", rgb(e.getColors()));
                if (!e.getFadeColors().isEmpty()) m.put("fade-colors", rgb(e.getFadeColors()));
                m.put("flicker", e.hasFlicker());
                m.put("trail", e.hasTrail());
                list.add(m);
            }
            out.put("effects", list);
        }
        return out;
    }

    @Override
    void deserialize(Map<?, ?> map) {
        super.deserialize(map);
        if (map.get("power") instanceof Number n) power = n.intValue();
        if (map.get("effects") instanceof List<?> list) {
            for (Object o : list) {
                if (!(o instanceof Map<?, ?> m)) continue;
                FireworkEffect.Builder b = FireworkEffect.builder()
                    .with(FireworkEffect.Type.valueOf(String.valueOf(m.get("type"))))
                    .withColor(colors(m.get("colors")))
                    .withFade(colors(m.get("fade-colors")))
                    .flicker(Boolean.TRUE.equals(m.get("flicker")))
                    .trail(Boolean.TRUE.equals(m.get("trail")));
                effects.add(b.build());
            }
        }
    }

    private static List<Integer> rgb(List<Color> colors) {
        List<Integer> out = new ArrayList<>();
        for (Color c : colors) out.add(c.asRGB());
        return out;
    }

    private static Color[] colors(Object list) {
        List<Color> out = new ArrayList<>();
        if (list instanceof List<?> l) for (Object o : l) if (o instanceof Number n) out.add(Color.fromRGB(n.intValue()));
        return out.toArray(new Color[0]);
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && ((StackFireworkMeta) o).effects.equals(effects) && ((StackFireworkMeta) o).power == power;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hash(effects, power);
    }
}
