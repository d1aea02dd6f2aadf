// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.configuration;

/** The root of a configuration, with an optional configuration of defaults. */
public interface Configuration extends ConfigurationSection {

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
