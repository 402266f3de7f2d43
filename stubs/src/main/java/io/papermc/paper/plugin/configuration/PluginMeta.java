// Stand-in for the Paper API (io.papermc.paper.plugin.configuration.PluginMeta), for building and running DratariaStaff here; not the real server.
package io.papermc.paper.plugin.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The parsed plugin.yml (name, version, main, softdepend, commands, permissions). */
public class PluginMeta {
    private final Map<String, Object> yaml;

    /**
     * This stub is a class built from a plugin.yml map; in Paper, PluginMeta is an interface.
     */
    public PluginMeta(Map<String, Object> pluginYml) {
        this.yaml = new LinkedHashMap<>(pluginYml);
        if (!(yaml.get("name") instanceof String) || !(yaml.get("main") instanceof String)) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
    }

    public String getName() { return (String) yaml.get("name"); }
    public String getVersion() { return String.valueOf(yaml.getOrDefault("version", "")); }
    public String getMainClass() { return (String) yaml.get("main"); }
    public String getDisplayName() { return getName() + " v" + getVersion(); }

    /** Stand-in: a raw section of plugin.yml, e.g. "commands" or "permissions". */
    @SuppressWarnings("unchecked")
    public Map<String, Object> section(String key) {
        return yaml.get(key) instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
    }

    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        if (yaml.get(key) instanceof List<?> l) l.forEach(v -> out.add(String.valueOf(v)));
        else if (yaml.get(key) != null) out.add(String.valueOf(yaml.get(key)));
        return out;
    }
}
