/*
 * Enforces stored bans and mutes at event time: a login by a player with an active ban is refused
 * with the ban text, and chat from a player with an active mute is cancelled. Both handlers look
 * up storage through ModerationService with the current time, so an expiry takes effect on the
 * next event.
 */
package com.fenrorel.staff.moderation;

import com.fenrorel.staff.domain.PunishmentFamily;
import com.fenrorel.staff.domain.PunishmentRecord;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Instant;
import java.util.Objects;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ModerationEnforcementListener implements Listener {
    private final JavaPlugin plugin;
    private final ModerationService moderationService;

    public ModerationEnforcementListener(JavaPlugin plugin, ModerationService moderationService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.moderationService = Objects.requireNonNull(moderationService, "moderationService");
    }

    /**
     * Runs at HIGHEST priority so this decision comes after lower-priority listeners;
     * AsyncPlayerPreLoginEvent fires off the main thread, so the storage lookup runs there.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        Instant now = Instant.now();
        PunishmentRecord ban = moderationService.active(event.getUniqueId(), PunishmentFamily.BAN, now).orElse(null);
        if (ban == null) {
            return;
        }
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, PunishmentMessages.banMessage(ban, now));
    }

    /**
     * Also runs for chat that other listeners already cancelled, so a muted player still gets the
     * notice.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onChat(AsyncChatEvent event) {
        Instant now = Instant.now();
        PunishmentRecord mute = moderationService.active(event.getPlayer().getUniqueId(), PunishmentFamily.MUTE, now).orElse(null);
        if (mute == null) {
            return;
        }
        event.setCancelled(true);
        // The notice is sent from a main-thread task because the chat event is asynchronous; the
        // online check covers a player who left before the task ran.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (event.getPlayer().isOnline()) {
                event.getPlayer().sendMessage(PunishmentMessages.muteMessage(mute, Instant.now()));
            }
        });
    }
}
