// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.entity;

/** A display entity. */
public interface Display extends Entity {

    void setBillboard(Billboard billboard);

    void setViewRange(float range);

    /** How a display turns towards the viewer. */
    enum Billboard {
        CENTER
    }
}
