// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.CraftingInventory;

/** A crafting grid works out its result. */
public class PrepareItemCraftEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();
    private final CraftingInventory inventory;

    public PrepareItemCraftEvent(CraftingInventory inventory) {
        this.inventory = inventory;
    }

    public CraftingInventory getInventory() {
        return inventory;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
