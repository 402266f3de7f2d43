// Stand-in for the Paper API (org.bukkit.event.HandlerList), for building and running DratariaStaff here; not the real server.
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() != null) Bukkit.getServer().getPluginManager().unregister(listener, null);
    }

    public static void unregisterAll(Plugin plugin) {
        if (Bukkit.getServer() != null) Bukkit.getServer().getPluginManager().unregister(null, plugin);
    }
}
