/*
 * Passes each player join and quit straight to VanishService.handleJoin and handleQuit; the plugin
 * argument is only checked for null and is not kept.
 */
package com.fenrorel.staff.vanish;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class VanishListener implements Listener {
    private final VanishService vanishService;

    public VanishListener(JavaPlugin plugin, VanishService vanishService) {
        Objects.requireNonNull(plugin, "plugin");
        this.vanishService = Objects.requireNonNull(vanishService, "vanishService");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        vanishService.handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        vanishService.handleQuit(event.getPlayer());
    }
}
