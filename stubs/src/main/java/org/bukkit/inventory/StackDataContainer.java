// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** The persistent data container of an item meta. */
final class StackDataContainer implements PersistentDataContainer {

    final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("Value " + value + " is not a " + type.getComplexType().getSimpleName());
        }
        // Stores the complex value as given, while Bukkit first converts it with type.toPrimitive;
        // so reads here match Bukkit only when the type's primitive and complex classes are the
        // same, as for STRING or INTEGER.
        values.put(key, value);
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is a " + value.getClass().getSimpleName()
                + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        // Casts the stored value straight to the complex type with no type.fromPrimitive call,
        // which Bukkit makes on the stored primitive.
        return type.getComplexType().cast(value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    StackDataContainer copy() {
        StackDataContainer copy = new StackDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** "ns:key" to value; Byte and Long values are wrapped as {byte: n} and {long: n} to keep their type. */
    Map<String, Object> serialize() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Byte b) v = Map.of("byte", b.intValue());
            else if (v instanceof Long l) v = Map.of("long", l);
            out.put(e.getKey().toString(), v);
        }
        return out;
    }

    static StackDataContainer deserialize(Map<?, ?> map) {
        StackDataContainer pdc = new StackDataContainer();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            NamespacedKey key = NamespacedKey.fromString(String.valueOf(e.getKey()));
            Object v = e.getValue();
            if (key == null || v == null) continue;
            if (v instanceof Map<?, ?> wrapped && wrapped.get("byte") instanceof Number n) v = n.byteValue();
            else if (v instanceof Map<?, ?> wrapped && wrapped.get("long") instanceof Number n) v = n.longValue();
            else if (v instanceof Number n && !(v instanceof Integer) && !(v instanceof Double)) v = n.longValue();
            pdc.values.put(key, v);
        }
        return pdc;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StackDataContainer c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
