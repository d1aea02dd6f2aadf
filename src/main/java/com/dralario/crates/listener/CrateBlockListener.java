/*
 * Guards the blocks that the crate manager reports as crate blocks. Clicks on them are cancelled
 * and turned into either a crate opening or a configured action. Breaking, explosions and pistons
 * are kept from affecting them. Every handler first asks plugin.crates().blockAt for the block and
 * does nothing when it returns null. A per-player timestamp map throttles clicks and is emptied on
 * quit.
 */
package com.dralario.crates.listener;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.crate.CrateManager;
import com.dralario.crates.gui.Actions;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Handles physical crate blocks: opening, the configured other-click action, and protections. */
public final class CrateBlockListener implements Listener {

    private final GokilCrates plugin;
    /**
     * Wall-clock millis of each player's last accepted crate click; onQuit removes the entry so
     * the map does not keep departed players.
     */
    private final Map<UUID, Long> last = new ConcurrentHashMap<>();

    public CrateBlockListener(GokilCrates plugin) { this.plugin = plugin; }

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        if (event.getClickedBlock() == null) return;
        if (event.getAction() != Action.LEFT_CLICK_BLOCK && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        CrateManager.CrateBlock cb = plugin.crates().blockAt(event.getClickedBlock());
        if (cb == null) return;

        Player player = event.getPlayer();
        // Sneaking creative admin can still break; let them through.
        if (event.getAction() == Action.LEFT_CLICK_BLOCK && player.isSneaking()
                && player.getGameMode() == GameMode.CREATIVE && player.hasPermission("gokilcrates.admin")) return;

        // Cancelled before the hand check, so the off-hand event of the same click is also blocked
        // from vanilla use, but only the main-hand event goes on to open or run an action.
        event.setCancelled(true);
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;

        long now = System.currentTimeMillis();
        Long prev = last.get(player.getUniqueId());
        // A rejected click does not refresh the timestamp, so the window runs from the last
        // accepted click: with the default 250, clicks at 0, 100 and 300 ms act at 0 and 300.
        if (prev != null && now - prev < plugin.getConfig().getLong("crate-block.click-cooldown-ms", 250)) return;
        last.put(player.getUniqueId(), now);

        Crate crate = plugin.crates().get(cb.crate);
        if (crate == null) { plugin.msg().send(player, "unknown-crate", "crate", cb.crate); return; }

        boolean isLeft = event.getAction() == Action.LEFT_CLICK_BLOCK;
        // open-click "LEFT" (any case) makes left clicks open and right clicks run other-click;
        // any other value flips this. With "RIGHT" and a left click, false == true gives false, so
        // other-click runs.
        boolean doOpen = plugin.getConfig().getString("crate-block.open-click", "LEFT")
                .toUpperCase(Locale.ROOT).equals("LEFT") == isLeft;

        if (doOpen) {
            int amount = 1;
            if (player.isSneaking() && plugin.getConfig().getBoolean("opening.mass-open.sneak-to-mass-open", true)) {
                // The sneak amount is capped by the crate's own limit: sneak-amount 10 with
                // massOpenMax 5 opens 5.
                amount = Math.min(crate.massOpenMax, plugin.getConfig().getInt("opening.mass-open.sneak-amount", 10));
            }
            plugin.open().open(player, crate, amount, false, event.getClickedBlock().getLocation());
        } else {
            String action = plugin.getConfig().getString("crate-block.other-click", "HUB");
            Actions.run(plugin, player, crate, action, null);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) { last.remove(event.getPlayer().getUniqueId()); }

    // ---- break protection ----

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        CrateManager.CrateBlock cb = plugin.crates().blockAt(event.getBlock());
        if (cb == null) return;
        Player player = event.getPlayer();
        // A sneaking admin unregisters the block and the break goes ahead uncancelled; unlike
        // onInteract, no game mode is checked here.
        if (player.isSneaking() && player.hasPermission("gokilcrates.admin")) {
            plugin.crates().removeBlock(event.getBlock());
            plugin.msg().send(player, "remove.done", "crate", cb.crate);
            return;
        }
        event.setCancelled(true);
        plugin.msg().send(player, "remove.protected");
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) { strip(event.blockList()); }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) { strip(event.blockList()); }

    private void strip(List<Block> blocks) {
        // Only crate blocks are dropped from the list, so they survive while the rest of the blast
        // still happens.
        blocks.removeIf(b -> plugin.crates().blockAt(b) != null);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPiston(BlockPistonExtendEvent event) {
        // Any crate block among the moved blocks cancels the whole push.
        for (Block b : event.getBlocks()) if (plugin.crates().blockAt(b) != null) { event.setCancelled(true); return; }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Same rule for pulls, so sticky pistons cannot drag a crate block away.
        for (Block b : event.getBlocks()) if (plugin.crates().blockAt(b) != null) { event.setCancelled(true); return; }
    }
}
