/*
 * Turns a player name or UUID string into an OfflinePlayer by trying, in order, an exact online
 * name, a case-insensitive online name, a UUID parse, and finally a case-insensitive match among
 * the server's offline players; null or blank input gives empty.
 */
package com.fenrorel.staff.moderation;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class KnownPlayerResolver {
    public Optional<OfflinePlayer> resolve(String input) {
        if (input == null || input.isBlank()) {
            return Optional.empty();
        }
        String token = input.trim();
        Player exact = Bukkit.getPlayerExact(token);
        if (exact != null) {
            return Optional.of(exact);
        }
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getName().equalsIgnoreCase(token)) {
                return Optional.of(online);
            }
        }
        try {
            // Any well-formed UUID returns a player from Bukkit here, and the offline name scan
            // runs only when the token is not a UUID.
            return Optional.of(Bukkit.getOfflinePlayer(UUID.fromString(token)));
        } catch (IllegalArgumentException ignored) {
            for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
                String name = offline.getName();
                if (name != null && name.equalsIgnoreCase(token)) {
                    return Optional.of(offline);
                }
            }
            return Optional.empty();
        }
    }
}
