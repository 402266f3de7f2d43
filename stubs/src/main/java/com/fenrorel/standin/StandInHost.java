// Stand-in for a Paper server process (console + host), for building and running DratariaStaff here; not the real server.
package com.fenrorel.standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import it.pintux.life.common.api.BedrockGUIApi;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.Yaml;

/** Starts the stand-in server with PlaceholderAPI, BedrockGUI and the plugin, and runs console lines against it. */
public final class StandInHost {
    private final List<String> all = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> echo;
    private final Server server;
    private List<String> capture;
    private boolean stopped;

    private StandInHost(Path runFolder, Consumer<String> echo) {
        this.echo = echo;
        try {
            Files.createDirectories(runFolder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.server = new Server(runFolder, this::emit);
    }

    private synchronized void emit(String line) {
        all.add(line);
        if (capture != null) capture.add(line);
        echo.accept(line);
    }

    /** The plugin comes from the plugin.yml on the thread context class loader (e.g. target/classes on a test class path). */
    public static StandInHost start(Path runFolder) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return start(runFolder, loader != null ? loader : StandInHost.class.getClassLoader(), line -> { });
    }

    /** The plugin is loaded from the jar in its own class loader (parent = the server's). */
    public static StandInHost start(Path runFolder, Path pluginJar) {
        return start(runFolder, pluginJar, line -> { });
    }

    public static StandInHost start(Path runFolder, Path pluginJar, Consumer<String> echo) {
        if (!Files.isRegularFile(pluginJar)) throw new IllegalArgumentException("No plugin jar at " + pluginJar);
        try {
            return start(runFolder, new URLClassLoader(new URL[]{pluginJar.toUri().toURL()}, StandInHost.class.getClassLoader()), echo);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Paper loads every jar in its plugins folder in dependency order, but this enables a fixed
     * list: PlaceholderAPI, then BedrockGUI, then the one plugin named by plugin.yml. If that
     * plugin fails to load, the error is logged and the other two are still enabled.
     */
    private static StandInHost start(Path runFolder, ClassLoader pluginLoader, Consumer<String> echo) {
        StandInHost host = new StandInHost(runFolder, echo);
        Server server = host.server;
        Bukkit.setServer(server);
        ClassLoader own = StandInHost.class.getClassLoader();
        List<Plugin> order = new ArrayList<>();
        order.add(JavaPluginLoader.setUp(new PlaceholderAPIPlugin(), server, StandInPlugins.meta("PlaceholderAPI", PlaceholderAPIPlugin.class, null), own));
        order.add(JavaPluginLoader.setUp(new StandInPlugins.BedrockGui(), server, StandInPlugins.meta("BedrockGUI", StandInPlugins.BedrockGui.class, null), own));
        try {
            order.add(JavaPluginLoader.load(server, readPluginYml(pluginLoader), pluginLoader));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            server.getLogger().log(java.util.logging.Level.SEVERE, "Could not load the plugin", failure);
        }
        for (Plugin plugin : order) server.getPluginManager().enablePlugin(plugin);
        server.getScheduler().runDue();
        return host;
    }

    @SuppressWarnings("unchecked")
    private static PluginMeta readPluginYml(ClassLoader loader) {
        // findResource on a URLClassLoader looks only in the jar itself, not in the parent loader,
        // so another plugin.yml on the host's own class path is not picked up instead.
        URL url = loader instanceof URLClassLoader u ? u.findResource("plugin.yml") : null;
        if (url == null) url = loader.getResource("plugin.yml");
        if (url == null) throw new IllegalStateException("No plugin.yml found");
        try (InputStream in = url.openStream()) {
            Object yml = new Yaml().load(in);
            if (!(yml instanceof Map)) throw new IllegalStateException("plugin.yml is not a map");
            return new PluginMeta((Map<String, Object>) yml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }


    /** Everything printed so far. */
    public List<String> output() { synchronized (all) { return List.copyOf(all); } }

    /** Handles one console line, then runs the tasks due now; returns the lines this produced. */
    public List<String> run(String line) {
        List<String> lines = new ArrayList<>();
        synchronized (this) { capture = lines; }
        try {
            handle(line.stripLeading());
            if (!stopped) server.getScheduler().runDue();
        } catch (IllegalArgumentException | IllegalStateException failure) {
            emit("[host] " + failure.getMessage());
        } catch (RuntimeException failure) {
            emit("[host] error: " + failure);
        } finally {
            synchronized (this) { capture = null; }
        }
        return lines;
    }

    private void handle(String raw) {
        String line = raw.stripTrailing();
        if (line.isEmpty()) return;
        String[] a = line.split("\\s+");
        String rest = a.length > 2 ? line.split("\\s+", 3)[2] : "";
        // Words matched here are host actions that act as or on players; they are not Paper
        // console commands. Only unmatched lines reach the command map, so op and deop here set
        // the stored flag directly instead of running the server's operator commands.
        switch (a[0]) {
            case "join" -> {
                need(a, 2, "join <name> [op] [bedrock]");
                if (server.getPlayerExact(a[1]) != null) throw new IllegalArgumentException(a[1] + " is already online");
                List<String> flags = Arrays.asList(a).subList(2, a.length);
                server.join(a[1], flags.contains("op"), flags.contains("bedrock"));
            }
            case "quit" -> server.quit(online(a, 2, "quit <name>"));
            case "op", "deop" -> {
                need(a, 2, a[0] + " <name>");
                known(a[1]).op = a[0].equals("op");
                server.getConsoleSender().sendMessage(a[0].equals("op") ? "Made " + a[1] + " a server operator" : "Made " + a[1] + " no longer a server operator");
            }
            case "perm" -> {
                need(a, 4, "perm <name> <node> <true|false>");
                known(a[1]).permissions.put(a[2].toLowerCase(), Boolean.parseBoolean(a[3]));
                server.getConsoleSender().sendMessage("Set " + a[2] + " to " + Boolean.parseBoolean(a[3]) + " for " + a[1]);
            }
            case "as" -> {
                StandInPlayer player = online(a, 3, "as <name> <command line>");
                player.chat("/" + (rest.startsWith("/") ? rest.substring(1) : rest));
            }
            case "chat" -> online(a, 3, "chat <name> <text>").chat(rest);
            case "move" -> {
                StandInPlayer player = online(a, 5, "move <name> <x> <y> <z>");
                player.move(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
            }
            case "tp" -> {
                StandInPlayer player = online(a, 6, "tp <name> <world> <x> <y> <z>");
                World world = server.getWorld(a[2]);
                if (world == null) throw new IllegalArgumentException("no world " + a[2]);
                player.teleport(new Location(world, Double.parseDouble(a[3]), Double.parseDouble(a[4]), Double.parseDouble(a[5])));
            }
            case "die" -> online(a, 2, "die <name>").die();
            case "respawn" -> online(a, 2, "respawn <name>").respawn();
            case "click" -> {
                StandInPlayer player = online(a, 3, "click <name> <slot>");
                if (!player.click(Integer.parseInt(a[2]))) throw new IllegalArgumentException(a[1] + " has no inventory open");
            }
            case "form" -> {
                StandInPlayer player = online(a, 3, "form <name> <button number|close>");
                BedrockGUIApi api = BedrockGUIApi.getInstance();
                if (api == null || !api.answer(player.getUniqueId(), a[2])) throw new IllegalArgumentException(a[1] + " has no form open");
            }
            case "papi" -> {
                need(a, 3, "papi <name> <text>");
                OfflinePlayer player = server.getOfflinePlayer(a[1]);
                PlaceholderAPIPlugin papi = (PlaceholderAPIPlugin) server.getPluginManager().getPlugin("PlaceholderAPI");
                emit("[papi " + a[1] + "] " + papi.setPlaceholders(player, rest));
            }
            case "plugin" -> plugin(a);
            case "state" -> {
                need(a, 2, "state <name>");
                Player player = server.getPlayerExact(a[1]);
                emit("[state " + a[1] + "] " + (player instanceof StandInPlayer p ? p.state() : "offline"));
            }
            case "tab" -> {
                need(a, 3, "tab <name|console> <partial command line>");
                CommandSender sender = a[1].equalsIgnoreCase("console") ? server.getConsoleSender() : online(a, 3, "tab <name> <line>");
                String partial = raw.substring(raw.indexOf(a[1], 3) + a[1].length() + 1);
                if (partial.startsWith("/")) partial = partial.substring(1);
                List<String> options = server.getCommandMap().tabComplete(sender, partial);
                emit("[tab " + sender.getName() + "] " + (options == null ? "" : String.join(", ", options)));
            }
            case "tick" -> server.getScheduler().tick(a.length > 1 ? Long.parseLong(a[1]) : 1L);
            case "stop" -> stop();
            default -> server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
        }
    }

    private void plugin(String[] a) {
        need(a, 3, "plugin add <Name> <command> | plugin enable|disable <Name>");
        Plugin plugin = server.getPluginManager().getPlugin(a[2]);
        switch (a[1]) {
            case "add" -> {
                need(a, 4, "plugin add <Name> <command>");
                if (plugin != null) throw new IllegalArgumentException("plugin " + a[2] + " already exists");
                String command = a[3].startsWith("/") ? a[3].substring(1) : a[3];
                JavaPlugin added = JavaPluginLoader.setUp(new StandInPlugins.External(), server,
                        StandInPlugins.meta(a[2], StandInPlugins.External.class, command), StandInHost.class.getClassLoader());
                server.getPluginManager().enablePlugin(added);
            }
            case "enable", "disable" -> {
                if (plugin == null) throw new IllegalArgumentException("no plugin " + a[2]);
                if (a[1].equals("enable")) server.getPluginManager().enablePlugin(plugin);
                else server.getPluginManager().disablePlugin(plugin);
            }
            default -> throw new IllegalArgumentException("plugin add|enable|disable");
        }
    }

    private static void need(String[] a, int count, String usage) {
        if (a.length < count) throw new IllegalArgumentException("usage: " + usage);
    }

    private StandInPlayer online(String[] a, int count, String usage) {
        need(a, count, usage);
        if (server.getPlayerExact(a[1]) instanceof StandInPlayer p) return p;
        throw new IllegalArgumentException(a[1] + " is not online");
    }

    private StandInOfflinePlayer known(String name) {
        Player online = server.getPlayerExact(name);
        if (online instanceof StandInPlayer p) return p.data();
        StandInOfflinePlayer data = server.knownByName(name);
        if (data == null) throw new IllegalArgumentException(name + " has never joined");
        return data;
    }

    /** Disables the plugins (last loaded first), cancels their tasks, saves the user cache. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        List<Plugin> plugins = new ArrayList<>(Arrays.asList(server.getPluginManager().getPlugins()));
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            server.getPluginManager().disablePlugin(plugin);
            server.getScheduler().cancelTasks(plugin);
        }
        for (Player player : server.getOnlinePlayers()) {
            if (player instanceof StandInPlayer p) p.data().remember(p);
        }
        server.saveUserCache();
        if (Bukkit.getServer() == server) Bukkit.setServer(null);
    }
}
