// Stand-in for the Paper API (org.bukkit.command.PluginCommand), for building and running DratariaStaff here; not the real server.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, String usage, List<String> aliases) {
        super(name, usage, aliases);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Unlike Bukkit, this checks neither the plugin's enabled state nor a command permission
        // first.
        CommandExecutor target = executor != null ? executor
                : owningPlugin instanceof CommandExecutor e ? e : null;
        if (target == null) return false;
        boolean ok = target.onCommand(sender, this, commandLabel, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter target = completer != null ? completer
                : executor instanceof TabCompleter t ? t
                : owningPlugin instanceof TabCompleter t ? t : null;
        // Bukkit falls back to player-name completion here and on a null result.
        if (target == null) return List.of();
        List<String> result = target.onTabComplete(sender, this, alias, args);
        return result == null ? List.of() : result;
    }

    public Plugin getPlugin() { return owningPlugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
