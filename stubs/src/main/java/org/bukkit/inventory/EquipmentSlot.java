// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory;

/** A hand. */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
