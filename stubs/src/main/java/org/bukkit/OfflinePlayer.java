// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player known to the server, online or not. */
public interface OfflinePlayer {

    /** May be null for a player never seen by name. */
    String getName();

    UUID getUniqueId();

    /** The online player, or null. */
    Player getPlayer();

    boolean hasPlayedBefore();

    boolean isOnline();
}
