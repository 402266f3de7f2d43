// Stand-in for the Paper API (org.bukkit.event.player.PlayerJoinEvent), for building and running DratariaStaff here; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) { super(player); }
}
