// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.entity;

import org.bukkit.block.Block;

/** An entity with a body. */
public interface LivingEntity extends Entity {

    /** The first non-air block in sight within the distance, or null. */
    Block getTargetBlockExact(int maxDistance);
}
