// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

/** Owner of an inventory. */
public interface InventoryHolder {

    Inventory getInventory();
}
