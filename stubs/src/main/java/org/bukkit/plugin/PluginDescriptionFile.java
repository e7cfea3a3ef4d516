// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The plugin.yml of a plug-in, read as plain YAML so that dotted permission names stay whole. */
public class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(InputStream stream) { yml = new Yaml().load(stream); }

    public String getName() { return String.valueOf(yml.get("name")); }

    public String getVersion() { return String.valueOf(yml.get("version")); }

    public String getMain() { return String.valueOf(yml.get("main")); }

    public Map<String, Map<String, Object>> getCommands() { return section("commands"); }

    /** Each permission node with its properties, such as default. */
    public Map<String, Map<String, Object>> getPermissions() { return section("permissions"); }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> section(String key) {
        return (Map<String, Map<String, Object>>) yml.getOrDefault(key, Map.of());
    }
}
