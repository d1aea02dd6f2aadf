// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

/** Plug-ins, listeners and permissions of the server. */
public interface PluginManager {

    void disablePlugin(Plugin plugin);

    void registerEvents(Listener listener, Plugin plugin);

    boolean isPluginEnabled(String name);

    void callEvent(Event event);

    Permission getPermission(String name);

    void addPermission(Permission permission);

    void removePermission(String name);
}
