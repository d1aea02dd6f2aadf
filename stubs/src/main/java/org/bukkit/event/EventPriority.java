// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.event;

/** Order in which handlers run: LOWEST first, MONITOR last. */
public enum EventPriority {
    LOWEST, NORMAL, HIGH, MONITOR
}
