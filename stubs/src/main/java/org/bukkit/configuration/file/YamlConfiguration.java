// Stand-in for the Paper API (org.bukkit.configuration.file.YamlConfiguration), for building and running DratariaStaff here; not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        if (map.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setIndent(2);
        options.setWidth(4096);
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Comments and the header are not written back, unlike Bukkit, which by default keeps the
        // comments it loaded.
        return new Yaml(options).dump(toPlainMap());
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            LoaderOptions options = new LoaderOptions();
            options.setCodePointLimit(64 * 1024 * 1024);
            root = new Yaml(options).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (root != null) ((Map<?, ?>) root).forEach((k, v) -> set(String.valueOf(k), v));
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (Exception e) {
                // Bukkit logs this failure through its server logger rather than printing to
                // standard error.
                System.err.println("[SEVERE] Cannot load " + file + ": " + e);
            }
        }
        return config;
    }
}
