/*
 * Turns a configured action word into one step for the viewer and crate: open the hub, preview,
 * milestone or shop menu, open one key, or do nothing. The back runnable is passed to each
 * sub-menu so it can return to the caller.
 */
package com.dralario.crates.gui;

import com.dralario.crates.GokilCrates;
import com.dralario.crates.crate.Crate;

import java.util.Locale;

import org.bukkit.entity.Player;

/** Dispatches the shared {@code left-click}/{@code right-click} actions used by several menus. */
public final class Actions {
    private Actions() {}

    public static void run(GokilCrates plugin, Player viewer, Crate crate, String action, Runnable back) {
        // Matching ignores case. A null action falls back to HUB, and so does any unknown word, so
        // NONE is the only word that does nothing.
        switch (action == null ? "HUB" : action.toUpperCase(Locale.ROOT)) {
            case "HUB"        -> new CrateHubMenu(plugin, viewer, crate, back).open();
            case "OPEN"       -> plugin.open().open(viewer, crate, 1, false, null);
            case "PREVIEW"    -> new PreviewMenu(plugin, viewer, crate, back).open();
            case "MILESTONES" -> {
                // Milestones and shop open only when the crate enables them. Otherwise the viewer
                // gets a message naming the crate.
                if (crate.milestonesEnabled) new MilestoneMenu(plugin, viewer, crate, back).open();
                else plugin.msg().send(viewer, "milestone.disabled", "crate", crate.displayName);
            }
            case "SHOP"       -> {
                if (crate.shopEnabled) new ShopMenu(plugin, viewer, crate, back).open();
                else plugin.msg().send(viewer, "shop.disabled", "crate", crate.displayName);
            }
            case "NONE"       -> { }
            default           -> new CrateHubMenu(plugin, viewer, crate, back).open();
        }
    }
}
