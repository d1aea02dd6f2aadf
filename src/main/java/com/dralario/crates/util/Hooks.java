/*
 * Looks up items from optional plugins only by reflection, so the code has no compile-time
 * dependency on them. Each method first checks that the named plugin is enabled, then finds its
 * API class by name and invokes the lookup. A missing class, a changed signature or any other
 * error returns null, and a found stack is returned as a clone.
 */
package com.dralario.crates.util;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/** Soft-dependencies are resolved reflectively so the plugin runs w/o them. */
public final class Hooks {

    private Hooks() {}

    /** Nexo custom item, or {@code null} when Nexo is absent / id unknown. */
    public static ItemStack nexoItem(String id) {
        if (!Bukkit.getPluginManager().isPluginEnabled("Nexo")) return null;
        try {
            Class<?> api = Class.forName("com.nexomc.nexo.api.NexoItems");
            // A null builder means the id is unknown.
            Object builder = api.getMethod("itemFromId", String.class).invoke(null, id);
            if (builder == null) return null;
            Object built = builder.getClass().getMethod("build").invoke(builder);
            // Anything other than an ItemStack gives null; the clone keeps callers from changing
            // the plugin's own stack.
            return built instanceof ItemStack is ? is.clone() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** MythicMobs item, or {@code null}. */
    public static ItemStack mythicItem(String id) {
        if (!Bukkit.getPluginManager().isPluginEnabled("MythicMobs")) return null;
        try {
            Class<?> mb = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
            // Goes from the static instance to its item manager, then looks up the stack by id.
            Object inst = mb.getMethod("inst").invoke(null);
            Object itemManager = inst.getClass().getMethod("getItemManager").invoke(inst);
            Object stack = itemManager.getClass().getMethod("getItemStack", String.class)
                .invoke(itemManager, id);
            return stack instanceof ItemStack is ? is.clone() : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
