// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Typed values stored under namespaced keys. */
public interface PersistentDataContainer {

    /** Throws IllegalArgumentException when the value does not fit the type. */
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** Null when nothing is stored; IllegalArgumentException when the stored value has another type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    /** True only when a value of this type is stored under the key. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    void remove(NamespacedKey key);

    Set<NamespacedKey> getKeys();
}
