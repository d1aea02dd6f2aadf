// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

/** A player's inventory with hands. */
public interface PlayerInventory extends Inventory {

    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();

    ItemStack getItem(EquipmentSlot slot);
}
