// Stand-in for the Paper API (org.bukkit.plugin.java.JavaPlugin), for building and running DratariaStaff here; not the real server.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Holds the server, metadata, data folder, logger and class loader that JavaPluginLoader sets, and
 * serves commands, bundled resources and config.yml through them, loading the config on first
 * getConfig.
 */
public abstract class JavaPlugin implements Plugin {
    Server server;
    PluginMeta meta;
    File dataFolder;
    Logger logger;
    ClassLoader classLoader;
    boolean enabled;
    private FileConfiguration config;

    public JavaPlugin() {
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override public final String getName() { return meta.getName(); }
    @Override public final boolean isEnabled() { return enabled; }
    @Override public final Server getServer() { return server; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginMeta getPluginMeta() { return meta; }
    protected final ClassLoader getClassLoader() { return classLoader; }

    public PluginCommand getCommand(String name) {
        Command command = server.getCommandMap().getCommand(name);
        if (!(command instanceof PluginCommand pc) || pc.getPlugin() != this) {
            command = server.getCommandMap().getCommand(getName().toLowerCase() + ":" + name);
        }
        return command instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    public InputStream getResource(String filename) {
        try {
            URL url = classLoader instanceof URLClassLoader u ? u.findResource(filename) : null;
            if (url == null) url = classLoader.getResource(filename);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            // An existing file with replace false is skipped silently here, whereas Bukkit logs a
            // warning; likewise an IOException is rethrown unchecked, where Bukkit logs it.
            if (out.exists() && !replace) return;
            Files.createDirectories(out.toPath().getParent());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                YamlConfiguration defaults = new YamlConfiguration();
                defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                loaded.setDefaults(defaults);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load default config.yml", e);
        }
        config = loaded;
    }

    @Override public String toString() { return meta == null ? getClass().getName() : meta.getDisplayName(); }
}
