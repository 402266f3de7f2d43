/*
 * Feeds every player command to CommandSpyService and drops a staff member's spy toggle when they
 * quit, so it does not carry into their next session.
 */
package com.fenrorel.staff.oversight;

import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class CommandSpyListener implements Listener {
    private final CommandSpyService service;

    public CommandSpyListener(CommandSpyService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    /**
     * Runs last and includes cancelled commands, so spies see the final text even of commands that
     * other handlers blocked.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        service.observe(event.getPlayer(), event.getMessage());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        service.clear(event.getPlayer().getUniqueId());
    }
}
