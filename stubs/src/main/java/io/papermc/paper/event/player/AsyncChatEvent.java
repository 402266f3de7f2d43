// Stand-in for the Paper API (io.papermc.paper.event.player.AsyncChatEvent), for building and running DratariaStaff here; not the real server.
package io.papermc.paper.event.player;

import java.util.Set;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent implements Cancellable {
    private final Set<Audience> viewers;
    private final Component originalMessage;
    private Component message;
    private boolean cancel;

    public AsyncChatEvent(Player player, Set<Audience> viewers, Component message) {
        super(player, true);
        this.viewers = viewers; this.originalMessage = message; this.message = message;
    }

    public Set<Audience> viewers() { return viewers; }
    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
    public Component originalMessage() { return originalMessage; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
