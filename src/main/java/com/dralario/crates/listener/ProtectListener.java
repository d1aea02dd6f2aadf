/*
 * Routes inventory clicks, drags and closes to the Menu found for the top inventory, cancelling
 * anything that could move items into or out of it. It also stops key items from being placed,
 * crafted with, used in anvils or put in item frames, each only while KeyManager reports that
 * protection as on. In SERIAL key mode, picked-up keys are merged into the player's tracked keys.
 * Firework damage from fireworks tagged by the opener is cancelled. The GUI handlers run at LOWEST
 * so they act before other listeners.
 */
package com.dralario.crates.listener;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.gui.Menu;
import com.dralario.crates.key.KeyManager;
import com.dralario.crates.util.Tasks;

import org.bukkit.entity.Firework;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** Central GUI click interception and key protections. */
public final class ProtectListener implements Listener {

    private final GokilCrates plugin;

    public ProtectListener(GokilCrates plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        Menu menu = Menu.of(top);
        if (menu == null) return; // not one of ours

        // A click outside the window has no clicked inventory, so it is not equal to top and takes
        // the bottom path below.
        boolean toTop = event.getClickedInventory() == top;
        if (toTop) {
            event.setCancelled(true);
            // Only player clicks are dispatched to the menu.
            if (event.getWhoClicked() instanceof Player) menu.click(event);
            return;
        }
        // Bottom inventory clicks that could move items into or out of the menu
        // are always cancelled; shift-clicks are also dispatched to the menu.
        boolean insertish = event.isShiftClick()
                || event.getAction() == InventoryAction.COLLECT_TO_CURSOR
                || event.getClick() == ClickType.DOUBLE_CLICK
                || event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY;
        // When the menu allows bottom inventory use, plain clicks in the player's own inventory go
        // through; the item-moving kinds above are cancelled either way.
        if (!menu.allowBottomInventory() || insertish) event.setCancelled(true);
        if (insertish && event.isShiftClick() && event.getWhoClicked() instanceof Player) {
            // Shift-clicks still reach the menu after being cancelled, so the menu can decide what
            // to take in; double-clicks and collects are only cancelled.
            menu.click(event);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        Menu menu = Menu.of(top);
        if (menu == null) return;
        boolean touchesTop = false;
        for (int raw : event.getRawSlots()) {
            // Raw slots below the top size belong to the menu: with a 27-slot top, raw slot 30 is
            // in the player's inventory.
            if (raw < top.getSize()) { touchesTop = true; break; }
        }
        if (touchesTop) {
            event.setCancelled(true);
            // Unlike clicks, drags reach the menu without checking that a Player did them.
            menu.dragged(event);
        } else if (!menu.allowBottomInventory()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        Menu menu = Menu.of(event.getInventory());
        if (menu != null) menu.closed();
    }

    // ---- key protections ----

    private boolean protect(String option) {
        return plugin.keys().protects(option);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!protect("block-place")) return;
        // The item in hand being a key cancels the placement.
        if (plugin.keys().isKey(event.getItemInHand())) event.setCancelled(true);
    }

    @EventHandler
    public void onCraft(PrepareItemCraftEvent event) {
        if (!protect("crafting")) return;
        for (ItemStack it : event.getInventory().getMatrix()) {
            // Any key in the crafting grid clears the result, so the recipe cannot be taken.
            if (plugin.keys().isKey(it)) { event.getInventory().setResult(null); return; }
        }
    }

    @EventHandler
    public void onAnvil(PrepareAnvilEvent event) {
        if (!protect("anvil")) return;
        for (ItemStack it : event.getInventory().getContents()) {
            // Any key among the anvil's slots clears the output.
            if (plugin.keys().isKey(it)) { event.setResult(null); return; }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFrame(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof ItemFrame)) return;
        if (!protect("item-frames")) return;
        // The item is read from the hand that did the interaction, so off-hand keys are checked
        // too.
        ItemStack it = event.getPlayer().getInventory().getItem(event.getHand());
        if (plugin.keys().isKey(it)) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true, priority = EventPriority.MONITOR)
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only SERIAL mode tracks individual keys, so other modes skip merging.
        if (plugin.keys().mode() != KeyManager.Mode.SERIAL) return;
        // A picked-up key is merged into the player's tracked keys for its crate.
        KeyManager.KeyInfo info = plugin.keys().identify(event.getItem().getItemStack());
        if (info == null) return;
        Crate crate = plugin.crates().get(info.crate);
        // Merging is scheduled on the player's task rather than run now, since while this event
        // runs the picked-up stack is not yet in the inventory.
        if (crate != null) Tasks.entity(player, () -> plugin.keys().consolidate(player, crate));
    }

    /** Protect firework entities spawned by celebrations. */
    @EventHandler(ignoreCancelled = true)
    public void onFireworkDamage(EntityDamageByEntityEvent event) {
        // Only fireworks carrying the opener's byte tag in their persistent data are affected;
        // other fireworks deal damage as usual.
        if (event.getDamager() instanceof Firework f
                && f.getPersistentDataContainer().has(plugin.open().fireworkTag,
                PersistentDataType.BYTE)) {
            event.setCancelled(true);
        }
    }
}
