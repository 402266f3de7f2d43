// Stand-in for the Paper API (org.bukkit.command.Command), for building and running DratariaStaff here; not the real server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String label;
    private List<String> aliases;
    private String description = "";
    private String usage = "";
    private String permission;

    protected Command(String name, String description, String usage, List<String> aliases) {
        this.name = name;
        this.label = name;
        this.description = description == null ? "" : description;
        this.usage = usage == null ? "" : usage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }

    public String getName() { return name; }
    public String getLabel() { return label; }
    public boolean setLabel(String label) { this.label = label; return true; }
    public List<String> getAliases() { return aliases; }
    public String getDescription() { return description; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
    @Override public String toString() { return getClass().getSimpleName() + "(" + name + ")"; }
}
