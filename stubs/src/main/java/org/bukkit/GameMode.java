// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit;

/** How a player plays. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
