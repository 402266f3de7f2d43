// Stand-in for Paper's online player (org.bukkit.entity.Player), for building and running DratariaStaff here; not the real server.
package com.fenrorel.standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class StandInPlayer implements Player {
    private final Server server;
    private final StandInOfflinePlayer data;
    private final boolean bedrock;
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    private Location location;
    private GameMode gameMode;
    private boolean canPickupItems = true;
    private boolean collidable = true;
    private boolean dead;
    private InventoryView openView;
    private Entity spectatorTarget;

    public StandInPlayer(Server server, StandInOfflinePlayer data, boolean bedrock) {
        this.server = server;
        this.data = data;
        this.bedrock = bedrock;
        this.location = data.location != null ? data.location.clone() : server.getWorld("world").getSpawnLocation();
        this.gameMode = data.gameMode;
    }

    public StandInOfflinePlayer data() { return data; }
    public boolean isBedrock() { return bedrock; }

    @Override public UUID getUniqueId() { return data.getUniqueId(); }
    @Override public String getName() { return data.getName(); }
    @Override public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    @Override public Player getPlayer() { return isOnline() ? this : null; }
    @Override public boolean isOp() { return data.op; }
    public void setOp(boolean value) { data.op = value; }
    @Override public long getFirstPlayed() { return data.firstPlayed; }
    @Override public long getLastPlayed() { return data.lastPlayed; }
    @Override public boolean hasPlayedBefore() { return data.hasPlayedBefore(); }
    @Override public Server getServer() { return server; }
    @Override public boolean hasPermission(String permission) { return server.permissionValue(permission, isOp(), data.permissions); }

    @Override public void sendMessage(String message) { if (isOnline()) server.print("[to " + getName() + "] " + Server.flat(message)); }
    @Override public void sendMessage(Component message) { if (isOnline()) server.print("[to " + getName() + "] " + Server.plain(message)); }

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public boolean teleport(Location to) {
        if (!isOnline() || to == null || to.getWorld() == null) return false;
        Location from = location.clone();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        location = event.getTo().clone();
        server.print("[tp " + getName() + "] " + position(location));
        if (from.getWorld() != location.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        return true;
    }

    /** The player walks to x y z in the same world; a cancelled move event keeps them where they were. */
    public boolean move(double x, double y, double z) {
        PlayerMoveEvent event = new PlayerMoveEvent(this, location.clone(), new Location(location.getWorld(), x, y, z, location.getYaw(), location.getPitch()));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        location = event.getTo().clone();
        return true;
    }

    public void die() {
        dead = true;
        server.getPluginManager().callEvent(new PlayerDeathEvent(this));
    }

    public void respawn() {
        // Respawn always offers the spawn point of the world named world, while Paper offers a bed
        // or respawn anchor when the player has one.
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, server.getWorld("world").getSpawnLocation());
        server.getPluginManager().callEvent(event);
        dead = false;
        if (event.getRespawnLocation() != null) location = event.getRespawnLocation().clone();
    }

    @Override public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) {
        // Unlike Paper, this calls no PlayerGameModeChangeEvent, so listeners can neither see nor
        // cancel the change.
        if (mode == null || mode == gameMode) return;
        gameMode = mode;
        if (mode != GameMode.SPECTATOR) spectatorTarget = null;
        server.print("[gamemode " + getName() + "] " + mode.name());
    }

    @Override public void setSpectatorTarget(Entity entity) { spectatorTarget = entity; }
    @Override public Entity getSpectatorTarget() { return spectatorTarget; }
    /**
     * Health is fixed at 20, or 0 after die(), and ping is always 0, whereas Paper reports the
     * player's real values.
     */
    @Override public double getHealth() { return dead ? 0.0 : 20.0; }
    @Override public int getPing() { return 0; }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player != this) hidden.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(plugin);
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        Set<Plugin> by = hidden.get(player.getUniqueId());
        if (by != null && by.remove(plugin) && by.isEmpty()) hidden.remove(player.getUniqueId());
    }

    @Override public boolean canSee(Player player) { return !hidden.containsKey(player.getUniqueId()); }
    @Override public void setCanPickupItems(boolean pickup) { canPickupItems = pickup; }
    @Override public boolean getCanPickupItems() { return canPickupItems; }
    @Override public void setCollidable(boolean value) { collidable = value; }
    @Override public boolean isCollidable() { return collidable; }

    /** A line starting with "/" is a command (preprocess event, then dispatch); anything else is chat. */
    @Override
    public void chat(String message) {
        if (message.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, message);
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && event.getMessage().length() > 1) server.dispatchCommand(this, event.getMessage().substring(1));
            return;
        }
        AsyncChatEvent event = new AsyncChatEvent(this, Component.text(message));
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) server.print("[chat] " + getName() + ": " + Server.plain(event.message()));
    }

    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override
    public void kick(Component message) {
        if (!isOnline()) return;
        server.print("[kick " + getName() + "] " + Server.plain(message));
        server.quit(this);
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        // Paper calls InventoryOpenEvent here and an InventoryCloseEvent for a view already open;
        // this calls neither and simply replaces any open view.
        openView = new InventoryView(inventory, this);
        server.print("[gui " + getName() + "] " + Server.plain(inventory.title()) + " (" + inventory.getSize() + ")");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            List<String> parts = new ArrayList<>();
            ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
            parts.add(item.getType().name() + (meta != null && meta.displayName() != null ? " " + Server.plain(meta.displayName()) : ""));
            if (meta != null && meta.lore() != null) meta.lore().forEach(line -> parts.add(Server.plain(line)));
            server.print("  " + slot + ": " + String.join(" | ", parts));
        }
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new InventoryView(new Inventory(null, 9, Component.text("Crafting")), this);
    }

    @Override
    public void closeInventory() {
        // Unlike Paper, closing calls no InventoryCloseEvent here.
        if (openView == null) return;
        openView = null;
        server.print("[gui " + getName() + "] closed");
    }

    public void closeInventoryQuietly() { openView = null; }

    /** A click on a raw slot of the open inventory; false when nothing is open. */
    public boolean click(int rawSlot) {
        if (openView == null) return false;
        server.getPluginManager().callEvent(new InventoryClickEvent(openView, rawSlot));
        return true;
    }

    /** world x y z, game mode, op, item pickup, collision and who cannot see this player. */
    public String state() {
        List<String> hiddenFrom = new ArrayList<>();
        for (Player other : server.getOnlinePlayers()) if (other != this && !other.canSee(this)) hiddenFrom.add(other.getName());
        return position(location) + " " + gameMode.name() + " op=" + isOp() + " pickup=" + canPickupItems + " collision=" + collidable
                + " hidden-from=" + (hiddenFrom.isEmpty() ? "none" : String.join(",", hiddenFrom));
    }

    public static String position(Location at) {
        return at.getWorld().getName() + " " + number(at.getX()) + " " + number(at.getY()) + " " + number(at.getZ());
    }

    public static String number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : String.format(Locale.ROOT, "%s", value);
    }

    @Override public String toString() { return "StandInPlayer{name=" + getName() + "}"; }
}
