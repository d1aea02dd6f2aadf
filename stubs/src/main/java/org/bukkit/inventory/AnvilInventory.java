// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

/** An anvil's slots. */
public interface AnvilInventory extends Inventory {
}
