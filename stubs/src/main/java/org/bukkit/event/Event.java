// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.event;

/** Something that happened on the server and is passed to listeners. */
public abstract class Event {

    public abstract HandlerList getHandlers();

    /** The simple class name of the event. */
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
