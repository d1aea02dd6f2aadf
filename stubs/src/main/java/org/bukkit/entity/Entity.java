// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/** Anything that lives in a world. */
public interface Entity extends CommandSender, PersistentDataHolder {

    Location getLocation();

    /** Copies the location into the given one and returns it. */
    Location getLocation(Location into);

    World getWorld();

    UUID getUniqueId();

    boolean isValid();

    void remove();

    void setPersistent(boolean persistent);

    void setVisibleByDefault(boolean visible);

    void setVelocity(Vector velocity);
}
