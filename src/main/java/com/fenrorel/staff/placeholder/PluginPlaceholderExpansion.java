/*
 * PlaceholderAPI expansion that serves values from a snapshot rebuilt on the server scheduler
 * instead of computing them per request. start fills the snapshot and schedules a repeating
 * refresh, onRequest only reads the snapshot, and close cancels the task, empties the snapshot and
 * unregisters.
 */
package com.fenrorel.staff.placeholder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PluginPlaceholderExpansion extends PlaceholderExpansion { private final JavaPlugin plugin; private final Function<Player, Map<String, String>> values; private final Supplier<Map<UUID, Map<String, String>>> offlineValues; private final String identifier; private final PlaceholderSnapshot snapshot; private BukkitTask task; private boolean warned;
    public PluginPlaceholderExpansion(JavaPlugin plugin, Function<Player, Map<String, String>> values, String identifier, Set<String> keys, Supplier<Map<UUID, Map<String, String>>> offlineValues){this.plugin=plugin;this.values=values;this.identifier=identifier;this.snapshot=new PlaceholderSnapshot(keys);this.offlineValues=offlineValues;}
    @Override @NotNull public String getIdentifier(){return identifier;} @Override @NotNull public String getAuthor(){return "Example Network";} @Override @NotNull public String getVersion(){return plugin.getPluginMeta().getVersion();} @Override public boolean persist(){return true;}
    /**
     * The first refresh runs at once, then every 100 ticks after a one-tick delay.
     */
    public void start(){refresh(); task=plugin.getServer().getScheduler().runTaskTimer(plugin, this::refresh, 1L, 100L);}
    /**
     * values.apply(null) supplies the global map. Online players are written after the offline
     * entries, so their live values replace any for the same UUID. A player whose function throws
     * is skipped on its own. Any other failure empties the snapshot and warns only once until a
     * refresh succeeds again.
     */
    private void refresh(){try{Map<String, String> global=Map.copyOf(values.apply(null)); Map<UUID, Map<String, String>> players=new HashMap<>(); offlineValues.get().forEach((id, data)->players.put(id, Map.copyOf(data))); for(Player player:plugin.getServer().getOnlinePlayers()) try{players.put(player.getUniqueId(), Map.copyOf(values.apply(player)));}catch(RuntimeException ignored){} snapshot.replace(global,players); warned=false;}catch(RuntimeException failure){snapshot.clear(); if(!warned)plugin.getLogger().warning("Placeholder snapshot unavailable: "+identifier); warned=true;}}
    @Override @Nullable public String onRequest(OfflinePlayer player, @NotNull String params){return snapshot.lookup(player==null?null:player.getUniqueId(), params);}
    /**
     * Cancelling the task first stops a scheduled refresh from refilling the cleared snapshot.
     */
    public void close(){if(task!=null){task.cancel(); task=null;} snapshot.clear(); unregister();}
}
