// Stand-in for the Bukkit API class of this name (no registry serves the Bukkit API): only what the plugin uses.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A map of keys to values, read from and written to YAML by SnakeYAML. */
public class YamlConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();
    private Map<String, Object> values = new LinkedHashMap<>();
    private YamlConfiguration defaults;

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(reader);
        } catch (InvalidConfigurationException e) {
            Logger.getLogger(YamlConfiguration.class.getName()).log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return configuration;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            load(reader);
        }
    }

    /**
     * Private in this stub, whereas Bukkit's YamlConfiguration offers load(Reader) publicly.
     */
    @SuppressWarnings("unchecked")
    private void load(Reader reader) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml().load(reader);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        this.values = loaded == null ? new LinkedHashMap<>() : (Map<String, Object>) loaded;
    }

    /** Writes the values, with the missing defaults under them when {@code options().copyDefaults(true)}. */
    public void save(File file) throws IOException {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(this.options.indent);
        Map<String, Object> written = this.values;
        if (this.options.copyDefaults && this.defaults != null) {
            written = withDefaults(this.values, this.defaults.values);
        }
        Files.writeString(file.toPath(), new Yaml(dumper).dump(written), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> withDefaults(Map<String, Object> values, Map<String, Object> defaults) {
        Map<String, Object> merged = new LinkedHashMap<>(values);
        defaults.forEach((key, value) -> {
            Object own = merged.get(key);
            if (own == null) {
                merged.put(key, value);
            } else if (own instanceof Map && value instanceof Map) {
                merged.put(key, withDefaults((Map<String, Object>) own, (Map<String, Object>) value));
            }
        });
        return merged;
    }

    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    public YamlConfigurationOptions options() {
        return this.options;
    }

    /** The value of a top-level key as text, else its default's, else null. */
    public String getString(String path) {
        // Only a top-level key is looked up in this stub. Bukkit's getString also follows dotted
        // paths such as prize.amount into nested sections.
        Object value = this.values.get(path);
        if (value == null && this.defaults != null) {
            value = this.defaults.values.get(path);
        }
        return value == null ? null : value.toString();
    }
}
