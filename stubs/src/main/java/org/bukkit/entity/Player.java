// Stand-in for the Paper API (org.bukkit.entity.Player), for building and running DratariaStaff here; not the real server.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/**
 * Declares only a few of Paper's Player methods, so code using others won't compile here.
 */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    void hidePlayer(Plugin plugin, Player player);
    void showPlayer(Plugin plugin, Player player);
    boolean canSee(Player player);
    void setCanPickupItems(boolean pickup);
    boolean getCanPickupItems();
    void setCollidable(boolean collidable);
    boolean isCollidable();
    void chat(String message);
    boolean performCommand(String command);
    void kick(Component message);
    void setSpectatorTarget(Entity entity);
    Entity getSpectatorTarget();
    double getHealth();
    int getPing();
}
