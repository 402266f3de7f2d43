/*
 * Bukkit command and tab completer for staff chat. After the send-permission, player-only and
 * availability checks, no arguments toggles the sender's chat mode and a lone "on" or "off" sets
 * it. Any other arguments are joined with single spaces and sent as a message through
 * StaffChatService. Tab completion offers on and off for the first argument, and only to senders
 * holding the send permission.
 */
package com.fenrorel.staff.staffchat;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class StaffChatCommand implements CommandExecutor, TabCompleter {
    private final StaffChatService service;

    public StaffChatCommand(StaffChatService service) {
        this.service = Objects.requireNonNull(service, "service");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission(StaffChatService.SEND_PERMISSION)) {
            sender.sendMessage(Component.text("You do not have permission to use staff chat.", NamedTextColor.RED));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Staff chat is player-only.");
            return true;
        }
        if (!service.available()) {
            sender.sendMessage(Component.text("Staff chat is disabled in config.", NamedTextColor.RED));
            return true;
        }

        boolean enabled;
        // The return value of toggle or setEnabled is taken as the resulting state and echoed back
        // in the confirmation below.
        if (args.length == 0) {
            enabled = service.toggle(player.getUniqueId());
        } else if (args.length == 1 && (args[0].equalsIgnoreCase("on") || args[0].equalsIgnoreCase("off"))) {
            enabled = service.setEnabled(player.getUniqueId(), args[0].equalsIgnoreCase("on"));
        } else {
            // A sent message returns without the mode confirmation. Any feedback is left to the
            // service.
            service.send(player, String.join(" ", args));
            return true;
        }
        sender.sendMessage(Component.text("Staff chat mode " + (enabled ? "enabled." : "disabled."), enabled ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !sender.hasPermission(StaffChatService.SEND_PERMISSION)) {
            return List.of();
        }
        // The prefix is lower-cased with Locale.ROOT, so "O" completes to both on and off.
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return List.of("on", "off").stream().filter(value -> value.startsWith(prefix)).toList();
    }
}
