// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.command;

/** Runs and completes a command. */
public interface TabExecutor extends TabCompleter, CommandExecutor {
}
