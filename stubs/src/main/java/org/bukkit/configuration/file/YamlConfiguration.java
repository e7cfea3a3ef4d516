// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A configuration read from and written to YAML with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration cfg = new YamlConfiguration();
        try {
            if (new Yaml().load(Files.readString(file.toPath())) instanceof Map<?, ?> values) {
                values.forEach((key, value) -> cfg.set(String.valueOf(key), value));
            }
        } catch (IOException | YAMLException ignored) {
            // The configuration stays empty.
        }
        return cfg;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(map));
    }
}
