// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.command;

import java.util.List;

/** Offers completions for a command. */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
