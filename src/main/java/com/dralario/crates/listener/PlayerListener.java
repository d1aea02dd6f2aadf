package com.dralario.crates.listener;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.data.PlayerData;
import com.dralario.crates.util.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Join/quit handling: data lifecycle, pending key delivery, and key consolidation. */
public final class PlayerListener implements Listener {

    private final GokilCrates plugin;

    public PlayerListener(GokilCrates plugin) { this.plugin = plugin; }

    /** Loads the player's data during the async pre-login phase. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // At MONITOR priority the result is final, so no data is loaded for a login another plugin
        // has denied.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) return;
        // This blocks the async login thread up to the given limit so the profile is usually ready
        // before join.
        plugin.data().loadBlocking(event.getUniqueId(), event.getName(), 10_000);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Fallback when the profile was not loaded at pre-login.
        if (!plugin.data().isLoaded(player.getUniqueId())) {
            plugin.data().loadAsync(player.getUniqueId(), player.getName());
        }
        // Everything below needs the loaded profile; run it a second later.
        Tasks.entityLater(player, () -> afterJoin(player), 20);
    }

    private void afterJoin(Player player) {
        if (!player.isOnline()) return;
        PlayerData d = plugin.data().get(player);
        if (d == null) {
            // Load still in flight; retry until it lands.
            Tasks.entityLater(player, () -> afterJoin(player), 20);
            return;
        }
        // Keeps the stored name current when the player has renamed.
        d.name = player.getName();

        // Deliver pending physical keys.
        if (!d.pendingPhysical().isEmpty()) {
            // The pending map is copied and cleared before delivery. Entries for crates that no
            // longer exist are therefore dropped, not kept.
            Map<String, Long> pending = new HashMap<>(d.pendingPhysical());
            d.clearPending();
            for (var en : pending.entrySet()) {
                Crate c = plugin.crates().get(en.getKey());
                if (c == null) continue;
                int virtualKeys = plugin.keys().give(player, c,
                        (int) Math.min(Integer.MAX_VALUE, en.getValue()));
                // give() returns the keys that were not handed out as items; they are credited as
                // virtual keys. The message reports the full pending amount.
                if (virtualKeys > 0) d.addKeys(c.id, virtualKeys);
                plugin.msg().send(player, "keys.pending-received",
                        "amount", en.getValue(), "crate", c.displayName);
            }
        }

        // Clean up invalid keys, then merge held keys per crate.
        Set<String> held = plugin.keys().heldCrates(player);
        if (held.isEmpty()) return;
        // Invalid keys are removed before merging, so consolidation only sees valid ones.
        plugin.keys().scanInvalid(player, null);
        for (String crateId : held) {
            Crate crate = plugin.crates().get(crateId);
            if (crate != null) plugin.keys().consolidate(player, crate);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Runs at MONITOR so other quit handlers still see the opening state and loaded data. Data
        // is unloaded last.
        plugin.open().finish(event.getPlayer());
        plugin.open().forget(event.getPlayer().getUniqueId());
        plugin.data().unload(event.getPlayer().getUniqueId());
    }
}
