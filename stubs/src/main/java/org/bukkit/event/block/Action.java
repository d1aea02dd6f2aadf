// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.event.block;

/** What a player did with a hand. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR
}
