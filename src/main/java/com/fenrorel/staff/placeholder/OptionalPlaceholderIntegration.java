/*
 * Connects the plugin to PlaceholderAPI only while that plugin is enabled and the config allows
 * it, and follows PlaceholderAPI's enable and disable events at runtime. The Runnable returned by
 * start takes down both the link and the listener.
 */
package com.fenrorel.staff.placeholder;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * registered blocks a second expansion while one is live; unregister closes that expansion, or
 * does nothing when none is live.
 */
public final class OptionalPlaceholderIntegration implements Listener, Runnable { private final JavaPlugin plugin; private final Function<Player, Map<String, String>> values; private final Supplier<Map<UUID, Map<String, String>>> offlineValues; private final String identifier; private final Set<String> keys; private Runnable unregister=()->{}; private boolean registered;
    private OptionalPlaceholderIntegration(JavaPlugin plugin, Function<Player, Map<String, String>> values, String identifier, Set<String> keys, Supplier<Map<UUID, Map<String, String>>> offlineValues) { this.plugin=plugin; this.values=values; this.identifier=identifier; this.keys=keys; this.offlineValues=offlineValues; }
    public static Runnable start(JavaPlugin plugin, Function<Player, Map<String, String>> values, String identifier, Set<String> keys) { return start(plugin, values, identifier, keys, Map::of); }
    /**
     * The listener is registered before the first attempt, so a PlaceholderAPI that enables later
     * still triggers registration.
     */
    public static Runnable start(JavaPlugin plugin, Function<Player, Map<String, String>> values, String identifier, Set<String> keys, Supplier<Map<UUID, Map<String, String>>> offlineValues) { OptionalPlaceholderIntegration integration=new OptionalPlaceholderIntegration(plugin,values,identifier,keys,offlineValues); plugin.getServer().getPluginManager().registerEvents(integration,plugin); integration.registerIfAvailable(); return integration; }
    @EventHandler public void onEnable(PluginEnableEvent event){ if(event.getPlugin().getName().equals("PlaceholderAPI")) registerIfAvailable(); } @EventHandler public void onDisable(PluginDisableEvent event){ if(event.getPlugin().getName().equals("PlaceholderAPI")) disconnect(); }
    /**
     * Skips if already registered, if this plugin is disabled, if
     * integrations.placeholderapi.enabled is false (default true), or if PlaceholderAPI is off. A
     * refused register() only warns, so a later enable event can retry. State is set before
     * start() so that a throw there still lets disconnect close the expansion. LinkageError covers
     * PlaceholderAPI classes that fail to link.
     */
    private void registerIfAvailable(){ if(registered||!plugin.isEnabled()||!plugin.getConfig().getBoolean("integrations.placeholderapi.enabled",true)||!plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) return; try{PluginPlaceholderExpansion expansion=new PluginPlaceholderExpansion(plugin,values,identifier,keys,offlineValues); if(!expansion.register()){plugin.getLogger().warning("PlaceholderAPI namespace could not register: "+identifier); return;} unregister=expansion::close; registered=true; expansion.start(); plugin.getLogger().info("PlaceholderAPI expansion registered: "+identifier);}catch(RuntimeException|LinkageError failure){disconnect(); plugin.getLogger().warning("Optional PlaceholderAPI integration unavailable: "+failure.getClass().getSimpleName());}}
    /**
     * Close failures are swallowed so state always resets; run also unregisters the listener so no
     * later event reconnects.
     */
    private void disconnect(){ try{unregister.run();}catch(RuntimeException|LinkageError ignored){} unregister=()->{}; registered=false; } @Override public void run(){ disconnect(); HandlerList.unregisterAll(this); } }
