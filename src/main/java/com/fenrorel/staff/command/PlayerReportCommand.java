/*
 * Handles the player /report command and its name completion. onCommand checks that the sender is
 * a player, that reports are enabled in config and that both a target and a reason were given. It
 * then resolves the target through KnownPlayerResolver and passes the reporter's UUID, the
 * target's UUID, the joined reason and the current instant to ReportService.file. The returned
 * status picks the reply, and only a CREATED result raises a staff alert. Tab completion offers
 * names of online and previously seen players that match the first argument.
 */
package com.fenrorel.staff.command;

import com.fenrorel.staff.domain.ReportRecord;
import com.fenrorel.staff.moderation.FileReportResult;
import com.fenrorel.staff.moderation.KnownPlayerResolver;
import com.fenrorel.staff.moderation.ReportService;
import com.fenrorel.staff.staffchat.StaffAlertService;

import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class PlayerReportCommand implements CommandExecutor, TabCompleter {

    private final JavaPlugin plugin;
    private final ReportService reportService;
    private final KnownPlayerResolver playerResolver;
    private final StaffAlertService staffAlertService;

    public PlayerReportCommand(
            JavaPlugin plugin,
            ReportService reportService,
            KnownPlayerResolver playerResolver,
            StaffAlertService staffAlertService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.reportService = Objects.requireNonNull(reportService, "reportService");
        this.playerResolver = Objects.requireNonNull(playerResolver, "playerResolver");
        this.staffAlertService = Objects.requireNonNull(staffAlertService, "staffAlertService");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get a plain-text reply, because filing a report needs a
        // reporter UUID.
        if (!(sender instanceof Player reporter)) {
            sender.sendMessage("Only players can file player reports.");
            return true;
        }

        // A missing config key counts as enabled, so reports work without any config entry.
        if (!plugin.getConfig().getBoolean("reports.enabled", true)) {
            reporter.sendMessage(Component.text("Player reports are currently disabled.", NamedTextColor.RED));
            return true;
        }

        // One argument alone, such as "/report Steve", has no reason, so the usage line is shown.
        if (args.length < 2) {
            reporter.sendMessage(Component.text("Usage: /report <player> <reason>", NamedTextColor.YELLOW));
            return true;
        }

        // The resolver's empty Optional becomes null here, and an unknown name stops the command
        // before anything is filed.
        OfflinePlayer target = playerResolver.resolve(args[0]).orElse(null);
        if (target == null) {
            reporter.sendMessage(Component.text("That player is not known to this server.", NamedTextColor.RED));
            return true;
        }

        // Every argument after the name is rejoined with single spaces: args ["Steve","x","ray"]
        // give the reason "x ray".
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
        FileReportResult result = reportService.file(reporter.getUniqueId(), target.getUniqueId(), reason, Instant.now());

        // Any status without its own case, success included, reaches default and sends nothing
        // further.
        switch (result.status()) {
            case CREATED -> {
                ReportRecord record = result.report();
                reporter.sendMessage(Component.text("Report submitted. Staff have been notified.", NamedTextColor.GREEN));
                // The alert text uses the reason stored on the returned record, and the view
                // permission is passed along with the message.
                staffAlertService.broadcast(Component.text(
                        "New report: " + reporter.getName() + " reported " + displayName(target) + " | " + record.reason(),
                        NamedTextColor.YELLOW
                ), "dratariastaff.reports.view");
            }
            case SELF_REPORT -> reporter.sendMessage(Component.text("You cannot report yourself.", NamedTextColor.RED));
            case DUPLICATE_OPEN -> reporter.sendMessage(Component.text("You already have an open report for that player.", NamedTextColor.YELLOW));
            case COOLDOWN -> reporter.sendMessage(Component.text("Please wait " + result.retryAfterSeconds() + " second(s) before filing another report.", NamedTextColor.YELLOW));
            case DAILY_LIMIT -> reporter.sendMessage(Component.text("You have reached the report limit for the last 24 hours.", NamedTextColor.YELLOW));
            default -> {
            }
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the player-name argument is completed, and reason words get no suggestions.
        if (args.length != 1) {
            return List.of();
        }

        String prefix = args[0].toLowerCase(Locale.ROOT);
        // Matching is a case-insensitive prefix test, so "st" matches "Steve" and "STAN". The
        // results are then sorted by plain String order, which puts upper case first.
        return knownPlayerNames().stream()
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted()
                .toList();
    }

    /**
     * The set drops duplicates, so a player who is both online and in the offline list appears
     * once, at the position where they were first added. Offline entries without a recorded name
     * are skipped.
     */
    private static List<String> knownPlayerNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        Bukkit.getOnlinePlayers().forEach(onlinePlayer -> names.add(onlinePlayer.getName()));
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            if (player.getName() != null) {
                names.add(player.getName());
            }
        }
        return List.copyOf(names);
    }

    /**
     * Falls back to the UUID text when the player has no recorded name, so the alert always names
     * the target.
     */
    private static String displayName(OfflinePlayer player) {
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }
}
