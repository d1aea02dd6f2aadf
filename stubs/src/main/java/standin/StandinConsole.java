// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import org.bukkit.command.ConsoleCommandSender;

/** The console: holds every permission; its messages are printed as "[Console] text". */
public final class StandinConsole implements ConsoleCommandSender {

    private final StandinServer server;

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) server.print("[Console] " + line);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
