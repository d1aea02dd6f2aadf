// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

/** Meta of a firework rocket. */
public interface FireworkMeta extends ItemMeta {

    void addEffect(FireworkEffect effect);

    List<FireworkEffect> getEffects();

    void setPower(int power);

    int getPower();
}
