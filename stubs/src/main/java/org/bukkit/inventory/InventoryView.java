// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

/** An open window: a top inventory over the player's own. */
public interface InventoryView {

    Inventory getTopInventory();
}
