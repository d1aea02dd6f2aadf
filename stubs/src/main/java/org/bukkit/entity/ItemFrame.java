// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.entity;

/** An item frame hanging on a block. */
public interface ItemFrame extends Entity {
}
