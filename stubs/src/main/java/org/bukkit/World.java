// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world with blocks, entities and particles. */
public interface World {

    String getName();

    boolean isChunkLoaded(int x, int z);

    void spawnParticle(Particle particle, double x, double y, double z, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);

    List<Player> getPlayers();

    <T extends Entity> T spawn(Location location, Class<T> type);

    /** The function runs on the new entity before it is added to the world. */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    Item dropItemNaturally(Location location, ItemStack item);
}
