// Stand-in for the Paper API (org.bukkit.Server), for building and running DratariaStaff here; not the real server.
package org.bukkit;

import com.fenrorel.standin.StandInOfflinePlayer;
import com.fenrorel.standin.StandInPlayer;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/** The server itself: players, worlds, plugins, commands, permissions, scheduler and the output lines. */
public class Server {
    /** A permission declared in a plugin.yml: its default (op, true, false, not op) and children. */
    public record DeclaredPermission(String name, String defaultValue, Map<String, Boolean> children) {}

    private final Path runFolder;
    private final Consumer<String> output;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandMap commandMap = new CommandMap();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInOfflinePlayer> known = new LinkedHashMap<>();
    private final Map<String, DeclaredPermission> permissions = new LinkedHashMap<>();
    private final Logger logger;
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("[to console] " + flat(message)); }
        @Override public void sendMessage(Component message) { print("[to console] " + plain(message)); }
        // Grants every node, whereas Bukkit's console, though an operator, still lacks permissions
        // declared with default false or not op.
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public Server getServer() { return Server.this; }
    };

    public Server(Path runFolder, Consumer<String> output) {
        this.runFolder = runFolder.toAbsolutePath();
        this.output = output;
        this.logger = JavaPluginLoader.logger(this, "Server");
        worlds.put("world", new World("world", 0, 64, 0));
        worlds.put("world_nether", new World("world_nether", 0, 64, 0));
        loadUserCache();
    }

    // ---- Bukkit API ----
    public Collection<? extends Player> getOnlinePlayers() { synchronized (online) { return List.copyOf(online.values()); } }
    public Player getPlayer(UUID id) { synchronized (online) { return online.get(id); } }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Returns the first online player, in join order, whose name starts with the given text;
     * Bukkit instead picks the prefix match whose name length is closest to the text.
     */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase().startsWith(name.toLowerCase())) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        if (player != null) return player;
        StandInOfflinePlayer data = known.get(id);
        return data != null ? data : new StandInOfflinePlayer(this, id, null);
    }

    /**
     * Never consults a profile service: an unknown name always gets the offline-mode UUID, whereas
     * Bukkit on an online-mode server may look the name up and block while doing so.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) return player;
        StandInOfflinePlayer data = knownByName(name);
        return data != null ? data : new StandInOfflinePlayer(this, offlineUuid(name), name);
    }

    public OfflinePlayer[] getOfflinePlayers() { return known.values().toArray(new OfflinePlayer[0]); }
    /**
     * Matches the name case-sensitively, and only the two worlds made in the constructor exist;
     * Bukkit looks world names up ignoring case.
     */
    public World getWorld(String name) { return worlds.get(name); }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandMap getCommandMap() { return commandMap; }
    public CommandSender getConsoleSender() { return console; }
    public Logger getLogger() { return logger; }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inventory(owner, size, title); }

    /** Runs a command line; an unknown label tells the sender "Unknown command: label" and returns false. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String label = commandLine.split(" ", 2)[0];
        Command command = commandMap.getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        try {
            return commandMap.dispatch(sender, commandLine);
        } catch (Throwable failure) {
            Logger owner = command instanceof PluginCommand pc ? pc.getPlugin().getLogger() : logger;
            owner.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return true;
        }
    }

    // ---- stand-in machinery ----
    public Path getRunFolder() { return runFolder; }

    public void print(String line) { output.accept(line); }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A Component as plain text on one line (line breaks become " / "). */
    public static String plain(Component component) {
        return component == null ? "" : flat(PlainTextComponentSerializer.plainText().serialize(component));
    }

    public static String flat(String text) { return text == null ? "null" : text.replace("\r", "").replace("\n", " / "); }

    public StandInOfflinePlayer knownByName(String name) {
        for (StandInOfflinePlayer p : known.values()) if (p.getName() != null && p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public StandInOfflinePlayer known(UUID id) { return known.get(id); }

    public void declarePermissions(Map<String, Object> declared) {
        declared.forEach((name, raw) -> {
            Map<?, ?> spec = raw instanceof Map<?, ?> m ? m : Map.of();
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (spec.get("children") instanceof Map<?, ?> c) c.forEach((k, v) -> children.put(String.valueOf(k), !Boolean.FALSE.equals(v)));
            else if (spec.get("children") instanceof List<?> l) l.forEach(k -> children.put(String.valueOf(k), true));
            String def = spec.get("default") == null ? "op" : String.valueOf(spec.get("default")).toLowerCase();
            permissions.put(name.toLowerCase(), new DeclaredPermission(name.toLowerCase(), def, children));
        });
    }

    private boolean defaultFor(DeclaredPermission p, boolean op) {
        return switch (p.defaultValue()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not_op" -> !op;
            default -> op;
        };
    }

    private Boolean childValue(String parent, String node, int depth) {
        DeclaredPermission p = permissions.get(parent);
        if (p == null || depth > 16) return null;
        if (p.children().containsKey(node)) return p.children().get(node);
        for (Map.Entry<String, Boolean> child : p.children().entrySet()) {
            Boolean v = childValue(child.getKey(), node, depth + 1);
            if (v != null) return child.getValue() ? v : !v;
        }
        return null;
    }

    /** A set permission wins (also through children); then plugin.yml defaults; an undeclared one falls back to op. */
    public boolean permissionValue(String node, boolean op, Map<String, Boolean> set) {
        node = node.toLowerCase();
        if (set.containsKey(node)) return set.get(node);
        for (Map.Entry<String, Boolean> e : set.entrySet()) {
            Boolean v = childValue(e.getKey(), node, 0);
            if (v != null) return e.getValue() ? v : !v;
        }
        DeclaredPermission declared = permissions.get(node);
        if (declared != null && defaultFor(declared, op)) return true;
        for (DeclaredPermission p : permissions.values()) {
            if (defaultFor(p, op)) {
                Boolean v = childValue(p.name(), node, 0);
                if (v != null) return v;
            }
        }
        return declared != null ? false : op;
    }

    /** Pre-login then join; returns the player, or null when the login was refused. */
    public StandInPlayer join(String name, boolean op, boolean bedrock) {
        UUID id = offlineUuid(name);
        if (getPlayer(id) != null) throw new IllegalStateException(name + " is already online");
        AsyncPlayerPreLoginEvent pre = new AsyncPlayerPreLoginEvent(name, id);
        pluginManager.callEvent(pre);
        if (pre.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[refused " + name + "] " + plain(pre.kickMessage()));
            return null;
        }
        long now = System.currentTimeMillis();
        StandInOfflinePlayer data = known.computeIfAbsent(id, k -> new StandInOfflinePlayer(this, id, name));
        data.name = name;
        if (data.firstPlayed == 0) data.firstPlayed = now;
        data.lastPlayed = now;
        if (op) data.op = true;
        StandInPlayer player = new StandInPlayer(this, data, bedrock);
        synchronized (online) { online.put(id, player); }
        pluginManager.callEvent(new PlayerJoinEvent(player));
        saveUserCache();
        return player;
    }

    /** Fires the quit event, then removes the player (used by quit and kick). */
    public void quit(StandInPlayer player) {
        if (getPlayer(player.getUniqueId()) != player) return;
        player.closeInventoryQuietly();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        synchronized (online) { online.remove(player.getUniqueId()); }
        player.data().remember(player);
        saveUserCache();
    }

    private Path userCacheFile() { return runFolder.resolve("usercache.yml"); }

    private void loadUserCache() {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(userCacheFile().toFile());
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection s = yaml.getConfigurationSection(key);
            if (s == null) continue;
            try {
                StandInOfflinePlayer p = new StandInOfflinePlayer(this, UUID.fromString(key), s.getString("name"));
                p.read(s);
                known.put(p.getUniqueId(), p);
            } catch (IllegalArgumentException ignored) {
                // skip a damaged entry
            }
        }
    }

    public void saveUserCache() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (StandInOfflinePlayer p : known.values()) p.write(yaml.createSection(p.getUniqueId().toString()));
        try {
            yaml.save(userCacheFile().toFile());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save the user cache", e);
        }
    }
}
