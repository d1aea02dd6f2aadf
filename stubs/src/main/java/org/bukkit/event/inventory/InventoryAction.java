// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.event.inventory;

/** What a click does to the items. */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR, DROP_ONE_SLOT,
    HOTBAR_SWAP, MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR
}
