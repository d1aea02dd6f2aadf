// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** A dropped item stack. */
public interface Item extends Entity {

    ItemStack getItemStack();

    void setOwner(UUID owner);
}
