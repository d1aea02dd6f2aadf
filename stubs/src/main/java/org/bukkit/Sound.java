// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit;

/** A sound the client can play. */
public enum Sound {
    UI_BUTTON_CLICK,
    UI_TOAST_CHALLENGE_COMPLETE,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_VILLAGER_NO,
    ENTITY_FIREWORK_ROCKET_BLAST,
    ENTITY_ITEM_PICKUP,
    BLOCK_NOTE_BLOCK_PLING,
    BLOCK_NOTE_BLOCK_HAT,
    BLOCK_CHEST_OPEN
}
