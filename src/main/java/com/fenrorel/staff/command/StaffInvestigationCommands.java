/*
 * Implements the staff investigation subcommands of a Bukkit plugin. The read-only commands
 * (inspect, locations, timeline) resolve a known player, query the profile, moderation, location
 * and timeline services, and print the results as chat lines. The movement commands (spectate,
 * goto, patrol) move the staff member and share the returnPoints map: a return point is stored
 * before any investigation teleport and removed if a newly stored point's teleport fails. That
 * point is consumed by returnToStart or by the quit handler, which only runs once the class is
 * registered as a listener. Each command method checks a permission first and returns true on
 * every path, reporting problems in chat.
 */
package com.fenrorel.staff.command;

import com.fenrorel.staff.domain.PunishmentRecord;
import com.fenrorel.staff.investigation.InvestigationProfileService;
import com.fenrorel.staff.investigation.InvestigationView;
import com.fenrorel.staff.investigation.LocationEventRecord;
import com.fenrorel.staff.investigation.LocationEventType;
import com.fenrorel.staff.investigation.LocationHistoryService;
import com.fenrorel.staff.investigation.PlayerLocationSnapshot;
import com.fenrorel.staff.moderation.FreezeService;
import com.fenrorel.staff.moderation.KnownPlayerResolver;
import com.fenrorel.staff.moderation.ModerationService;
import com.fenrorel.staff.moderation.NoteService;
import com.fenrorel.staff.moderation.ReportService;
import com.fenrorel.staff.timeline.TimelineEntry;
import com.fenrorel.staff.timeline.TimelineService;
import com.fenrorel.staff.vanish.VanishService;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Player investigation and administrative intelligence commands.
 */
public final class StaffInvestigationCommands implements Listener {
    /**
     * Formats Instants as wall-clock text in UTC; the zone is required because an Instant has no
     * date fields of its own and could not be formatted against this pattern without one.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneOffset.UTC);

    private final InvestigationProfileService profileService;
    private final KnownPlayerResolver playerResolver;
    private final ModerationService moderationService;
    private final NoteService noteService;
    private final ReportService reportService;
    private final FreezeService freezeService;
    private final VanishService vanishService;
    private final LocationHistoryService locationHistoryService;
    private final TimelineService timelineService;
    /**
     * Holds one return point per staff UUID: where they stood and their game mode before their
     * first investigation move. Chained moves keep the first point, so return goes back to the
     * pre-investigation spot. Entries are removed by a successful return, by a quit, or by
     * rollback after a failed teleport.
     */
    private final Map<UUID, InvestigationReturnPoint> returnPoints = new ConcurrentHashMap<>();

    public StaffInvestigationCommands(
        InvestigationProfileService profileService,
        KnownPlayerResolver playerResolver,
        ModerationService moderationService,
        NoteService noteService,
        ReportService reportService,
        FreezeService freezeService,
        VanishService vanishService,
        LocationHistoryService locationHistoryService,
        TimelineService timelineService
    ) {
        // Every dependency is checked here, so a missing service fails at construction rather than
        // on the first command that uses it.
        this.profileService = Objects.requireNonNull(profileService, "profileService");
        this.playerResolver = Objects.requireNonNull(playerResolver, "playerResolver");
        this.moderationService = Objects.requireNonNull(moderationService, "moderationService");
        this.noteService = Objects.requireNonNull(noteService, "noteService");
        this.reportService = Objects.requireNonNull(reportService, "reportService");
        this.freezeService = Objects.requireNonNull(freezeService, "freezeService");
        this.vanishService = Objects.requireNonNull(vanishService, "vanishService");
        this.locationHistoryService = Objects.requireNonNull(locationHistoryService, "locationHistoryService");
        this.timelineService = Objects.requireNonNull(timelineService, "timelineService");
    }

