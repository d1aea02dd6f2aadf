/*
 * Handles the /crates command for players. After checking the sender type and the use permission,
 * it either opens the crate list menu or, when given a crate id, runs that crate's HUB action. Tab
 * completion offers the same menu-visible crate ids, filtered by the typed prefix.
 */
package com.dralario.crates.cmd;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;
import com.dralario.crates.gui.Actions;
import com.dralario.crates.gui.CrateListMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * {@code /crates} — bare, the crate list menu; with a crate id, runs that
 * crate's hub action.
 */
public final class CratesCommand implements TabExecutor {

    private final GokilCrates plugin;

    public CratesCommand(GokilCrates plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get a message, and the method returns true so Bukkit does not print
        // the usage text.
        if (!(sender instanceof Player player)) {
            plugin.msg().send(sender, "players-only");
            return true;
        }
        if (!player.hasPermission("gokilcrates.use")) {
            plugin.msg().send(player, "no-permission");
            return true;
        }

        if (args.length >= 1) {
            Crate crate = plugin.crates().get(args[0]);
            // A crate with menu.show set to false gets the same unknown-crate reply as an id that
            // does not exist.
            if (crate == null || !crate.inMenu) {
                plugin.msg().send(player, "unknown-crate", "crate", args[0]);
                return true;
            }
            // Only the first argument is used; any further arguments are ignored.
            Actions.run(plugin, player, crate, "HUB", null);
            return true;
        }
        new CrateListMenu(plugin, player).open();
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed; any other position gets an empty list.
        if (args.length != 1) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (Crate crate : plugin.crates().all()) {
            // Both sides are lowercased with Locale.ROOT, so typing "Vo" matches an id "vote". The
            // id is added with its original casing.
            if (crate.inMenu && crate.id.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT))) {
                out.add(crate.id);
            }
        }
        return out;
    }
}
