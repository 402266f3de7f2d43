/*
 * Handles the vanish subcommand of the staff command. It checks the use permission and requires a
 * player sender. It then maps the action word to a wanted vanish state and applies it through
 * VanishService. The action is read from args[1], since the usage text places it after "/staff
 * vanish". When the service reports a real state change, a moderation action is raised through
 * StaffAlertService.
 */
package com.fenrorel.staff.command;

import com.fenrorel.staff.staffchat.StaffAlertService;
import com.fenrorel.staff.vanish.VanishService;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class StaffVanishCommands {
    private final VanishService vanishService;
    private final StaffAlertService staffAlertService;

    public StaffVanishCommands(VanishService vanishService, StaffAlertService staffAlertService) {
        this.vanishService = Objects.requireNonNull(vanishService, "vanishService");
        this.staffAlertService = Objects.requireNonNull(staffAlertService, "staffAlertService");
    }

    public boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratariastaff.vanish.use")) {
            sender.sendMessage(Component.text("You do not have permission to use vanish.", NamedTextColor.RED));
            return true;
        }
        // The permission check runs first, so a console sender without the permission gets the
        // permission message rather than the player-only one.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Vanish toggle is player-only.");
            return true;
        }

        // With no action word this defaults to toggle. Lower-casing with Locale.ROOT lets "ON" or
        // "Toggle" match the cases below whatever the server locale is.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "toggle";
        boolean vanished;
        switch (action) {
            case "on" -> vanished = true;
            case "off" -> vanished = false;
            // Toggle inverts the stored state. For example, a currently vanished player gets
            // vanished = false and is then unvanished below.
            case "toggle" -> vanished = !vanishService.isVanished(player.getUniqueId());
            // Status only reports the sender's state and the total vanished count. It returns
            // before any state change or alert.
            case "status" -> {
                boolean current = vanishService.isVanished(player.getUniqueId());
                sender.sendMessage(Component.text("Vanish is " + (current ? "enabled" : "disabled") + ". Vanished players: " + vanishService.count() + ".",
                        current ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
                return true;
            }
            default -> {
                sender.sendMessage(Component.text("Usage: /staff vanish [on|off|toggle|status]", NamedTextColor.YELLOW));
                return true;
            }
        }

        // The service calls return whether anything changed. Asking for "on" while already
        // vanished still prints the confirmation below but sends no alert.
        boolean changed = vanished ? vanishService.vanish(player) : vanishService.unvanish(player);
        sender.sendMessage(Component.text("Vanish " + (vanished ? "enabled." : "disabled."), vanished ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        if (changed) {
            // The sender's name is passed as both the actor and the target, because staff can only
            // vanish themselves here.
            staffAlertService.moderationAction(sender.getName(), vanished ? "VANISH" : "UNVANISH", sender.getName(), "Vanish state changed");
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String[] args) {
        // Only the action word, the second argument, is completed. Anything else gets an empty
        // list.
        if (args.length == 2) {
            return match(args[1], List.of("on", "off", "toggle", "status"));
        }
        return List.of();
    }

    private static List<String> match(String input, List<String> values) {
        // A null input counts as an empty prefix, so all four actions match. Sorting then yields
        // off, on, status, toggle.
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.startsWith(prefix))
                .sorted()
                .toList();
    }
}
