// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi.expansion.PlaceholderExpansion), for building and running DratariaStaff here; not the real PlaceholderAPI.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }
    /**
     * Returns null outright, whereas PlaceholderAPI's default hands the request to
     * onPlaceholderRequest, which this stub lacks.
     */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        return Bukkit.getServer() != null
                && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi
                && papi.isEnabled() && papi.registerExpansion(this);
    }

    public boolean unregister() {
        return Bukkit.getServer() != null
                && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi
                && papi.unregisterExpansion(this);
    }
}
