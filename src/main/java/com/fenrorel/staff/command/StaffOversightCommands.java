/*
 * Implements the "/staff cmdspy" and "/staff chat" subcommands, reading the action from args[1]
 * and an optional value from args[2]. commandSpy turns the sender's command spy on or off through
 * CommandSpyService, keyed by their UUID. chat locks or unlocks global chat, sets slow mode,
 * clears the screen or shows status through ChatControlService. Every change except status is
 * reported to StaffAlertService.moderationAction. tabComplete picks its suggestions from the root
 * word and argument position, and every command path returns true.
 */
package com.fenrorel.staff.command;

import com.fenrorel.staff.oversight.ChatControlService;
import com.fenrorel.staff.oversight.CommandSpyService;
import com.fenrorel.staff.staffchat.StaffAlertService;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaffOversightCommands {

    private final JavaPlugin plugin;
    private final CommandSpyService commandSpyService;
    private final ChatControlService chatControlService;
    private final StaffAlertService staffAlertService;

    public StaffOversightCommands(
            JavaPlugin plugin,
            CommandSpyService commandSpyService,
            ChatControlService chatControlService,
            StaffAlertService staffAlertService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.commandSpyService = Objects.requireNonNull(commandSpyService, "commandSpyService");
        this.chatControlService = Objects.requireNonNull(chatControlService, "chatControlService");
        this.staffAlertService = Objects.requireNonNull(staffAlertService, "staffAlertService");
    }

    /**
     * The permission check comes before the player-only check, so a console sender with the
     * permission is told the toggle is player-only.
     */
    public boolean commandSpy(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratariastaff.commandspy.use")) {
            sender.sendMessage(Component.text("You do not have permission to use command spy.", NamedTextColor.RED));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Command spy toggle is player-only.");
            return true;
        }
        if (!commandSpyService.available()) {
            sender.sendMessage(Component.text("Command spy is disabled in config.", NamedTextColor.RED));
            return true;
        }

        // Without an action word the command toggles, and the word is lower-cased so "ON" works
        // the same as "on".
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "toggle";
        boolean enabled;
        switch (action) {
            // The reply reports the state returned by the service, not the state that was
            // requested.
            case "on" -> enabled = commandSpyService.setEnabled(player.getUniqueId(), true);
            case "off" -> enabled = commandSpyService.setEnabled(player.getUniqueId(), false);
            case "toggle" -> enabled = commandSpyService.toggle(player.getUniqueId());
            // Status returns early, so it changes nothing and sends no change message.
            case "status" -> {
                boolean current = commandSpyService.isEnabled(player.getUniqueId());
                sender.sendMessage(Component.text("Command spy is " + (current ? "enabled." : "disabled."), current ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
                return true;
            }
            default -> {
                sender.sendMessage(Component.text("Usage: /staff cmdspy [on|off|toggle|status]", NamedTextColor.YELLOW));
                return true;
            }
        }

        sender.sendMessage(Component.text("Command spy " + (enabled ? "enabled." : "disabled."), enabled ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        return true;
    }

    public boolean chat(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratariastaff.chat.manage")) {
            sender.sendMessage(Component.text("You do not have permission to manage global chat.", NamedTextColor.RED));
            return true;
        }
        if (args.length < 2) {
            sendChatUsage(sender);
            return true;
        }

        // Lock, unlock, slow and clear return their helper's result, and each helper returns true.
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "lock" -> setChatLock(sender, true);
            case "unlock" -> setChatLock(sender, false);
            case "slow" -> setSlowMode(sender, args);
            case "clear" -> clearChat(sender);
            case "status" -> {
                sendStatus(sender);
                yield true;
            }
            default -> {
                sendChatUsage(sender);
                yield true;
            }
        };
    }

    /**
     * root is the subcommand word, matched ignoring case. For slow, "off" and "0" both disable
     * slow mode, and the numbers are preset suggestions within the accepted range.
     */
    public List<String> tabComplete(String root, String[] args) {
        if (args.length == 2 && root.equalsIgnoreCase("cmdspy")) {
            return match(args[1], List.of("on", "off", "toggle", "status"));
        }
        if (args.length == 2 && root.equalsIgnoreCase("chat")) {
            return match(args[1], List.of("lock", "unlock", "slow", "clear", "status"));
        }
        if (args.length == 3 && root.equalsIgnoreCase("chat") && args[1].equalsIgnoreCase("slow")) {
            return match(args[2], List.of("off", "0", "5", "10", "30", "60"));
        }
        return List.of();
    }

    /**
     * The state word goes upper-case into the alert action and lower-case into the sender's reply.
     */
    private boolean setChatLock(CommandSender sender, boolean locked) {
        chatControlService.setLocked(locked);
        String state = locked ? "LOCKED" : "UNLOCKED";
        sender.sendMessage(Component.text("Global chat is now " + state.toLowerCase(Locale.ROOT) + ".", locked ? NamedTextColor.YELLOW : NamedTextColor.GREEN));
        // The arguments are actor name, action, target label and detail, and the same order is
        // used by the slow mode and clear alerts.
        staffAlertService.moderationAction(sender.getName(), "CHAT " + state, "GLOBAL CHAT", "Global chat state changed");
        return true;
    }

    private boolean setSlowMode(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /staff chat slow <off|seconds>", NamedTextColor.YELLOW));
            return true;
        }
        long seconds;
        // "off" is matched ignoring case and means the same as 0.
        if (args[2].equalsIgnoreCase("off")) {
            seconds = 0L;
        } else {
            try {
                // parseLong accepts a sign, so "-5" parses and is then rejected by the range
                // check, while "+5" is taken as 5. A decimal such as "2.5" throws and gets the
                // whole-number message.
                seconds = Long.parseLong(args[2]);
            } catch (NumberFormatException exception) {
                sender.sendMessage(Component.text("Slow mode must be off or a whole number of seconds.", NamedTextColor.RED));
                return true;
            }
        }
        // Accepted values run from 0 to 3600 inclusive, and 0 turns slow mode off.
        if (seconds < 0L || seconds > 3_600L) {
            sender.sendMessage(Component.text("Slow mode must be from 0 to 3600 seconds.", NamedTextColor.RED));
            return true;
        }
        chatControlService.setSlowModeSeconds(seconds);
        sender.sendMessage(Component.text(
                seconds == 0L ? "Global chat slow mode disabled." : "Global chat slow mode set to " + seconds + " second(s).",
                NamedTextColor.GREEN
        ));
        staffAlertService.moderationAction(sender.getName(), "CHAT SLOWMODE", "GLOBAL CHAT", seconds == 0L ? "disabled" : seconds + " second(s)");
        return true;
    }

    private boolean clearChat(CommandSender sender) {
        // The configured count is clamped to 5–50: a value of 100 becomes 50, a value of 2 becomes
        // 5, and a missing key gives 20.
        int lines = Math.max(5, Math.min(50, plugin.getConfig().getInt("oversight.chat.clear-lines", 20)));
        // Only online players receive the blank lines, so a console sender just gets the
        // confirmation.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            for (int index = 0; index < lines; index++) {
                // Empty lines only push older messages off each client's visible chat. Nothing
                // stored by the server is removed.
                player.sendMessage(Component.empty());
            }
            player.sendMessage(Component.text("Chat was cleared by staff.", NamedTextColor.GRAY));
        }
        sender.sendMessage(Component.text("Global chat cleared.", NamedTextColor.GREEN));
        staffAlertService.moderationAction(sender.getName(), "CHAT CLEAR", "GLOBAL CHAT", "Chat display cleared");
        return true;
    }

    /**
     * Reads the current lock flag and slow mode without changing them, so no staff alert is
     * raised.
     */
    private void sendStatus(CommandSender sender) {
        sender.sendMessage(Component.text(
                "Chat status: " + (chatControlService.locked() ? "LOCKED" : "OPEN") + " | slow mode: " + chatControlService.slowModeSeconds() + "s",
                NamedTextColor.GRAY
        ));
    }

    private static void sendChatUsage(CommandSender sender) {
        sender.sendMessage(Component.text("/staff chat <lock|unlock|slow|clear|status>", NamedTextColor.YELLOW));
    }

    /**
     * A null input becomes an empty prefix that matches every value. Results are sorted by plain
     * String order, so fixed lists such as the slow presets come back in lexical order rather than
     * numeric order.
     */
    private static List<String> match(String input, List<String> values) {
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted()
                .toList();
    }
}
