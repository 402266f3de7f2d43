/*
 * Enforces freezes held by FreezeService through Bukkit events. Moves that change position are
 * cancelled for frozen players. Joining players get a refresh, and a message with the reason if a
 * freeze is active. Holders of the alert permission are told when a frozen player quits. The
 * plugin argument is only null-checked, not kept.
 */
package com.fenrorel.staff.moderation;

import com.fenrorel.staff.staffchat.StaffAlertService;

import java.time.Instant;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class FreezeEnforcementListener implements Listener {
    private final FreezeService freezeService;
    private final StaffAlertService staffAlertService;

    public FreezeEnforcementListener(JavaPlugin plugin, FreezeService freezeService, StaffAlertService staffAlertService) {
        Objects.requireNonNull(plugin, "plugin");
        this.freezeService = Objects.requireNonNull(freezeService, "freezeService");
        this.staffAlertService = Objects.requireNonNull(staffAlertService, "staffAlertService");
    }

    /**
     * With ignoreCancelled, moves already cancelled by another listener never reach this handler.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        // Only x, y and z are compared. Pure head rotation passes through, so a frozen player can
        // still look around, and the freeze lookup is skipped for those events.
        if (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ()) {
            return;
        }
        if (freezeService.isFrozen(event.getPlayer().getUniqueId(), Instant.now())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Instant now = Instant.now();
        freezeService.refresh(player.getUniqueId(), now);
        // The freeze is looked up with the same timestamp that was just passed to refresh.
        freezeService.active(player.getUniqueId(), now).ifPresent(record -> player.sendMessage(
                Component.text("You are frozen by staff: " + record.reason(), NamedTextColor.RED)));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The freeze is checked against the quit time. Only a freeze that is still in force at
        // logout triggers the alert.
        if (freezeService.isFrozen(player.getUniqueId(), Instant.now())) {
            staffAlertService.broadcast(Component.text(player.getName() + " logged out while frozen.", NamedTextColor.RED),
                    "dratariastaff.alert.receive");
        }
    }
}
