// Stand-in for the Paper API: no reachable registry serves it.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Values under dotted paths, kept as nested maps. */
public class ConfigurationSection {
    protected final Map<String, Object> map;

    public ConfigurationSection() { this(new LinkedHashMap<>()); }

    protected ConfigurationSection(Map<String, Object> map) { this.map = map; }

    public Object get(String path) {
        Object value = map;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) return null;
            value = section.get(key);
        }
        return value;
    }

    /** Sets a value; a map is stored as a section, its keys split on dots like any path. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        if (value instanceof Map<?, ?> values) {
            values.forEach((key, v) -> set(path + "." + key, v));
            return;
        }
        Map<String, Object> section = map;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.get(keys[i]) instanceof Map)) section.put(keys[i], new LinkedHashMap<String, Object>());
            section = (Map<String, Object>) section.get(keys[i]);
        }
        // A null value is stored under the key here, so getKeys still lists it; Bukkit's set
        // removes the path instead.
        section.put(keys[keys.length - 1], value);
    }

    /** Only the keys directly in this section are listed; deep listing is not used. */
    public Set<String> getKeys(boolean deep) {
        if (deep) throw new UnsupportedOperationException("deep keys");
        return new LinkedHashSet<>(map.keySet());
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> section ? new ConfigurationSection((Map<String, Object>) section) : null;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Every non-null element is turned into text here, maps and lists included; Bukkit keeps
        // only strings and primitive wrappers.
        if (get(path) instanceof List<?> values) for (Object v : values) if (v != null) list.add(v.toString());
        return list;
    }
}
