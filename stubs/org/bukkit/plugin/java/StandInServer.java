// Stand-in for the Minecraft server that loads this plugin: it does only the server's part of enabling it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads plugin.yml from the class path, creates its main class, gives it the data folder
 * plugins/NAME under the working directory (or under the folder named as the argument) and a
 * logger, and enables it.
 */
public final class StandInServer {
    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, Object> description;
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.dataFolder = new File(new File(args.length > 0 ? args[0] : ".", "plugins"), name);
        plugin.logger = Logger.getLogger(name);
        try {
            plugin.onEnable();
        } catch (Throwable thrown) {
            Logger.getLogger(StandInServer.class.getName()).log(Level.SEVERE, "Error occurred while enabling " + name, thrown);
        }
    }
}
