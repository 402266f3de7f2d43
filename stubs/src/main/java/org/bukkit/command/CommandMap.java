// Stand-in for the Paper API (org.bukkit.command.CommandMap), for building and running DratariaStaff here; not the real server.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = registerLabel(command.getName(), command, false, prefix);
        for (String alias : command.getAliases()) registerLabel(alias, command, true, prefix);
        return registered;
    }

    private boolean registerLabel(String label, Command command, boolean alias, String prefix) {
        label = label.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + label, command);
        Command conflict = known.get(label);
        if (conflict != null && (alias || conflict.getLabel().equals(label))) return false;
        if (!alias) command.setLabel(label);
        known.put(label, command);
        return true;
    }

    public Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }


    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0) return false;
        Command target = getCommand(parts[0]);
        if (target == null) return false;
        // Passes the label without lowercasing it and lets exceptions escape unwrapped, where
        // Bukkit lowercases it and wraps failures in a CommandException.
        target.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        // Bukkit also leaves out commands the sender lacks permission for and, for players, adds a
        // leading slash to each label.
        if (space < 0) {
            List<String> labels = new ArrayList<>();
            String start = commandLine.toLowerCase(Locale.ROOT);
            for (String label : known.keySet()) if (label.startsWith(start) && !label.contains(":")) labels.add(label);
            return labels;
        }
        Command target = getCommand(commandLine.substring(0, space));
        if (target == null) return null;
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        return target.tabComplete(sender, commandLine.substring(0, space), args);
    }
}
