// Stand-in for the BedrockGUI plugin and external plugins (InvSee++, CoreProtect, ...), for building and running DratariaStaff here; not the real plugins.
package com.fenrorel.standin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import it.pintux.life.common.api.BedrockGUIApi;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPlugins {
    private StandInPlugins() {
    }

    /** plugin.yml contents for a stand-in plugin, optionally owning one command. */
    static PluginMeta meta(String name, Class<?> main, String command) {
        Map<String, Object> yml = new LinkedHashMap<>();
        yml.put("name", name);
        yml.put("version", "1.0-standin");
        yml.put("main", main.getName());
        if (command != null) yml.put("commands", Map.of(command, Map.of("description", "stand-in command")));
        return new PluginMeta(yml);
    }

    /** BedrockGUI: publishes the BedrockGUIApi instance while enabled. */
    public static class BedrockGui extends JavaPlugin {
        @Override public void onEnable() { BedrockGUIApi.setInstance(new BedrockGUIApi(getServer(), getLogger())); }

        @Override
        public void onDisable() {
            if (BedrockGUIApi.getInstance() != null) BedrockGUIApi.getInstance().clear();
            BedrockGUIApi.setInstance(null);
        }
    }

    /** An external plugin owning one command; it prints what it receives, e.g. "[CoreProtect] co lookup u:Bob from Alice". */
    public static class External extends JavaPlugin implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            getServer().print("[" + getName() + "] " + label + (args.length == 0 ? "" : " " + String.join(" ", args)) + " from " + sender.getName());
            return true;
        }
    }
}
