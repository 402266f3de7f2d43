// Stand-in for the Paper API (org.bukkit.event.entity.PlayerDeathEvent), for building and running DratariaStaff here; not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerDeathEvent extends Event {
    private final Player player;

    public PlayerDeathEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
