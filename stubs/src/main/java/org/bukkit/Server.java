// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit;

/** The running server. Only its class is looked at. */
public interface Server {
}
