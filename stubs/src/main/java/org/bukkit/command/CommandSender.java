// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.command;

/** Whoever can run commands and receive messages. */
public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
