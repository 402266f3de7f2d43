// Stand-in for the Paper API (org.bukkit.event.player.PlayerTeleportEvent), for building and running DratariaStaff here; not the real server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerMoveEvent {
    /**
     * Only four causes exist here; Paper defines more.
     */
    public enum TeleportCause { COMMAND, PLUGIN, SPECTATE, UNKNOWN }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to) { this(player, from, to, TeleportCause.UNKNOWN); }
    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) { super(player, from, to); this.cause = cause; }

    public TeleportCause getCause() { return cause; }
}
