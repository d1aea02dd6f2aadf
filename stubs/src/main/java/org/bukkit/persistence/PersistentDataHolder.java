// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.persistence;

/** Something that carries a persistent data container. */
public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
