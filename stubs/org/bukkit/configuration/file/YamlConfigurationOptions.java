// Stand-in for the Bukkit API class of this name (no registry serves the Bukkit API): only what the plugin uses.
package org.bukkit.configuration.file;

/** How a {@link YamlConfiguration} is saved. */
public class YamlConfigurationOptions {
    boolean copyDefaults;
    int indent = 2;

    /** Whether {@link YamlConfiguration#save} writes the defaults under the values. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }

    /** How many spaces each nested level is indented by when saved. */
    public YamlConfigurationOptions indent(int value) {
        // Unlike Bukkit, no 2 to 9 check.
        this.indent = value;
        return this;
    }
}
