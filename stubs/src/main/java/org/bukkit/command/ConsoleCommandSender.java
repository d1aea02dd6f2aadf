// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
