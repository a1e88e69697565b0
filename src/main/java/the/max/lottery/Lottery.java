/*
 * On enable, builds a Config from config.yml and opens a Database on the file named by the
 * config's database key, resolved under the plugin's data folder.
 */
package the.max.lottery;

import java.io.File;
import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;

import the.max.lottery.config.Config;
import the.max.lottery.database.Database;

/** The plugin's main class: loads config.yml and opens the database that it names. */
public class Lottery extends JavaPlugin {
    private Config config;
    private Database database;

    @Override
    public void onEnable() {
        this.config = new Config(this, "config.yml", "config.yml");
        File file = new File(getDataFolder(), this.config.getString("database"));
        try {
            this.database = new Database(file);
        } catch (SQLException e) {
            e.printStackTrace();
            getLogger().severe("Could not open the database " + file.getName());
        }
    }
}
