// Stand-in for Paper's offline players (org.bukkit.OfflinePlayer) and the user cache, for building and running DratariaStaff here; not the real server.
package com.fenrorel.standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** A known player as kept in usercache.yml: name, first/last played, op, set permissions, last position and game mode. */
public class StandInOfflinePlayer implements OfflinePlayer {
    private final Server server;
    private final UUID id;
    public String name;
    public long firstPlayed;
    public long lastPlayed;
    public boolean op;
    public final Map<String, Boolean> permissions = new LinkedHashMap<>();
    public Location location;
    public GameMode gameMode = GameMode.SURVIVAL;

    public StandInOfflinePlayer(Server server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(id) != null; }
    @Override public Player getPlayer() { return server.getPlayer(id); }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastPlayed() { return lastPlayed; }
    @Override public boolean hasPlayedBefore() { return firstPlayed > 0; }

    /** Keeps where the player was and their game mode (on quit). */
    public void remember(Player player) {
        location = player.getLocation();
        gameMode = player.getGameMode();
        lastPlayed = System.currentTimeMillis();
    }

    public void read(ConfigurationSection s) {
        firstPlayed = s.getLong("first-played", 0L);
        lastPlayed = s.getLong("last-played", 0L);
        op = s.getBoolean("op", false);
        for (String entry : s.getStringList("permissions")) {
            int eq = entry.lastIndexOf('=');
            if (eq > 0) permissions.put(entry.substring(0, eq), Boolean.parseBoolean(entry.substring(eq + 1)));
        }
        try {
            gameMode = GameMode.valueOf(s.getString("gamemode", "SURVIVAL"));
        } catch (IllegalArgumentException ignored) {
            gameMode = GameMode.SURVIVAL;
        }
        String[] at = s.getString("location", "").split(" ");
        World world = server.getWorld(at[0]);
        if (world != null && at.length == 6) {
            location = new Location(world, Double.parseDouble(at[1]), Double.parseDouble(at[2]), Double.parseDouble(at[3]),
                    Float.parseFloat(at[4]), Float.parseFloat(at[5]));
        }
    }

    /**
     * Op status, permission values, game mode and position all go into this one record. Paper
     * instead keeps operators in ops.json and position and game mode in each player's saved data,
     * and Bukkit stores no per-player permissions.
     */
    public void write(ConfigurationSection s) {
        s.set("name", name);
        s.set("first-played", firstPlayed);
        s.set("last-played", lastPlayed);
        s.set("op", op);
        if (!permissions.isEmpty()) s.set("permissions", permissions.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toList());
        s.set("gamemode", gameMode.name());
        if (location != null) {
            s.set("location", location.getWorld().getName() + " " + location.getX() + " " + location.getY() + " "
                    + location.getZ() + " " + location.getYaw() + " " + location.getPitch());
        }
    }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && !(o instanceof Player) && p.getUniqueId().equals(id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "OfflinePlayer{name=" + name + ",uuid=" + id + "}"; }
}
