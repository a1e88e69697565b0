/*
 * Runs StandInServer with a temporary root and checks that enabling the plugin saves a config.yml
 * holding exactly the database default and creates that database file under plugins/Lottery.
 */
package the.max.lottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LotteryTest {
    @Test
    void serverEnablesThePluginWithItsConfigAndDatabase(@TempDir Path root) throws Exception {
        StandInServer.main(new String[] {root.toString()});

        Path folder = root.resolve("plugins/Lottery");
        assertEquals("database: lottery.db\n", Files.readString(folder.resolve("config.yml")));
        assertTrue(Files.exists(folder.resolve("lottery.db")));
    }
}
