/*
 * Turns /staff reports and /staff report subcommands into report service calls, then formats the
 * results as chat lines for the sender. Listing reads one of three views of the reports. Claim,
 * resolve and dismiss pick their target by its 1-based position in the current open queue through
 * selectOpen, so those numbers match only the open listing. Successful lifecycle changes are
 * echoed to the sender and broadcast through the staff alert service, and closures are also sent
 * to the reporter if online. Tab completion offers the same subcommands, filtered by permission,
 * plus queue numbers and known player names.
 */
package com.fenrorel.staff.command;

import com.fenrorel.staff.domain.ReportRecord;
import com.fenrorel.staff.moderation.KnownPlayerResolver;
import com.fenrorel.staff.moderation.ReportService;
import com.fenrorel.staff.staffchat.StaffAlertService;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Bukkit adapter for report queue and lifecycle commands. */
public final class StaffReportCommands {
    /**
     * Staff id passed to the report service for senders that are not players, such as the console,
     * so every action still carries an id.
     */
    private static final UUID CONSOLE_ID = new UUID(0L, 0L);
    /**
     * Formats report timestamps in UTC whatever the server zone; the output lines add the "UTC"
     * suffix by hand.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneOffset.UTC);
    private final ReportService reportService;
    private final KnownPlayerResolver playerResolver;
    private final StaffAlertService staffAlertService;

    public StaffReportCommands(ReportService reportService, KnownPlayerResolver playerResolver,
            StaffAlertService staffAlertService) {
        this.reportService = Objects.requireNonNull(reportService, "reportService");
        this.playerResolver = Objects.requireNonNull(playerResolver, "playerResolver");
        this.staffAlertService = Objects.requireNonNull(staffAlertService, "staffAlertService");
    }

    /**
     * args[1] picks the view, matched case-insensitively, and defaults to the open queue when
     * absent. Returns true on every path, including bad input, which gets its own usage line.
     */
    public boolean list(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "dratariastaff.reports.view")) return true;
        String mode = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "open";
        List<ReportRecord> reports = switch (mode) {
            case "open" -> reportService.activeQueue();
            case "mine" -> reportService.assignedTo(staffId(sender));
            case "all" -> reportService.all();
            // An unknown view yields null, which the next check turns into a usage message.
            default -> null;
        };
        if (reports == null) {
            sender.sendMessage(Component.text("Usage: /staff reports [open|mine|all]", NamedTextColor.YELLOW));
            return true;
        }
        sender.sendMessage(Component.text("Reports " + mode + " (" + reports.size() + ")", NamedTextColor.GOLD));
        if (reports.isEmpty()) {
            sender.sendMessage(Component.text("No matching reports.", NamedTextColor.GRAY));
            return true;
        }
        // Only the first ten entries are shown, though the header above gives the full count; for
        // example 14 open reports print "(14)" and rows #1 to #10.
        int limit = Math.min(10, reports.size());
        for (int index = 0; index < limit; index++) {
            ReportRecord report = reports.get(index);
            // The row number is the position in this view's list plus one, so it only lines up
            // with claim, resolve and dismiss in the open view.
            sender.sendMessage(Component.text("#" + (index + 1)
                    + " | " + report.status().name()
                    + " | " + playerName(report.targetId()) + " <- " + playerName(report.reporterId())
                    + " | " + TIME.format(report.createdAt()) + " UTC"
                    + " | " + assignment(report)
                    + " | " + report.reason(), NamedTextColor.GRAY));
        }
        if (!mode.equals("open")) sender.sendMessage(Component.text(
                "Claim/resolve/dismiss numbers use the /staff reports open queue.", NamedTextColor.DARK_GRAY));
        return true;
    }

    /**
     * Permission checks happen inside each handler, so a missing or unknown subcommand shows usage
     * to any sender.
     */
    public boolean manage(CommandSender sender, String[] args) {
        if (args.length < 2) { usage(sender); return true; }
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "claim" -> claim(sender, args);
            case "resolve" -> close(sender, args, true);
            case "dismiss" -> close(sender, args, false);
            case "history" -> history(sender, args);
            default -> { usage(sender); yield true; }
        };
    }

    private boolean claim(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "dratariastaff.reports.manage")) return true;
        ReportRecord selected = selectOpen(sender, args, 2);
        if (selected == null) return true;
        // The override permission is passed to the service; an empty result means the service
        // refused the change, for example because another staff member holds the report, and then
        // nothing is announced.
        ReportRecord updated = reportService.claim(selected.reportId(), staffId(sender), Instant.now(),
                sender.hasPermission("dratariastaff.admin.override")).orElse(null);
        if (updated == null) {
            sender.sendMessage(Component.text("That report is already assigned to another staff member or changed. Refresh the open queue.",
                    NamedTextColor.YELLOW));
            return true;
        }
        sender.sendMessage(Component.text("Claimed report for " + playerName(updated.targetId()) + ".",
                NamedTextColor.GREEN));
        staffAlertService.moderationAction(sender.getName(), "CLAIM REPORT",
                playerName(updated.targetId()), updated.reason());
        return true;
    }

    /**
     * Shared by resolve and dismiss; the flag chooses the service call, the messages and the alert
     * action label.
     */
    private boolean close(CommandSender sender, String[] args, boolean resolved) {
        if (!requirePermission(sender, "dratariastaff.reports.manage")) return true;
        // Needs a number and at least one resolution word; for example args [report, resolve, 2,
        // spam, confirmed] give number 2 and resolution "spam confirmed".
        if (args.length < 4) {
            sender.sendMessage(Component.text("Usage: /staff report "
                    + (resolved ? "resolve" : "dismiss") + " <number> <resolution>", NamedTextColor.YELLOW));
            return true;
        }
        ReportRecord selected = selectOpen(sender, args, 2);
        if (selected == null) return true;
        // Joins every word after the number with single spaces; trim only strips the ends.
        String resolution = String.join(" ", Arrays.copyOfRange(args, 3, args.length)).trim();
        boolean override = sender.hasPermission("dratariastaff.admin.override");
        ReportRecord updated = (resolved
                ? reportService.resolve(selected.reportId(), staffId(sender), resolution, Instant.now(), override)
                : reportService.dismiss(selected.reportId(), staffId(sender), resolution, Instant.now(), override)).orElse(null);
        if (updated == null) {
            sender.sendMessage(Component.text("That report is assigned to another staff member or changed. Refresh the open queue.",
                    NamedTextColor.YELLOW));
            return true;
        }
        String action = resolved ? "RESOLVE REPORT" : "DISMISS REPORT";
        sender.sendMessage(Component.text((resolved ? "Resolved" : "Dismissed")
                + " report for " + playerName(updated.targetId()) + ".", NamedTextColor.GREEN));
        staffAlertService.moderationAction(sender.getName(), action, playerName(updated.targetId()), resolution);
        // Bukkit.getPlayer returns null for an offline reporter, so only online reporters are told
        // and nothing is kept for later.
        Player reporter = Bukkit.getPlayer(updated.reporterId());
        if (reporter != null) reporter.sendMessage(Component.text("Your report regarding " + playerName(updated.targetId())
                + " was " + (resolved ? "resolved." : "dismissed."), NamedTextColor.GRAY));
        return true;
    }

    private boolean history(CommandSender sender, String[] args) {
        if (!requirePermission(sender, "dratariastaff.reports.view")) return true;
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /staff report history <player>", NamedTextColor.YELLOW));
            return true;
        }
        // An unresolvable name stops here with an error; the history lookup is keyed by the
        // resolved player's UUID, not by the typed text.
        OfflinePlayer target = playerResolver.resolve(args[2]).orElse(null);
        if (target == null) {
            sender.sendMessage(Component.text("Player not found in this server's known player data.", NamedTextColor.RED));
            return true;
        }
        List<ReportRecord> history = reportService.historyForTarget(target.getUniqueId());
        sender.sendMessage(Component.text("Report history for " + displayName(target)
                + " (" + history.size() + ")", NamedTextColor.GOLD));
        // Prints at most ten entries in the order the service returns them; closure appends the
        // resolution only for reports that have one.
        history.stream().limit(10).forEach(report -> sender.sendMessage(Component.text(TIME.format(report.createdAt())
                + " UTC | " + report.status().name() + " | reporter " + playerName(report.reporterId())
                + " | " + report.reason() + closure(report), NamedTextColor.GRAY)));
        if (history.isEmpty()) sender.sendMessage(Component.text("No report history.", NamedTextColor.GRAY));
        return true;
    }

    /**
     * args[0] is the root word, args[1] the view or subcommand and args[2] its argument.
     * Subcommands the sender lacks permission for are not offered.
     */
    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (args.length == 2 && args[0].equalsIgnoreCase("reports"))
            return match(args[1], List.of("open", "mine", "all"));
        if (!args[0].equalsIgnoreCase("report")) return List.of();
        if (args.length == 2) {
            List<String> options = new ArrayList<>();
            if (sender.hasPermission("dratariastaff.reports.manage")) {
                options.add("claim");
                options.add("resolve");
                options.add("dismiss");
            }
            if (sender.hasPermission("dratariastaff.reports.view")) options.add("history");
            return match(args[1], options);
        }
        if (args.length == 3 && (args[1].equalsIgnoreCase("claim")
                || args[1].equalsIgnoreCase("resolve") || args[1].equalsIgnoreCase("dismiss"))) {
            List<String> numbers = new ArrayList<>();
            // Suggests 1 to N for the current open queue size; for example a queue of 3 suggests
            // 1, 2 and 3.
            int queueSize = reportService.activeQueue().size();
            for (int index = 1; index <= queueSize; index++) numbers.add(String.valueOf(index));
            return match(args[2], numbers);
        }
        if (args.length == 3 && args[1].equalsIgnoreCase("history"))
            return match(args[2], knownPlayerNames());
        return List.of();
    }

    /**
     * Reads args[index] as a 1-based position in the open queue as it stands at this call, so if
     * the queue has changed since it was listed, the same number can pick a different report.
     * Messages the sender and returns null on any bad input.
     */
    private ReportRecord selectOpen(CommandSender sender, String[] args, int index) {
        if (args.length <= index) {
            sender.sendMessage(Component.text("Choose a report number from /staff reports open.", NamedTextColor.YELLOW));
            return null;
        }
        final int number;
        try { number = Integer.parseInt(args[index]); }
        catch (NumberFormatException exception) {
            sender.sendMessage(Component.text("Report number must be a positive whole number.", NamedTextColor.RED));
            return null;
        }
        List<ReportRecord> queue = reportService.activeQueue();
        // Zero, negatives and numbers past the end all land here; for example 5 with a queue of 4.
        if (number < 1 || number > queue.size()) {
            sender.sendMessage(Component.text("That report number is no longer in the open queue.", NamedTextColor.YELLOW));
            return null;
        }
        return queue.get(number - 1);
    }

    private static boolean requirePermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        sender.sendMessage(Component.text("You do not have permission for that report action.", NamedTextColor.RED));
        return false;
    }

    private static UUID staffId(CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : CONSOLE_ID;
    }

    /**
     * Falls back to the UUID text when the server has no stored name for that id.
     */
    private static String playerName(UUID playerId) {
        String name = Bukkit.getOfflinePlayer(playerId).getName();
        return name != null ? name : playerId.toString();
    }

    private static String displayName(OfflinePlayer player) {
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }

    private static String assignment(ReportRecord report) {
        return report.assignedStaffId() == null ? "unassigned" : "assigned " + playerName(report.assignedStaffId());
    }

    private static String closure(ReportRecord report) {
        return report.resolution() == null ? "" : " | resolution: " + report.resolution();
    }

    /**
     * Adds online names first, then stored offline names, with the set dropping duplicates; match
     * sorts the result later, so this order is not what the user sees.
     */
    private static List<String> knownPlayerNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        Bukkit.getOnlinePlayers().forEach(onlinePlayer -> names.add(onlinePlayer.getName()));
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) if (player.getName() != null) names.add(player.getName());
        return List.copyOf(names);
    }

    /**
     * Case-insensitive prefix filter; a null or empty input keeps every value. Results come out in
     * natural String order; for example "o" over open, mine and all gives [open].
     */
    private static List<String> match(String input, List<String> values) {
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList();
    }

    private static void usage(CommandSender sender) {
        sender.sendMessage(Component.text("/staff report <claim|resolve|dismiss|history> ...", NamedTextColor.YELLOW));
    }
}
