// Stand-in for the Paper API (org.bukkit.plugin.java.JavaPluginLoader), for building and running DratariaStaff here; not the real server.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

/** Stand-in: creates JavaPlugin instances from their plugin.yml and switches them on and off. */
public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    /** Instantiates the plugin's main class, sets it up, registers its commands and permissions, calls onLoad. */
    public static JavaPlugin load(Server server, PluginMeta meta, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> main = Class.forName(meta.getMainClass(), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        return setUp(plugin, server, meta, loader);
    }

    /** Sets up an already created plugin object (used for the built-in stand-in plugins). */
    public static JavaPlugin setUp(JavaPlugin plugin, Server server, PluginMeta meta, ClassLoader loader) {
        plugin.server = server;
        plugin.meta = meta;
        plugin.classLoader = loader;
        plugin.dataFolder = server.getRunFolder().resolve("plugins").resolve(meta.getName()).toFile();
        plugin.logger = logger(server, meta.getName());
        server.getPluginManager().addPlugin(plugin);
        for (Map.Entry<String, Object> e : meta.section("commands").entrySet()) {
            Map<?, ?> spec = e.getValue() instanceof Map<?, ?> m ? m : Map.of();
            List<String> aliases = new ArrayList<>();
            Object raw = spec.get("aliases");
            if (raw instanceof List<?> l) l.forEach(a -> aliases.add(String.valueOf(a)));
            else if (raw != null) aliases.add(String.valueOf(raw));
            PluginCommand command = new PluginCommand(e.getKey(), plugin, (String) spec.get("usage"), aliases);
            server.getCommandMap().register(meta.getName(), command);
        }
        server.declarePermissions(meta.section("permissions"));
        plugin.onLoad();
        return plugin;
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) {
        if (plugin.enabled == enabled) return;
        plugin.enabled = enabled;
        if (enabled) plugin.onEnable();
        else plugin.onDisable();
    }

    /** A logger printing "[LEVEL] [name] text" (and the stack trace) to the server output. */
    public static Logger logger(Server server, String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                server.print("[" + record.getLevel().getName() + "] [" + name + "] " + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String line : trace.toString().split("\\R")) server.print(line);
                }
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }
}
