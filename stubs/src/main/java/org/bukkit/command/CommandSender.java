// Stand-in for the Paper API (org.bukkit.command.CommandSender), for building and running DratariaStaff here; not the real server.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    @Override
    void sendMessage(Component message);
    boolean hasPermission(String permission);
    String getName();
    boolean isOp();
    Server getServer();
}