    /**
     * args[0] is the subcommand name, as tabComplete shows, so the player argument is args[1]. The
     * player may be offline, because the resolver returns an OfflinePlayer from known player data.
     */
    public boolean inspect(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratariastaff.investigate.view")) {
            sender.sendMessage(Component.text("You do not have permission to inspect players.", NamedTextColor.RED));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /staff inspect <player>", NamedTextColor.YELLOW));
            return true;
        }
        // An empty Optional becomes null here and is reported as an unknown player.
        OfflinePlayer target = playerResolver.resolve(args[1]).orElse(null);
        if (target == null) {
            sender.sendMessage(Component.text("Player not found in this server's known player data.", NamedTextColor.RED));
            return true;
        }

        // One instant is captured and reused, so the active-punishment count and the frozen check
        // are judged at the same moment.
        Instant now = Instant.now();
        InvestigationView view = profileService.view(target, now);
        List<PunishmentRecord> punishments = moderationService.history(target.getUniqueId());
        // Counts only the records whose active(now) is true; the total in the moderation line
        // still includes expired ones.
        long activePunishments = punishments.stream().filter(record -> record.active(now)).count();

        sender.sendMessage(Component.text("Investigation profile: " + displayName(view, target), NamedTextColor.GOLD));
        sender.sendMessage(Component.text("UUID: " + target.getUniqueId(), NamedTextColor.GRAY));
        sender.sendMessage(Component.text(
            "Status: " + (view.online() ? "ONLINE" : "OFFLINE"),
            view.online() ? NamedTextColor.GREEN : NamedTextColor.GRAY
        ));
        sender.sendMessage(Component.text(
            "First seen: " + TIME.format(view.firstSeenAt()) + " UTC",
            NamedTextColor.GRAY
        ));
        // An online player shows "now" instead of a timestamp, so lastSeenAt is formatted only for
        // offline players.
        sender.sendMessage(Component.text(
            "Last seen: " + (view.online() ? "now" : TIME.format(view.lastSeenAt()) + " UTC"),
            NamedTextColor.GRAY
        ));

        PlayerLocationSnapshot location = view.location();
        // A null snapshot means the service has no stored or live position for this player yet.
        if (location == null) {
            sender.sendMessage(Component.text(
                "Last known location: unavailable until DratariaStaff observes the player.",
                NamedTextColor.YELLOW
            ));
        } else {
            // The label depends on whether the view reports the position as live or as the last
            // recorded one; coordinates are rounded by format to one decimal.
            sender.sendMessage(Component.text(
                (view.liveLocation() ? "Current location: " : "Last known location: ")
                    + location.world()
                    + " @ X " + format(location.x())
                    + " Y " + format(location.y())
                    + " Z " + format(location.z()),
                NamedTextColor.AQUA
            ));
        }

        // getPlayer is non-null only while the target is online, so the game mode, health and ping
        // line is skipped for offline players.
        Player online = target.getPlayer();
        if (online != null) {
            sender.sendMessage(Component.text(
                "Gamemode: " + online.getGameMode().name()
                    + " | Health: " + String.format(Locale.ROOT, "%.1f", online.getHealth())
                    + " | Ping: " + online.getPing() + "ms",
                NamedTextColor.GRAY
            ));
        }

