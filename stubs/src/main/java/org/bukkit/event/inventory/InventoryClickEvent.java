// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player clicks a slot of an open window. */
public class InventoryClickEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final int slot;
    private final HumanEntity whoClicked;
    private final ClickType click;
    private final InventoryAction action;
    private final ItemStack cursor;
    private final ItemStack currentItem;
    private boolean cancelled;

    /**
     * Each getter returns what was given here. In Bukkit the clicked inventory, current item,
     * cursor and clicker are read from the view and the raw slot, and cancelling sets the event's
     * result to deny.
     */
    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, int slot, HumanEntity whoClicked,
                               ClickType click, InventoryAction action, ItemStack cursor, ItemStack currentItem) {
        this.view = view;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.whoClicked = whoClicked;
        this.click = click;
        this.action = action;
        this.cursor = cursor;
        this.currentItem = currentItem;
    }

    public InventoryView getView() {
        return view;
    }

    /** The inventory the slot belongs to, null outside the window. */
    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    /** The slot index within the clicked inventory. */
    public int getSlot() {
        return slot;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public boolean isShiftClick() {
        return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT;
    }

    public boolean isRightClick() {
        return click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT;
    }

    public InventoryAction getAction() {
        return action;
    }

    public ClickType getClick() {
        return click;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public ItemStack getCurrentItem() {
        return currentItem;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}
