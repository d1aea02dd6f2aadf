// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
