// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.scheduler;

/** A scheduled task. */
public interface BukkitTask {

    void cancel();
}
