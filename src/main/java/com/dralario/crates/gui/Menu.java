package com.dralario.crates.gui;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.util.Sounds;
import com.dralario.crates.util.Text;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Base for all plugin menus — one inventory each, opened against a player. Subclasses lay
 * out their items via {@link #set} and {@link #draw} (invoked on open and on refresh).
 * Click actions are routed through {@link #click}.
 */
public abstract class Menu implements InventoryHolder {

    protected final GokilCrates plugin;
    protected final Player viewer;
    protected Inventory inv;
    private final Map<Integer, Consumer<InventoryClickEvent>> actions = new HashMap<>();

    protected Menu(GokilCrates plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
    }

    /** Creates the inventory once; the subclass should call this first. */
    protected void create(int rows, String title) {
        String t = Text.color(Text.papi(viewer, title));
        // Rows are clamped to 1–6. For example, 0 gives 9 slots and 8 gives 54.
        inv = Bukkit.createInventory(this, Math.max(1, Math.min(6, rows)) * 9, t);
    }

    @Override
    public Inventory getInventory() {
        return inv;
    }

    /**
     * Returns the plugin menu behind an inventory, or null. Inventories that have a
     * location are never treated as menus.
     */
    public static Menu of(Inventory inventory) {
        // Inventories that have a location are rejected even if their holder is a Menu.
        if (inventory == null || inventory.getLocation() != null) return null;
        InventoryHolder holder = inventory.getHolder();
        return holder instanceof Menu menu ? menu : null;
    }

    /** Lays the menu out. Must fill {@link #inv} using {@link #set}. */
    protected abstract void draw();

    /** Draws and shows the menu. */
    public void open() {
        // Handlers are reset before drawing so stale actions cannot fire. Unlike refresh, the
        // inventory items themselves are not cleared here.
        actions.clear();
        draw();
        viewer.openInventory(inv);
    }

    /** Clears and redraws in place (no close/reopen flicker). */
    public void refresh() {
        actions.clear();
        // Clearing first matters because fill() only covers empty slots.
        inv.clear();
        draw();
    }

    /** Places {@code item} at {@code slot} with an optional click action. */
    protected void set(int slot, ItemStack item, Consumer<InventoryClickEvent> click) {
        // Out-of-range slots are ignored, so bad config values cannot throw.
        if (slot < 0 || slot >= inv.getSize()) return;
        inv.setItem(slot, item);
        // Passing a null click removes any earlier handler, leaving the slot inert.
        if (click != null) actions.put(slot, click);
        else actions.remove(slot);
    }

    /** Fills every empty slot with a decoration; pass null to leave gaps. */
    protected void fill(ItemStack item) {
        if (item == null) return;
        for (int i = 0; i < inv.getSize(); i++) {
            // Only empty slots are filled, so draw() must call this after every set().
            if (inv.getItem(i) == null) inv.setItem(i, item);
        }
    }

    /**
     * Routes a click inside the menu. Clicks on the player's own inventory go to
     * {@link #onBottomClick} (subclasses that support it override).
     */
    public void click(InventoryClickEvent e) {
        // This is an identity comparison. Clicks in the player's inventory, or outside any
        // inventory, are routed to onBottomClick.
        if (e.getClickedInventory() != inv) {
            onBottomClick(e);
            return;
        }
        Consumer<InventoryClickEvent> action = actions.get(e.getSlot());
        if (action != null) {
            // The click sound plays before the action runs. An unset key passes "".
            Sounds.play(viewer, plugin.getConfig().getString("sounds.click", ""));
            action.accept(e);
        } else onEmptyClick(e);
    }

    /** Called when a non-action top-inventory slot is clicked. Default: nothing. */
    protected void onEmptyClick(InventoryClickEvent e) {}

    /** Called when the player's own inventory is clicked. Default: nothing. */
    protected void onBottomClick(InventoryClickEvent e) {}

    /** Whether this menu allows use of the player's own inventory. Default: false. */
    public boolean allowBottomInventory() {
        return false;
    }

    /** Called when a drag happens in this menu. Default: nothing. */
    public void dragged(InventoryDragEvent e) {}

    /** Called when the menu is closed. Default: nothing. */
    public void closed() {}
}
