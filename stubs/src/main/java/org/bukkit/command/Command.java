// Stand-in for the Paper API (org.bukkit.command.Command), for building and running DratariaStaff here; not the real server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases;
    private String usage = "";

    protected Command(String name, String usage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.usage = usage == null ? "" : usage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * Gives an empty list here, where Bukkit's default offers the names of online players matching
     * the last argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }

    public String getName() { return name; }
    public String getLabel() { return label; }
    public boolean setLabel(String label) { this.label = label; return true; }
    public List<String> getAliases() { return aliases; }
    public String getUsage() { return usage; }
    @Override public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
