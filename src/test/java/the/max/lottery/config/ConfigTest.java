/*
 * Builds an anonymous JavaPlugin over a temporary folder. Its logger feeds a list and its
 * getResource serves a given defaults string. The tests check that Config keeps existing values,
 * adds the missing defaults, rereads edits on reload, and, on invalid YAML, logs one SEVERE record
 * while leaving the file alone.
 */
package the.max.lottery.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    /**
     * Each test gets a new list, since JUnit creates a fresh instance for every test method.
     */
    private final List<LogRecord> records = new ArrayList<>();

    private JavaPlugin plugin(Path folder, String defaults) {
        Logger logger = Logger.getAnonymousLogger();
        // With parent handlers off, records reach only this list and nothing is printed.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return new JavaPlugin() {
            @Override
            public File getDataFolder() {
                return folder.toFile();
            }

            @Override
            public Logger getLogger() {
                return logger;
            }

            @Override
            public InputStream getResource(String filename) {
                // Ignores the name asked for and returns a new stream over the same defaults on
                // every call.
                return new ByteArrayInputStream(defaults.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    @Test
    void keepsOwnValuesGainsMissingDefaultsAndReloadsEdits(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("sub/config.yml");
        Files.createDirectories(file.getParent());
        // This file uses a four-space indent while the expected saved text uses two, so the test
        // also shows that the file is rewritten.
        Files.writeString(file, "database: own.db\nprize:\n    amount: 5\n");

        Config config = new Config(plugin(folder, "database: lottery.db\nprize:\n  amount: 1\n  item: DIAMOND\nticket: 10\n"), "sub/config.yml", "defaults.yml");

        // Own keys keep their values and order, and missing defaults follow in the defaults'
        // order: prize gains item DIAMOND after amount 5, then ticket 10 is appended.
        assertEquals("database: own.db\nprize:\n  amount: 5\n  item: DIAMOND\nticket: 10\n", Files.readString(file));
        assertEquals("own.db", config.getString("database"));
        Files.writeString(file, "database: edited.db\n");
        config.reload();
        assertEquals("edited.db", config.getString("database"));
        // A successful load and reload log nothing.
        assertTrue(records.isEmpty());
    }

    @Test
    void invalidYamlLogsSevereEndingInTheFileName(@TempDir Path folder) throws Exception {
        // The unclosed flow sequence is not valid YAML.
        Files.writeString(folder.resolve("config.yml"), "a: [b\n");

        new Config(plugin(folder, "database: lottery.db\n"), "config.yml", "config.yml");

        assertEquals(1, records.size());
        assertEquals(Level.SEVERE, records.get(0).getLevel());
        assertTrue(records.get(0).getMessage().endsWith("config.yml"));
        // The broken file is left as written, not replaced by the defaults.
        assertEquals("a: [b\n", Files.readString(folder.resolve("config.yml")));
    }
}