        sender.sendMessage(Component.text(
            "Moderation: " + punishments.size() + " punishment(s), "
                + activePunishments + " active | "
                + noteService.notes(target.getUniqueId()).size() + " note(s) | "
                + reportService.historyForTarget(target.getUniqueId()).size() + " report(s)",
            NamedTextColor.GRAY
        ));
        // The vanish state is appended only for senders with the vanish-see permission. Other
        // senders see just the frozen state, so the line does not reveal whether the player is
        // vanished.
        sender.sendMessage(Component.text(
            "State: " + (freezeService.isFrozen(target.getUniqueId(), now) ? "FROZEN" : "not frozen")
                + (sender.hasPermission("dratariastaff.vanish.see")
                ? " | " + (vanishService.isVanished(target.getUniqueId()) ? "VANISHED" : "visible") : ""),
            NamedTextColor.GRAY
        ));
        return true;
    }

    /**
     * Takes an optional record count in args[2], defaulting to 10.
     */
    public boolean locations(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratariastaff.investigate.view")) {
            sender.sendMessage(Component.text("You do not have permission to view location history.", NamedTextColor.RED));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /staff locations <player> [5|10|20|50]", NamedTextColor.YELLOW));
            return true;
        }
        OfflinePlayer target = playerResolver.resolve(args[1]).orElse(null);
        if (target == null) {
            sender.sendMessage(Component.text("Player not found in this server's known player data.", NamedTextColor.RED));
            return true;
        }

        // Parsing and range are checked separately so each error has its own message. For example,
        // "abc" fails the parse, while "0" or "60" parse but fail the 1 to 50 range.
        int limit = 10;
        if (args.length >= 3) {
            try {
                limit = Integer.parseInt(args[2]);
            } catch (NumberFormatException exception) {
                sender.sendMessage(Component.text(
                    "History limit must be a whole number from 1 to 50.",
                    NamedTextColor.RED
                ));
                return true;
            }
        }
        if (limit < 1 || limit > 50) {
            sender.sendMessage(Component.text("History limit must be from 1 to 50.", NamedTextColor.RED));
            return true;
        }

        // With a limit of 50, this is the same call selectableEvents makes, so the #n shown here
        // lines up with the n accepted by "goto event".
        List<LocationEventRecord> events = locationHistoryService.history(target.getUniqueId(), limit);
        sender.sendMessage(Component.text(
            "Location history for " + (target.getName() != null ? target.getName() : target.getUniqueId())
                + " (showing " + events.size() + ")",
            NamedTextColor.GOLD
        ));
        if (events.isEmpty()) {
            sender.sendMessage(Component.text("No location intelligence has been recorded yet.", NamedTextColor.GRAY));
            return true;
        }

        // Numbering is 1-based to match the numbers that the goto subcommands and their tab
        // completion take.
        for (int index = 0; index < events.size(); index++) {
            LocationEventRecord event = events.get(index);
            PlayerLocationSnapshot location = event.location();
            StringBuilder line = new StringBuilder()
                .append('#').append(index + 1)
                .append(" | ").append(TIME.format(event.occurredAt())).append(" UTC")
                .append(" | ").append(event.type().name())
                .append(" | ").append(location.world())
                .append(" @ X ").append(format(location.x()))
                .append(" Y ").append(format(location.y()))
                .append(" Z ").append(format(location.z()));
            if (event.previousLocation() != null) {
                PlayerLocationSnapshot previous = event.previousLocation();
                line.append(" | from ").append(previous.world())
                    .append(" X ").append(format(previous.x()))
                    .append(" Y ").append(format(previous.y()))
                    .append(" Z ").append(format(previous.z()));
            }
            if (event.context() != null) {
                line.append(" | ").append(event.context());
            }
            sender.sendMessage(Component.text(line.toString(), NamedTextColor.GRAY));
        }
        return true;
    }

    /**
     * Same argument shape as locations, but the default is 20 and the accepted range is 1 to 100.
     */
    public boolean timeline(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratariastaff.investigate.view")) {
            sender.sendMessage(Component.text("You do not have permission to view player timelines.", NamedTextColor.RED));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /staff timeline <player> [10|20|50|100]", NamedTextColor.YELLOW));
            return true;
        }
        OfflinePlayer target = playerResolver.resolve(args[1]).orElse(null);
        if (target == null) {
            sender.sendMessage(Component.text("Player not found in this server's known player data.", NamedTextColor.RED));
            return true;
        }

        int limit = 20;
        if (args.length >= 3) {
            try {
                limit = Integer.parseInt(args[2]);
            } catch (NumberFormatException exception) {
                sender.sendMessage(Component.text(
                    "Timeline limit must be a whole number from 1 to 100.",
                    NamedTextColor.RED
                ));
                return true;
            }
        }
        // The range check applies to both the default and a parsed value; for example, "150"
        // parses but is rejected here.
        if (limit < 1 || limit > 100) {
            sender.sendMessage(Component.text("Timeline limit must be from 1 to 100.", NamedTextColor.RED));
            return true;
        }

        // The current time is passed to the service along with the limit.
        List<TimelineEntry> entries = timelineService.timeline(target.getUniqueId(), limit, Instant.now());
        sender.sendMessage(Component.text(
            "Player timeline for " + (target.getName() != null ? target.getName() : target.getUniqueId())
                + " (" + entries.size() + " entry/entries)",
            NamedTextColor.GOLD
        ));
        if (entries.isEmpty()) {
            sender.sendMessage(Component.text("No timeline events have been recorded yet.", NamedTextColor.GRAY));
            return true;
        }

        for (TimelineEntry entry : entries) {
            StringBuilder line = new StringBuilder()
                .append(TIME.format(entry.occurredAt())).append(" UTC")
                .append(" | ").append(entry.type().name())
                .append(" | ").append(entry.action());
            // The actor UUID is shown as a name through playerName, which falls back to the UUID
            // text when the server has no name stored.
            if (entry.actorId() != null) {
                line.append(" | actor ").append(playerName(entry.actorId()));
            }
            if (entry.location() != null) {
                PlayerLocationSnapshot location = entry.location();
                line.append(" | ").append(location.world())
                    .append(" X ").append(format(location.x()))
                    .append(" Y ").append(format(location.y()))
                    .append(" Z ").append(format(location.z()));
            }
            if (entry.detail() != null) {
                line.append(" | ").append(entry.detail());
            }
            sender.sendMessage(Component.text(line.toString(), NamedTextColor.GRAY));
        }
        return true;
    }

    /**
     * Spectating needs an online target found by exact name, unlike inspect, which accepts any
     * known player.
     */
    public boolean spectate(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratariastaff.investigate.spectate")) {
            sender.sendMessage(Component.text("You do not have permission to spectate players.", NamedTextColor.RED));
            return true;
        }
        Player staff = playerSender(sender, "Spectate is player-only.");
        if (staff == null) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /staff spectate <player>", NamedTextColor.YELLOW));
            return true;
        }
        // getPlayerExact matches only the full name of a player who is online now, so offline or
        // partial names are rejected.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(Component.text("That player must be online to spectate.", NamedTextColor.RED));
            return true;
        }
        // Without this check, the staff member could teleport to their own position and end up in
        // spectator mode targeting themselves.
        if (target.getUniqueId().equals(staff.getUniqueId())) {
            sender.sendMessage(Component.text("You cannot spectate yourself.", NamedTextColor.RED));
            return true;
        }

        // The return point is captured before the teleport so it records where the staff member
        // stood, not the target's location.
        boolean newReturnPoint = rememberReturnPoint(staff);
        if (!staff.teleport(target.getLocation())) {
            // The stored point is removed only if this call created it. If a point from an earlier
            // investigation step already existed, it is kept, so return still goes back to the
            // original spot.
            if (newReturnPoint) {
                returnPoints.remove(staff.getUniqueId());
            }
            sender.sendMessage(Component.text("Unable to move to that player for spectating.", NamedTextColor.RED));
            return true;
        }
        // The game mode is switched before the spectator target is applied, so the camera attaches
        // only after the player is already in spectator mode.
        staff.setGameMode(GameMode.SPECTATOR);
        staff.setSpectatorTarget(target);
        sender.sendMessage(Component.text(
            "Now spectating " + target.getName() + ". Use /staff return when finished.",
            NamedTextColor.AQUA
        ));
        return true;
    }

    /**
     * Restores the saved position and game mode. The saved point is kept when the world is
     * unloaded or the teleport fails, so the command can be retried later.
     */
    public boolean returnToStart(CommandSender sender) {
        if (!sender.hasPermission("dratariastaff.investigate.teleport")) {
            sender.sendMessage(Component.text("You do not have permission to use investigation return.", NamedTextColor.RED));
            return true;
        }
        Player staff = playerSender(sender, "Investigation return is player-only.");
        if (staff == null) {
            return true;
        }
        // Looked up without removing, because the entry must stay in place until the teleport
        // succeeds.
        InvestigationReturnPoint point = returnPoints.get(staff.getUniqueId());
        if (point == null) {
            sender.sendMessage(Component.text(
                "You do not have an active investigation return point.",
                NamedTextColor.YELLOW
            ));
            return true;
        }
        // toLocation returns null when the saved world name does not match a loaded world.
        Location destination = toLocation(point.location());
        if (destination == null) {
            sender.sendMessage(Component.text("The return world is not currently loaded.", NamedTextColor.RED));
            return true;
        }
        // The camera is detached from any spectated player before moving, so the view does not
        // stay attached to the target.
        if (staff.getGameMode() == GameMode.SPECTATOR) {
            staff.setSpectatorTarget(null);
        }
        if (!staff.teleport(destination)) {
            sender.sendMessage(Component.text("Unable to return to the saved investigation position.", NamedTextColor.RED));
            return true;
        }
        // The game mode is restored only after a successful teleport, and the point is discarded
        // last. A failure above leaves both the mode and the point as they were.
        staff.setGameMode(point.gameMode());
        returnPoints.remove(staff.getUniqueId());
        sender.sendMessage(Component.text("Returned to your pre-investigation position.", NamedTextColor.GREEN));
        return true;
    }

    /**
     * Expects args[1] to be the mode and args[2] the player. The optional number for death and
     * event is in args[3].
     */
    public boolean gotoLocation(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratariastaff.investigate.teleport")) {
            sender.sendMessage(Component.text("You do not have permission to teleport to investigation locations.", NamedTextColor.RED));
            return true;
        }
        Player staff = playerSender(sender, "Investigation teleport is player-only.");
        if (staff == null) {
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /staff goto <last|death|event> <player> [number]", NamedTextColor.YELLOW));
            return true;
        }
        // The player is resolved before the mode is checked, so an unknown player is reported even
        // when the mode is also wrong.
        OfflinePlayer target = playerResolver.resolve(args[2]).orElse(null);
        if (target == null) {
            sender.sendMessage(Component.text("Player not found in this server's known player data.", NamedTextColor.RED));
            return true;
        }

        // The mode is lowercased with Locale.ROOT, so "LAST" or "Death" also match and the result
        // does not depend on the server's locale.
        String mode = args[1].toLowerCase(Locale.ROOT);
        return switch (mode) {
            case "last" -> gotoLast(sender, staff, target);
            case "death" -> gotoDeath(sender, staff, target, args);
            case "event" -> gotoEvent(sender, staff, target, args);
            default -> {
                sender.sendMessage(Component.text("Usage: /staff goto <last|death|event> <player> [number]", NamedTextColor.YELLOW));
                yield true;
            }
        };
    }

    /**
     * Sends the staff member to a random online non-staff player's current position. Their game
     * mode stays unchanged, and a return point is stored as with goto.
     */
    public boolean patrol(CommandSender sender) {
        if (!sender.hasPermission("dratariastaff.investigate.patrol")) {
            sender.sendMessage(Component.text("You do not have permission to use player patrol.", NamedTextColor.RED));
            return true;
        }
        Player staff = playerSender(sender, "Player patrol is player-only.");
        if (staff == null) {
            return true;
        }

        // Excludes the staff member, anyone holding the staff permission, and anyone the staff
        // member cannot see. That leaves only players they could legitimately watch.
        List<? extends Player> candidates = Bukkit.getOnlinePlayers().stream()
            .filter(candidate -> !candidate.getUniqueId().equals(staff.getUniqueId()))
            .filter(candidate -> !candidate.hasPermission("dratariastaff.staff"))
            .filter(staff::canSee)
            .toList();
        if (candidates.isEmpty()) {
            sender.sendMessage(Component.text("There are no eligible non-staff players online to patrol.", NamedTextColor.YELLOW));
            return true;
        }

        // Each candidate is equally likely; nextInt's bound is the list size, so the index is
        // always valid once the empty case has returned.
        Player target = candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
        return teleportForInvestigation(
            sender,
            staff,
            PlayerLocationSnapshot.from(target.getLocation()),
            "Patrol target " + target.getName()
        );
    }

    /**
     * Suggests completions based on how many tokens have been typed so far; args[args.length - 1]
     * is the token being completed.
     */
    public List<String> tabComplete(CommandSender sender, String[] args) {
        // At two tokens, the second token is completed according to the subcommand in args[0].
        // Unknown subcommands get no suggestions.
        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("inspect") || args[0].equalsIgnoreCase("locations")
                || args[0].equalsIgnoreCase("timeline")) {
                return match(args[1], knownPlayerNames());
            }
            if (args[0].equalsIgnoreCase("spectate")) {
                return match(args[1], onlinePlayerNames(sender));
            }
            if (args[0].equalsIgnoreCase("goto")) {
                return match(args[1], List.of("last", "death", "event"));
            }
            return List.of();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("locations")) {
            return match(args[2], List.of("5", "10", "20", "50"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("timeline")) {
            return match(args[2], List.of("10", "20", "50", "100"));
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("goto")
            && (args[1].equalsIgnoreCase("last") || args[1].equalsIgnoreCase("death")
            || args[1].equalsIgnoreCase("event"))) {
            return match(args[2], knownPlayerNames());
        }
        // At four tokens, the goto number is suggested from the same event list the command will
        // index. This makes a history lookup on each completion request.
        if (args.length == 4 && args[0].equalsIgnoreCase("goto")
            && (args[1].equalsIgnoreCase("death") || args[1].equalsIgnoreCase("event"))) {
            OfflinePlayer target = playerResolver.resolve(args[2]).orElse(null);
            if (target == null) {
                return List.of();
            }
            List<LocationEventRecord> events = selectableEvents(target, args[1].equalsIgnoreCase("death"));
            List<String> numbers = new ArrayList<>();
            // Suggests 1 through the event count. For example, 12 deaths give "1" to "12", but
            // match sorts them as strings, so "10", "11" and "12" appear between "1" and "2".
            for (int index = 1; index <= events.size(); index++) {
                numbers.add(String.valueOf(index));
            }
            return match(args[3], numbers);
        }
        return List.of();
    }

    /**
     * Undoes an open investigation when the staff member disconnects, so they are not left in
     * spectator mode at the investigated spot.
     */
    @EventHandler
    public void onStaffQuit(PlayerQuitEvent event) {
        Player staff = event.getPlayer();
        // The entry is removed up front, because a quitting player can never use return, and a
        // later session must not find a stale point.
        InvestigationReturnPoint point = returnPoints.remove(staff.getUniqueId());
        if (point == null) {
            return;
        }
        // If the saved world is not loaded, the teleport is skipped but the game mode is still
        // restored below.
        Location destination = toLocation(point.location());
        if (staff.getGameMode() == GameMode.SPECTATOR) {
            staff.setSpectatorTarget(null);
        }
        if (destination != null) {
            staff.teleport(destination);
        }
        // This runs whether or not the teleport happened, and the teleport's result is not
        // checked.
        staff.setGameMode(point.gameMode());
    }

    /**
     * Uses the live position for an online player, or the last recorded one otherwise, as reported
     * by the profile view.
     */
    private boolean gotoLast(CommandSender sender, Player staff, OfflinePlayer target) {
        InvestigationView view = profileService.view(target, Instant.now());
        if (view.location() == null) {
            sender.sendMessage(Component.text(
                "No current or last-known location is available for that player.",
                NamedTextColor.YELLOW
            ));
            return true;
        }
        return teleportForInvestigation(
            sender,
            staff,
            view.location(),
            (view.liveLocation() ? "Current location of " : "Last-known location of ")
                + displayName(view, target)
        );
    }

    /**
     * Without a number, the default of 1 selects the first death in the list.
     */
    private boolean gotoDeath(CommandSender sender, Player staff, OfflinePlayer target, String[] args) {
        // The helper returns -1 after sending its own error for bad input, so any value below 1
        // just ends the command.
        int number = optionalPositiveNumber(sender, args, 3, 1, "Death number");
        if (number < 1) {
            return true;
        }
        // Deaths are chosen from the 50-record window, so "death #n" is the nth DEATH record
        // within those 50 events, not among every recorded death.
        List<LocationEventRecord> deaths = selectableEvents(target, true);
        if (number > deaths.size()) {
            sender.sendMessage(Component.text(
                "That death number is not available. Use /staff locations " + displayName(target) + " 50 to review recorded events.",
                NamedTextColor.YELLOW
            ));
            return true;
        }
        // The 1-based user number becomes a 0-based index; the earlier size check keeps it in
        // range.
        LocationEventRecord death = deaths.get(number - 1);
        return teleportForInvestigation(
            sender,
            staff,
            death.location(),
            "Death #" + number + " for " + displayName(target)
        );
    }

    /**
     * Unlike death, this mode requires a number, so a missing argument gets usage text instead of
     * a default.
     */
    private boolean gotoEvent(CommandSender sender, Player staff, OfflinePlayer target, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(Component.text("Usage: /staff goto event <player> <number>", NamedTextColor.YELLOW));
            return true;
        }
        // The -1 default cannot be reached because of the length check above; it is passed only to
        // satisfy the helper's signature.
        int number = optionalPositiveNumber(sender, args, 3, -1, "Event number");
        if (number < 1) {
            return true;
        }
        List<LocationEventRecord> events = selectableEvents(target, false);
        if (number > events.size()) {
            sender.sendMessage(Component.text(
                "That event number is not available. Use /staff locations " + displayName(target) + " 50 first.",
                NamedTextColor.YELLOW
            ));
            return true;
        }
        LocationEventRecord event = events.get(number - 1);
        return teleportForInvestigation(
            sender,
            staff,
            event.location(),
            "Location event #" + number + " (" + event.type().name() + ") for " + displayName(target)
        );
    }

    /**
     * Both goto and tab completion use this one fixed window of 50 records, so the numbers they
     * accept and suggest agree. With deathsOnly false, every event type is kept.
     */
    private List<LocationEventRecord> selectableEvents(OfflinePlayer target, boolean deathsOnly) {
        return locationHistoryService.history(target.getUniqueId(), 50).stream()
            .filter(event -> !deathsOnly || event.type() == LocationEventType.DEATH)
            .toList();
    }

    /**
     * Shared by goto and patrol. It checks the world, stores a return point, teleports, and rolls
     * back a newly stored point if the teleport fails.
     */
    private boolean teleportForInvestigation(
        CommandSender sender,
        Player staff,
        PlayerLocationSnapshot snapshot,
        String description
    ) {
        // The world is checked before the return point is stored, so an unloaded world never
        // leaves a point behind.
        Location destination = toLocation(snapshot);
        if (destination == null) {
            sender.sendMessage(Component.text(
                "World '" + snapshot.world() + "' is not currently loaded.",
                NamedTextColor.RED
            ));
            return true;
        }
        // The same rollback rule as spectate applies: only a point created by this call is removed
        // on failure.
        boolean newReturnPoint = rememberReturnPoint(staff);
        if (!staff.teleport(destination)) {
            if (newReturnPoint) {
                returnPoints.remove(staff.getUniqueId());
            }
            sender.sendMessage(Component.text(
                "Unable to teleport to that investigation location.",
                NamedTextColor.RED
            ));
            return true;
        }
        sender.sendMessage(Component.text(
            description + ". Use /staff return when finished.",
            NamedTextColor.AQUA
        ));
        return true;
    }

    // Keeps the first saved point; returns true only when a new one was stored.
    private boolean rememberReturnPoint(Player staff) {
        // The snapshot also keeps yaw and pitch, which toLocation uses to restore facing as well
        // as position.
        InvestigationReturnPoint point = new InvestigationReturnPoint(
            PlayerLocationSnapshot.from(staff.getLocation()),
            staff.getGameMode()
        );
        // putIfAbsent is atomic on the concurrent map, so the first stored point wins even if two
        // moves race for the same staff member.
        return returnPoints.putIfAbsent(staff.getUniqueId(), point) == null;
    }

    /**
     * Rebuilds a Bukkit Location from a snapshot by world name; returns null when that world is
     * not loaded.
     */
    private static Location toLocation(PlayerLocationSnapshot snapshot) {
        World world = Bukkit.getWorld(snapshot.world());
        if (world == null) {
            return null;
        }
        return new Location(
            world,
            snapshot.x(),
            snapshot.y(),
            snapshot.z(),
            snapshot.yaw(),
            snapshot.pitch()
        );
    }

    /**
     * Returns null for a non-player sender such as the console, after telling it the command needs
     * a player. Callers stop on null.
     */
    private static Player playerSender(CommandSender sender, String consoleMessage) {
        if (sender instanceof Player player) {
            return player;
        }
        sender.sendMessage(consoleMessage);
        return null;
    }

    /**
     * Reads args[index] as a number of 1 or more. A missing argument returns defaultValue, and bad
     * input sends an error naming label and returns -1.
     */
    private static int optionalPositiveNumber(
        CommandSender sender,
        String[] args,
        int index,
        int defaultValue,
        String label
    ) {
        if (args.length <= index) {
            return defaultValue;
        }
        try {
            int number = Integer.parseInt(args[index]);
            // Zero and negatives go through the same catch path as unparsable text. For example,
            // "0" and "-3" both produce the message and -1, while "4" returns 4.
            if (number < 1) {
                throw new NumberFormatException();
            }
            return number;
        } catch (NumberFormatException exception) {
            sender.sendMessage(Component.text(
                label + " must be a positive whole number.",
                NamedTextColor.RED
            ));
            return -1;
        }
    }

    /**
     * Names of online players, sorted. The sender is left out when it is a player, while a console
     * sender gets every name.
     */
    private static List<String> onlinePlayerNames(CommandSender sender) {
        UUID senderId = sender instanceof Player player ? player.getUniqueId() : null;
        return Bukkit.getOnlinePlayers().stream()
            .filter(onlinePlayer -> senderId == null || !onlinePlayer.getUniqueId().equals(senderId))
            .map(Player::getName)
            .sorted()
            .toList();
    }

    /**
     * Combines online names with every offline player that has a stored name; the LinkedHashSet
     * drops names present in both sources.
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
     * Case-insensitive prefix filter; a null input becomes an empty prefix and matches every
     * value. The result is sorted in natural string order.
     */
    private static List<String> match(String input, List<String> values) {
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return values.stream()
            .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
            .sorted()
            .toList();
    }

    /**
     * Falls back to the UUID text when the server has no name stored for the player.
     */
    private static String displayName(OfflinePlayer player) {
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }

    /**
     * Immutable pair of the pre-investigation snapshot and game mode. The compact constructor
     * rejects nulls, so return and quit handling can use both fields without checks.
     */
    private record InvestigationReturnPoint(PlayerLocationSnapshot location, GameMode gameMode) {
        private InvestigationReturnPoint {
            Objects.requireNonNull(location, "location");
            Objects.requireNonNull(gameMode, "gameMode");
        }
    }

    /**
     * Resolves a UUID to a name through the server's offline player data, falling back to the UUID
     * text.
     */
    private static String playerName(UUID playerId) {
        String name = Bukkit.getOfflinePlayer(playerId).getName();
        return name != null ? name : playerId.toString();
    }

    /**
     * Prefers a non-blank name from the view, then the OfflinePlayer name, then the UUID. For
     * example, a blank view name with a stored name "Alex" yields "Alex".
     */
    private static String displayName(InvestigationView view, OfflinePlayer fallback) {
        if (view.name() != null && !view.name().isBlank()) {
            return view.name();
        }
        if (fallback.getName() != null) {
            return fallback.getName();
        }
        return fallback.getUniqueId().toString();
    }

    /**
     * Rounds to one decimal using Locale.ROOT, so the separator is always a dot. For example,
     * 12.34 becomes "12.3".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
