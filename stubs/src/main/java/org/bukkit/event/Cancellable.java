// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.event;

/** An event whose action can be stopped. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
