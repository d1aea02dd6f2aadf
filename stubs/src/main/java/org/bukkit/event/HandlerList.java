// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.event;

/** Per-event handler list; the stand-in server finds handlers itself, so it holds nothing. */
public class HandlerList {

    public HandlerList() {
    }
}
