/*
 * Records a player's presence on join and quit at MONITOR priority, so it runs after other
 * handlers have acted. When a location history service is given, each event goes there as a JOIN
 * or LOGOUT record and the profile service is not called from this listener; without one, the
 * profile service observes the player directly.
 */
package com.fenrorel.staff.investigation;

import java.time.Instant;
import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class InvestigationProfileListener implements Listener {

    private final InvestigationProfileService profileService;
    private final LocationHistoryService historyService;

    public InvestigationProfileListener(
            InvestigationProfileService profileService,
            LocationHistoryService historyService
    ) {
        this.profileService = Objects.requireNonNull(profileService, "profileService");
        // May be null; that choice selects the direct profile path in both handlers.
        this.historyService = historyService;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // One timestamp per event, passed to whichever service handles it.
        Instant now = Instant.now();
        if (historyService != null) {
            historyService.record(
                    event.getPlayer(),
                    LocationEventType.JOIN,
                    event.getPlayer().getLocation(),
                    null,
                    null,
                    now
            );
            // With history present, the profile update below is skipped for this event.
            return;
        }
        profileService.observe(event.getPlayer(), now);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        Instant now = Instant.now();
        if (historyService != null) {
            historyService.record(
                    event.getPlayer(),
                    LocationEventType.LOGOUT,
                    event.getPlayer().getLocation(),
                    null,
                    null,
                    now
            );
            return;
        }
        profileService.observe(event.getPlayer(), now);
    }
}
