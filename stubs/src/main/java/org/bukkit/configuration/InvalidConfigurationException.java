// Stand-in for the server API, for building and running the plug-in without a real server.
package org.bukkit.configuration;

/** Text that cannot be read as a configuration. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
