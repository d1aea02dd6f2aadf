// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.command;

/** A named command. */
public abstract class Command {

    protected Command(String name) {
    }
}
