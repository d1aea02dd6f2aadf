// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.configuration.file;

/** Options of a file configuration. */
public class FileConfigurationOptions {

    private boolean copyDefaults;
    private String header;
    private boolean parseComments = true;

    protected FileConfigurationOptions() {
    }

    public boolean copyDefaults() {
        return copyDefaults;
    }

    /** When true, saving also writes the defaults that are not set. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    /** The header comment written at the top of the file, or null. */
    public String header() {
        return header;
    }

    /** Lines are split on '\n'; each is written as a "# " comment. Null removes the header. */
    public FileConfigurationOptions header(String value) {
        header = value;
        return this;
    }

    public boolean parseComments() {
        return parseComments;
    }

    /** When true, loading keeps the comments so that saving writes them back. */
    public FileConfigurationOptions parseComments(boolean value) {
        parseComments = value;
        return this;
    }
}
