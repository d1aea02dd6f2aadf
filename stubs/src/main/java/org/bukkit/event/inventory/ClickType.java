// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.event.inventory;

/** The mouse or key used on a slot. */
public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT, MIDDLE, DOUBLE_CLICK, NUMBER_KEY, DROP
}
