/*
 * Routes chat from players who have staff chat switched on to StaffChatService instead of public
 * chat, and clears that player's staff chat state when they quit. The chat handler cancels the
 * public message, flattens it to plain text and schedules StaffChatService.send on the main server
 * thread.
 */
package com.fenrorel.staff.staffchat;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Objects;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaffChatListener implements Listener {
    private final JavaPlugin plugin;
    private final StaffChatService service;

    public StaffChatListener(JavaPlugin plugin, StaffChatService service) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.service = Objects.requireNonNull(service, "service");
    }

    // Runs before chat lock and slow mode (HIGH) so staff chat is never blocked by them.
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // A message is diverted only when the toggle is on, the service is available and the
        // player holds the send permission; in every other case the event goes on to public chat
        // unchanged.
        if (!service.enabled(player.getUniqueId()) || !service.available()
                || !player.hasPermission(StaffChatService.SEND_PERMISSION)) {
            return;
        }
        event.setCancelled(true);
        String message = PlainTextComponentSerializer.plainText().serialize(event.message());
        // Chat events are async; send on the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> service.send(player, message));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        service.clear(event.getPlayer().getUniqueId());
    }
}
