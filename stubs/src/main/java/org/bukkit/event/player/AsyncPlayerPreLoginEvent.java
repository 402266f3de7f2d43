// Stand-in for the Paper API (org.bukkit.event.player.AsyncPlayerPreLoginEvent), for building and running DratariaStaff here; not the real server.
package org.bukkit.event.player;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.event.Event;

/**
 * Has no player address, unlike Paper's event, which also reports the connecting address.
 */
public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final UUID uniqueId;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(String name, UUID uniqueId) {
        this.name = name; this.uniqueId = uniqueId;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public Result getLoginResult() { return result; }
    public Component kickMessage() { return message; }
    public void kickMessage(Component message) { this.message = message; }
    public void allow() { result = Result.ALLOWED; message = Component.empty(); }
    public void disallow(Result result, Component message) { this.result = result; this.message = message; }
}
