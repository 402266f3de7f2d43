// Stand-in for the Paper API (org.bukkit.plugin.Plugin), for building and running DratariaStaff here; not the real server.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Server getServer();
    Logger getLogger();
    File getDataFolder();
    PluginMeta getPluginMeta();
    FileConfiguration getConfig();
    void onLoad();
    void onEnable();
    void onDisable();
}
