// Stand-in for the Paper API (org.bukkit.event.player.PlayerChangedWorldEvent), for building and running DratariaStaff here; not the real server.
package org.bukkit.event.player;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class PlayerChangedWorldEvent extends PlayerEvent {
    private final World from;

    public PlayerChangedWorldEvent(Player player, World from) { super(player); this.from = from; }

    public World getFrom() { return from; }
}
