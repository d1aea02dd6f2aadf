// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

/** A crafting grid with its result slot. */
public interface CraftingInventory extends Inventory {

    ItemStack[] getMatrix();

    void setResult(ItemStack result);
}
