// Stand-in for the server API, for building and running the plug-in without a real server.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player who joined this server before and is offline now. */
public final class StandinOfflinePlayer implements OfflinePlayer {

    private final StandinServer server;
    private final UUID id;
    private final String name;

    StandinOfflinePlayer(StandinServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Player getPlayer() {
        return server.getPlayer(id);
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.isKnown(id);
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }
}
