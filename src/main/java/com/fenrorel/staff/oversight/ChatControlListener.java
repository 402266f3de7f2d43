/*
 * Gates public chat through ChatControlService: each chat message that is not already cancelled is
 * checked against the lock and slow-mode state. A denied message is cancelled, and the sender gets
 * a red or yellow explanation on the main thread. Quitting drops the player's last-message
 * timestamp from the service, so a rejoining player starts without a slow-mode wait.
 */
package com.fenrorel.staff.oversight;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.time.Instant;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ChatControlListener implements Listener {
    private final JavaPlugin plugin;
    private final ChatControlService service;

    public ChatControlListener(JavaPlugin plugin, ChatControlService service) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.service = Objects.requireNonNull(service, "service");
    }

    /**
     * Chat that is already cancelled is skipped, so it neither counts toward slow mode nor
     * triggers feedback.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Players with the bypass permission are allowed without a timestamp being recorded.
        ChatDecision decision = service.evaluate(
                player.getUniqueId(),
                player.hasPermission("dratariastaff.chat.bypass"),
                Instant.now()
        );
        if (decision.allowed()) {
            return;
        }

        event.setCancelled(true);
        Component feedback = switch (decision.status()) {
            case LOCKED -> Component.text("Public chat is currently locked by staff.", NamedTextColor.RED);
            case SLOW_MODE -> Component.text(
                    "Slow mode is active. Wait " + decision.retryAfterSeconds() + " second(s) before chatting again.",
                    NamedTextColor.YELLOW
            );
            // Listed only so the switch expression covers every constant; allowed decisions have
            // already returned above.
            case ALLOW -> Component.empty();
        };
        // Chat events are async; send feedback on the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The player may have quit between the chat event and this task running.
            if (player.isOnline()) {
                player.sendMessage(feedback);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        service.clearPlayer(event.getPlayer().getUniqueId());
    }
}
