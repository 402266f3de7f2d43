// Stand-in for the Paper API (org.bukkit.event.player.PlayerQuitEvent), for building and running DratariaStaff here; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) { super(player); }
}
