// Stand-in for the Paper API (org.bukkit.OfflinePlayer), for building and running DratariaStaff here; not the real server.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    Player getPlayer();
    boolean isOp();
    long getFirstPlayed();
    long getLastPlayed();
    boolean hasPlayedBefore();
}
