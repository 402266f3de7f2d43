/*
 * Records a player's location into LocationHistoryService on four Bukkit events: teleport, world
 * change, death and respawn. Every handler runs at MONITOR priority, so it sees the outcome after
 * other listeners have acted, and the teleport and death handlers also skip events that are
 * already cancelled. Each call passes the player, an event type, the location to store, an
 * optional from-location, an optional note and the current instant.
 */
package com.fenrorel.staff.investigation;

import java.time.Instant;
import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class LocationIntelligenceListener implements Listener {

    /**
     * Shared by every handler; the constructor rejects null, so no handler has to check it.
     */
    private final LocationHistoryService historyService;

    public LocationIntelligenceListener(LocationHistoryService historyService) {
        this.historyService = Objects.requireNonNull(historyService, "historyService");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        historyService.record(event.getPlayer(), LocationEventType.TELEPORT, event.getTo(), event.getFrom(),
                null, Instant.now());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        historyService.record(event.getPlayer(), LocationEventType.WORLD_CHANGE, event.getPlayer().getLocation(),
                null, "from " + event.getFrom().getName(), Instant.now());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        historyService.record(event.getPlayer(), LocationEventType.DEATH, event.getPlayer().getLocation(),
                null, null, Instant.now());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onRespawn(PlayerRespawnEvent event) {
        // The location comes from the event because the player has not yet been moved to the
        // respawn point when this event fires.
        historyService.record(event.getPlayer(), LocationEventType.RESPAWN, event.getRespawnLocation(),
                null, null, Instant.now());
    }
}
