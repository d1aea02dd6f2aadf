// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.entity;

/** A floating text. */
public interface TextDisplay extends Display {

    void setText(String text);

    void setShadowed(boolean shadowed);

    void setSeeThrough(boolean seeThrough);

    void setDefaultBackground(boolean defaultBackground);
}
