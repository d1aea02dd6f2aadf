// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;

/** A numbered set of item slots. */
public interface Inventory {

    int getSize();

    /** Null when the slot is empty. */
    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    void clear();

    InventoryHolder getHolder();

    /** The block location of a block inventory, null for others. */
    Location getLocation();

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    /** Returns the stacks that did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
