// Stand-in for the Bukkit API class of this name (no registry serves the Bukkit API): only what the plugin uses.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

/** A plugin's main class; the server gives it its data folder and logger, then enables it. */
public abstract class JavaPlugin {
    File dataFolder;
    Logger logger;

    public File getDataFolder() {
        return this.dataFolder;
    }

    public Logger getLogger() {
        return this.logger;
    }

    /** A file of the plugin's own jar, or null when it has none by that name. */
    public InputStream getResource(String filename) {
        // Bukkit rejects a null filename with IllegalArgumentException; this stub does not.
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public void onEnable() {
    }
}
