// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.configuration.file;

/** Options of a YAML configuration. */
public class YamlConfigurationOptions extends FileConfigurationOptions {

    private int width = 4096;

    protected YamlConfigurationOptions() {
    }

    public int width() {
        return width;
    }

    /** The line length after which saved text may be wrapped. */
    public YamlConfigurationOptions width(int value) {
        width = value;
        return this;
    }
}
