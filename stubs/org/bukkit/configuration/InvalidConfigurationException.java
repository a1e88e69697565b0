// Stand-in for the Bukkit API class of this name (no registry serves the Bukkit API): only what the plugin uses.
package org.bukkit.configuration;

/** Thrown when a configuration's text is not valid YAML, or not a map of keys to values. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
