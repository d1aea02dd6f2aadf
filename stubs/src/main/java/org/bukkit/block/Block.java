// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** One block of a world. */
public interface Block {

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    World getWorld();

    Material getType();
}
