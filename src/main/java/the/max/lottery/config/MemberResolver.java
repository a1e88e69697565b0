/*
 * Maps a fixed integer id from 0 to 15 to a public reflective Method on JavaPlugin, File,
 * Throwable, Logger, StringBuilder, YamlConfiguration, YamlConfigurationOptions or Reader. Each
 * call looks the method up again by name and parameter types, and nothing is cached.
 */
package the.max.lottery.config;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.configuration.file.YamlConfigurationOptions;
import org.bukkit.plugin.java.JavaPlugin;

/** Resolves the base-32 id of each of Config's call sites to the method that the site calls. */
final class MemberResolver {
    private MemberResolver() {
    }

    /**
     * getMethod finds public methods, inherited ones included. Any id outside 0 to 15 falls to the
     * default branch.
     */
    static Method findMethod(int id) {
        try {
            switch (id) {
                case 0: return JavaPlugin.class.getMethod("getDataFolder");
                case 1: return JavaPlugin.class.getMethod("getLogger");
                case 2: return JavaPlugin.class.getMethod("getResource", String.class);
                case 3: return File.class.getMethod("exists");
                case 4: return File.class.getMethod("mkdirs");
                case 5: return File.class.getMethod("getParentFile");
                case 6: return File.class.getMethod("createNewFile");
                case 7: return File.class.getMethod("getName");
                case 8: return Throwable.class.getMethod("printStackTrace");
                case 9: return Logger.class.getMethod("severe", String.class);
                case 10: return StringBuilder.class.getMethod("toString");
                case 11: return StringBuilder.class.getMethod("append", String.class);
                // loadConfiguration is static, so a reflective invoke of it ignores its receiver
                // argument.
                case 12: return YamlConfiguration.class.getMethod("loadConfiguration", Reader.class);
                case 13: return YamlConfigurationOptions.class.getMethod("copyDefaults", boolean.class);
                case 14: return YamlConfigurationOptions.class.getMethod("indent", int.class);
                case 15: return Reader.class.getMethod("close");
                // The message gives the id in base 32, so id 16 reports g and id 32 reports 10.
                default: throw new NoSuchMethodError(Integer.toString(id, 32));
            }
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(e.getMessage());
        }
    }
}
