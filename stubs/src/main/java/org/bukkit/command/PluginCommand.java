// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in plugin.yml, run by its executor. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private final String permission;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String permission, String usage, Plugin owner) {
        super(name);
        this.permission = permission;
        this.usage = usage;
        this.owner = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    /** Null when plugin.yml names none. */
    public String getPermission() {
        return permission;
    }

    /** Null when plugin.yml names none. */
    public String getUsage() {
        return usage;
    }

    public Plugin getPlugin() {
        return owner;
    }
}
