// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.plugin;

import java.util.logging.Logger;

/** A loaded plug-in. */
public interface Plugin {

    Logger getLogger();

    boolean isEnabled();

    String getName();
}
