/*
 * Builds staff moderation menus for Bedrock players as simple button forms: a dashboard, a paged
 * list of known players, a player profile with history sub-pages, and a paged report queue with
 * report detail. Each open method assembles a title, a body and buttons whose actions open the
 * next form. All of them end in send, which checks eligibility and the bridge's compatibility
 * result before handing off to the adapter. send registers a fresh session per player and wraps
 * every button so its action runs on the main thread through dispatch, and only while that session
 * is still the player's active one. Sessions are dropped by the adapter's close callback, on
 * player quit, and when the plugin named by the compatibility probe disables.
 */
package com.fenrorel.staff.bedrock;

import com.fenrorel.staff.domain.PunishmentRecord;
import com.fenrorel.staff.domain.ReportRecord;
import com.fenrorel.staff.domain.StaffNote;
import com.fenrorel.staff.investigation.InvestigationProfileService;
import com.fenrorel.staff.investigation.InvestigationView;
import com.fenrorel.staff.investigation.LocationEventRecord;
import com.fenrorel.staff.investigation.LocationHistoryService;
import com.fenrorel.staff.investigation.PlayerLocationSnapshot;
import com.fenrorel.staff.moderation.FreezeService;
import com.fenrorel.staff.moderation.KnownPlayerResolver;
import com.fenrorel.staff.moderation.ModerationService;
import com.fenrorel.staff.moderation.NoteService;
import com.fenrorel.staff.moderation.ReportService;
import com.fenrorel.staff.staffchat.StaffAlertService;
import com.fenrorel.staff.timeline.TimelineEntry;
import com.fenrorel.staff.timeline.TimelineService;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaffBedrockFormService implements Listener {
    /**
     * Player rows per page; Previous, Next and Back come on top, so a full middle page shows up to
     * 13 buttons.
     */
    private static final int PLAYER_PAGE_SIZE = 10;
    /**
     * Report rows per page on the queue form, with the same extra paging and Back buttons.
     */
    private static final int REPORT_PAGE_SIZE = 8;
    /**
     * All times on these forms are printed in UTC to the minute, which is why the bodies append "
     * UTC" after formatted times.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneOffset.UTC);

    private final JavaPlugin plugin;
    private final StaffBedrockGuiBridge bridge;
    private final StaffBedrockSimpleFormAdapter adapter = new StaffBedrockSimpleFormAdapter();
    /**
     * Holds at most one live form session per player; created and owned by this service alone.
     */
    private final StaffBedrockFormSessionRegistry sessions = new StaffBedrockFormSessionRegistry();
    private final KnownPlayerResolver playerResolver;
    private final InvestigationProfileService profileService;
    private final ModerationService moderationService;
    private final NoteService noteService;
    private final ReportService reportService;
    private final FreezeService freezeService;
    private final TimelineService timelineService;
    private final LocationHistoryService locationHistoryService;
    private final StaffAlertService staffAlertService;

    public StaffBedrockFormService(
            JavaPlugin plugin,
            StaffBedrockGuiBridge bridge,
            KnownPlayerResolver playerResolver,
            InvestigationProfileService profileService,
            ModerationService moderationService,
            NoteService noteService,
            ReportService reportService,
            FreezeService freezeService,
            TimelineService timelineService,
            LocationHistoryService locationHistoryService,
            StaffAlertService staffAlertService
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.bridge = Objects.requireNonNull(bridge, "bridge");
        this.playerResolver = Objects.requireNonNull(playerResolver, "playerResolver");
        this.profileService = Objects.requireNonNull(profileService, "profileService");
        this.moderationService = Objects.requireNonNull(moderationService, "moderationService");
        this.noteService = Objects.requireNonNull(noteService, "noteService");
        this.reportService = Objects.requireNonNull(reportService, "reportService");
        this.freezeService = Objects.requireNonNull(freezeService, "freezeService");
        this.timelineService = Objects.requireNonNull(timelineService, "timelineService");
        this.locationHistoryService = Objects.requireNonNull(locationHistoryService, "locationHistoryService");
        this.staffAlertService = Objects.requireNonNull(staffAlertService, "staffAlertService");
    }

    /**
     * Returns false when the sender is not a Player or is not eligible, and otherwise the result
     * of sending a form. An unknown name gets a red chat message and true.
     */
    public boolean openFromCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player) || !eligible(player)) {
            return false;
        }
        // The target name is read from args[1]; with fewer than two arguments the dashboard opens
        // instead.
        if (args.length >= 2) {
            OfflinePlayer target = playerResolver.resolve(args[1]).orElse(null);
            if (target == null) {
                player.sendMessage(Component.text(
                        "Player not found in this server's known player data.",
                        NamedTextColor.RED
                ));
                return true;
            }
            return openProfile(player, target.getUniqueId(), 1);
        }
        return openDashboard(player);
    }

    public boolean openDashboard(Player player) {
        if (!eligible(player)) {
            return false;
        }
        List<StaffBedrockSimpleFormAdapter.Button> buttons = new ArrayList<>();
        buttons.add(button("Known Players", () -> openPlayers(player, 1)));
        // The report button appears only with the reports-view permission, and its count is the
        // queue size when the form is built, not when it is pressed.
        if (player.hasPermission("dratariastaff.reports.view")) {
            buttons.add(button("Open Reports (" + reportService.activeQueue().size() + ")",
                    () -> openReports(player, 1)));
        }
        // This button only shows the investigation commands as text, and its Back returns to this
        // dashboard.
        buttons.add(button("Investigation Commands", () -> openText(
                player,
                "Investigation Commands",
                "/staff inspect <player>\n"
                        + "/staff locations <player>\n"
                        + "/staff timeline <player>\n"
                        + "/staff spectate <player>\n"
                        + "/staff goto <last|death|event> ...\n"
                        + "/staff return\n"
                        + "/staff patrol",
                () -> openDashboard(player)
        )));
        return send(player, "Examplecraft Staff",
                "Native Bedrock moderation menu. Commands remain available for custom reasons, durations, and resolution text.",
                buttons);
    }

    /**
     * requestedPage is clamped by pageWindow, so asking for a page past either end still shows a
     * valid page.
     */
    private boolean openPlayers(Player player, int requestedPage) {
        // The list is rebuilt each time this form opens, so online markers and ordering reflect
        // that moment.
        List<OfflinePlayer> players = knownPlayers();
        PageWindow window = pageWindow(players.size(), requestedPage, PLAYER_PAGE_SIZE);
        List<StaffBedrockSimpleFormAdapter.Button> buttons = new ArrayList<>();
        for (int index = window.start(); index < window.end(); index++) {
            OfflinePlayer target = players.get(index);
            String label = displayName(target) + (target.isOnline() ? " [ONLINE]" : "");
            // The current page is carried into the profile so its Back button returns to this same
            // page of players.
            buttons.add(button(label, () -> openProfile(player, target.getUniqueId(), window.page())));
        }
        addPaging(buttons, window,
                () -> openPlayers(player, window.page() - 1),
                () -> openPlayers(player, window.page() + 1));
        buttons.add(button("Back", () -> openDashboard(player)));
        return send(player, "Known Players",
                "Page " + window.page() + "/" + window.totalPages(), buttons);
    }

    /**
     * playersPage is passed through every sub-form so each Back button can lead to the same page
     * of the player list.
     */
    private boolean openProfile(Player player, UUID targetId, int playersPage) {
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetId);
        InvestigationView view = profileService.view(target, Instant.now());
        StringBuilder body = new StringBuilder()
                .append(displayName(target)).append("\n")
                .append(view.online() ? "ONLINE" : "OFFLINE")
                .append("\nFirst seen: ").append(TIME.format(view.firstSeenAt())).append(" UTC")
                .append("\nLast seen: ")
                .append(view.online() ? "now" : TIME.format(view.lastSeenAt()) + " UTC");
        if (view.location() != null) {
            // liveLocation decides whether the location is labelled as current or as last known.
            body.append("\n").append(view.liveLocation() ? "Current: " : "Last known: ")
                    .append(compact(view.location()));
        }
        // These counts are fetched here, and each history sub-page fetches its own list again when
        // opened, so a count and its list can differ if records change in between.
        body.append("\n\nPunishments: ").append(moderationService.history(targetId).size())
                .append("\nNotes: ").append(noteService.notes(targetId).size())
                .append("\nReports: ").append(reportService.historyForTarget(targetId).size());

        List<StaffBedrockSimpleFormAdapter.Button> buttons = new ArrayList<>();
        buttons.add(button("Punishment History", () -> openPunishments(player, targetId, playersPage)));
        buttons.add(button("Staff Notes", () -> openNotes(player, targetId, playersPage)));
        buttons.add(button("Report History", () -> openTargetReports(player, targetId, playersPage)));
        buttons.add(button("Player Timeline", () -> openTimeline(player, targetId, playersPage)));
        buttons.add(button("Location History", () -> openLocations(player, targetId, playersPage)));

        // Commands use the display name, so for a player with no stored name the UUID string is
        // what the command receives.
        String commandTarget = commandTarget(target);
        // Teleport, spectate and freeze are offered only with their permissions, and each is
        // carried out by running the staff command as the viewing player.
        if (view.location() != null && player.hasPermission("dratariastaff.investigate.teleport")) {
            buttons.add(button(
                    view.liveLocation() ? "Go to Current Location" : "Go to Last-Known Location",
                    () -> player.performCommand("staff goto last " + commandTarget)
            ));
        }
        if (view.online() && player.hasPermission("dratariastaff.investigate.spectate")) {
            buttons.add(button("Spectate Player", () -> player.performCommand("staff spectate " + commandTarget)));
        }
        // Freeze state is read once when the form is built; the button's label, the permission
        // checked and the command run all follow this one snapshot.
        boolean frozen = freezeService.isFrozen(targetId, Instant.now());
        String freezePermission = frozen ? "dratariastaff.unfreeze" : "dratariastaff.freeze";
        if (player.hasPermission(freezePermission)) {
            buttons.add(button(frozen ? "Unfreeze Player" : "Freeze Player", () -> {
                player.performCommand("staff " + (frozen ? "unfreeze " : "freeze ")
                        + commandTarget + " Staff Bedrock GUI investigation");
                // Reopening the profile after the command rebuilds the form, so the button flips
                // between Freeze and Unfreeze.
                openProfile(player, targetId, playersPage);
            }));
        }
        buttons.add(button("Back to Players", () -> openPlayers(player, playersPage)));
        return send(player, "Player Profile", body.toString(), buttons);
    }

    private boolean openPunishments(Player player, UUID targetId, int playersPage) {
        List<PunishmentRecord> records = moderationService.history(targetId);
        StringBuilder body = new StringBuilder("Punishment history\n");
        Instant now = Instant.now();
        // Only the first 12 records are listed, in the order the service returns them; status is
        // ACTIVE when active now, else REVOKED if revoked, else EXPIRED/RECORDED.
        records.stream().limit(12).forEach(record -> body
                .append("\n").append(record.type().name()).append(" | ")
                .append(record.active(now) ? "ACTIVE"
                        : record.revoked() ? "REVOKED" : "EXPIRED/RECORDED")
                .append("\n").append(record.reason()).append("\n"));
        return openText(player, "Punishments", body.toString(),
                () -> openProfile(player, targetId, playersPage));
    }

    private boolean openNotes(Player player, UUID targetId, int playersPage) {
        List<StaffNote> notes = noteService.notes(targetId);
        StringBuilder body = new StringBuilder("Staff notes\n");
        // Capped at the first 12 notes as returned by the service, each showing category, creation
        // time and message.
        notes.stream().limit(12).forEach(note -> body
                .append("\n").append(note.category().name()).append(" | ")
                .append(TIME.format(note.createdAt())).append("\n")
                .append(note.message()).append("\n"));
        return openText(player, "Staff Notes", body.toString(),
                () -> openProfile(player, targetId, playersPage));
    }

    private boolean openTargetReports(Player player, UUID targetId, int playersPage) {
        List<ReportRecord> reports = reportService.historyForTarget(targetId);
        StringBuilder body = new StringBuilder("Report history\n");
        // Capped at the first 12 reports against this target, each with status, creation time and
        // reason.
        reports.stream().limit(12).forEach(report -> body
                .append("\n").append(report.status().name()).append(" | ")
                .append(TIME.format(report.createdAt())).append("\n")
                .append(report.reason()).append("\n"));
        return openText(player, "Report History", body.toString(),
                () -> openProfile(player, targetId, playersPage));
    }

    private boolean openTimeline(Player player, UUID targetId, int playersPage) {
        // At most 20 entries are requested; location and detail lines are added only when present.
        List<TimelineEntry> entries = timelineService.timeline(targetId, 20, Instant.now());
        StringBuilder body = new StringBuilder("Newest timeline events\n");
        for (TimelineEntry entry : entries) {
            body.append("\n").append(TIME.format(entry.occurredAt()))
                    .append(" | ").append(entry.action());
            if (entry.location() != null) {
                body.append("\n").append(compact(entry.location()));
            }
            if (entry.detail() != null) {
                body.append("\n").append(entry.detail());
            }
            body.append("\n");
        }
        return openText(player, "Player Timeline", body.toString(),
                () -> openProfile(player, targetId, playersPage));
    }

    private boolean openLocations(Player player, UUID targetId, int playersPage) {
        List<LocationEventRecord> events = locationHistoryService.history(targetId, 20);
        StringBuilder body = new StringBuilder("Newest location events\n");
        // Events are numbered from 1 in the order the service returns them.
        for (int index = 0; index < events.size(); index++) {
            LocationEventRecord event = events.get(index);
            body.append("\n#").append(index + 1).append(" ")
                    .append(event.type().name()).append(" | ")
                    .append(TIME.format(event.occurredAt())).append("\n")
                    .append(compact(event.location())).append("\n");
        }
        return openText(player, "Location History", body.toString(),
                () -> openProfile(player, targetId, playersPage));
    }

    private boolean openReports(Player player, int requestedPage) {
        // The queue is read again on each open; each button keeps only the report ID, and the
        // detail form looks it up again.
        List<ReportRecord> reports = reportService.activeQueue();
        PageWindow window = pageWindow(reports.size(), requestedPage, REPORT_PAGE_SIZE);
        List<StaffBedrockSimpleFormAdapter.Button> buttons = new ArrayList<>();
        for (int index = window.start(); index < window.end(); index++) {
            ReportRecord report = reports.get(index);
            String label = displayName(Bukkit.getOfflinePlayer(report.targetId()))
                    + " | " + report.status().name();
            buttons.add(button(label, () -> openReportDetail(player, report.reportId(), window.page())));
        }
        addPaging(buttons, window,
                () -> openReports(player, window.page() - 1),
                () -> openReports(player, window.page() + 1));
        buttons.add(button("Back", () -> openDashboard(player)));
        return send(player, "Open Reports",
                "Page " + window.page() + "/" + window.totalPages(), buttons);
    }

    private boolean openReportDetail(Player player, UUID reportId, int queuePage) {
        // If the report can no longer be found by ID, the queue page it came from opens instead.
        ReportRecord report = findReport(reportId);
        if (report == null) {
            return openReports(player, queuePage);
        }
        String body = "Target: " + displayName(Bukkit.getOfflinePlayer(report.targetId()))
                + "\nReporter: " + displayName(Bukkit.getOfflinePlayer(report.reporterId()))
                + "\nStatus: " + report.status().name()
                + "\nCreated: " + TIME.format(report.createdAt()) + " UTC"
                + "\n\nReason:\n" + report.reason()
                + (report.resolution() == null ? "" : "\n\nResolution:\n" + report.resolution());
        List<StaffBedrockSimpleFormAdapter.Button> buttons = new ArrayList<>();
        // Claim is offered only for active reports and only with the manage permission; holding
        // the admin override permission is passed to claim.
        if (report.active() && player.hasPermission("dratariastaff.reports.manage")) {
            buttons.add(button("Claim Report", () -> {
                ReportRecord claimed = reportService.claim(
                        reportId,
                        player.getUniqueId(),
                        Instant.now(),
                        player.hasPermission("dratariastaff.admin.override")
                ).orElse(null);
                // An empty result from claim gets a yellow notice, and a success raises a staff
                // alert; either way the detail form reopens to show the new state.
                if (claimed == null) {
                    player.sendMessage(Component.text(
                            "That report is assigned to another staff member or changed.",
                            NamedTextColor.YELLOW
                    ));
                } else {
                    staffAlertService.moderationAction(
                            player.getName(),
                            "CLAIM REPORT",
                            displayName(Bukkit.getOfflinePlayer(claimed.targetId())),
                            claimed.reason()
                    );
                }
                openReportDetail(player, reportId, queuePage);
            }));
        }
        // This button only shows the resolution commands as text, with Back leading to this
        // report.
        buttons.add(button("Resolution Commands", () -> openText(
                player,
                "Resolution Commands",
                "Use command input so a real resolution reason is preserved:\n"
                        + "/staff report resolve <number> <resolution>\n"
                        + "/staff report dismiss <number> <resolution>",
                () -> openReportDetail(player, reportId, queuePage)
        )));
        buttons.add(button("Back", () -> openReports(player, queuePage)));
        return send(player, "Report Detail", body, buttons);
    }

    private boolean openText(
            Player player,
            String title,
            String body,
            Runnable back
    ) {
        // A read-only form whose only button is Back, which runs the given action.
        return send(player, title, body, List.of(button("Back", back)));
    }

    private boolean send(
            Player player,
            String title,
            String body,
            List<StaffBedrockSimpleFormAdapter.Button> buttons
    ) {
        // Eligibility is checked again here because forms open one another from button presses,
        // some time after the first check.
        if (!eligible(player)) {
            return false;
        }
        StaffBedrockGuiCompatibilityProbe.Result compatibility = bridge.current().orElse(null);
        // With no compatibility result, or an unavailable one, send returns false without creating
        // a session.
        if (compatibility == null || !compatibility.available()) {
            return false;
        }
        // Activating replaces any earlier session for this player, so buttons on any form sent
        // before this one stop working.
        StaffBedrockFormSession session = sessions.activate(
                StaffBedrockFormSession.create(player.getUniqueId())
        );
        // Each button is rewrapped so a press only hands its action to dispatch with this form's
        // session instead of running it directly.
        List<StaffBedrockSimpleFormAdapter.Button> safeButtons = buttons.stream()
                .map(button -> new StaffBedrockSimpleFormAdapter.Button(
                        button.label(),
                        () -> dispatch(session, button.onClick())
                ))
                .toList();
        // The close callback invalidates on the main thread, and invalidate removes only this
        // exact session, so a close that arrives after a newer form was sent leaves the newer one
        // active.
        boolean sent = adapter.send(
                compatibility,
                player,
                title,
                body,
                safeButtons,
                () -> plugin.getServer().getScheduler().runTask(plugin, () -> sessions.invalidate(session))
        );
        // A failed send drops the session at once so it does not stay the player's active one.
        if (!sent) {
            sessions.invalidate(session);
        }
        return sent;
    }

    private void dispatch(StaffBedrockFormSession session, Runnable action) {
        // Bukkit runs the scheduled task on the main server thread, so every check below happens
        // at run time, not when the button was pressed.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Any press from a replaced, closed or cleared session is ignored.
            if (!sessions.isActive(session)) {
                return;
            }
            Player current = Bukkit.getPlayer(session.playerId());
            // A player who has left or lost eligibility has their session removed outright.
            if (current == null || !eligible(current)) {
                sessions.clear(session.playerId());
                return;
            }
            // Invalidating before the action means a second press on the same form is ignored, and
            // an action that opens a form activates that form's own session.
            sessions.invalidate(session);
            action.run();
        });
    }

    private boolean eligible(Player player) {
        // Needs the player online, holding the GUI permission, and accepted by the bridge as able
        // to receive forms.
        return player.isOnline()
                && player.hasPermission("dratariastaff.gui")
                && bridge.canReceiveForms(player);
    }

    private ReportRecord findReport(UUID reportId) {
        // A linear scan over every report, giving null when no report has this ID.
        return reportService.all().stream()
                .filter(report -> report.reportId().equals(reportId))
                .findFirst()
                .orElse(null);
    }

    private static List<OfflinePlayer> knownPlayers() {
        // Online Player objects go in first and putIfAbsent keeps them, so an online player is
        // never replaced by its offline entry for the same UUID.
        Map<UUID, OfflinePlayer> unique = new LinkedHashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            unique.put(player.getUniqueId(), player);
        }
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            unique.putIfAbsent(player.getUniqueId(), player);
        }
        List<OfflinePlayer> players = new ArrayList<>(unique.values());
        // Online players sort first, then by display name lower-cased under the root locale;
        // players without a name sort by their UUID string.
        players.sort(Comparator
                .comparingInt((OfflinePlayer player) -> player.isOnline() ? 0 : 1)
                .thenComparing(player -> displayName(player).toLowerCase(Locale.ROOT)));
        // Returns an unmodifiable copy of the sorted list.
        return List.copyOf(players);
    }

    private static String compact(PlayerLocationSnapshot location) {
        return location.world() + " @ X " + oneDecimal(location.x())
                + " Y " + oneDecimal(location.y())
                + " Z " + oneDecimal(location.z());
    }

    private static String oneDecimal(double value) {
        // Locale.ROOT keeps the decimal point a dot whatever the server locale; for example 12.345
        // becomes "12.3".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String displayName(OfflinePlayer player) {
        // Falls back to the UUID string when no name is stored for the player.
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }

    private static String commandTarget(OfflinePlayer player) {
        return displayName(player);
    }

    private static StaffBedrockSimpleFormAdapter.Button button(String label, Runnable action) {
        return new StaffBedrockSimpleFormAdapter.Button(label, action);
    }

    private static void addPaging(
            List<StaffBedrockSimpleFormAdapter.Button> buttons,
            PageWindow window,
            Runnable previous,
            Runnable next
    ) {
        // Previous appears only after page 1 and Next only before the last page, so a single page
        // shows neither.
        if (window.page() > 1) {
            buttons.add(button("Previous Page", previous));
        }
        if (window.page() < window.totalPages()) {
            buttons.add(button("Next Page", next));
        }
    }

    /**
     * Example: total 23, pageSize 10 gives totalPages 3; a requested page 5 clamps to 3, start 20,
     * end 23. With total 0, totalPages is 1 and start equals end equals 0, so the page is valid
     * but empty.
     */
    private static PageWindow pageWindow(int total, int requestedPage, int pageSize) {
        int totalPages = Math.max(1, (total + pageSize - 1) / pageSize);
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int start = Math.min(total, (page - 1) * pageSize);
        int end = Math.min(total, start + pageSize);
        return new PageWindow(page, totalPages, start, end);
    }

    /**
     * Dropping every session makes all pending button presses do nothing.
     */
    public void clear() {
        sessions.clear();
    }

    /**
     * MONITOR priority only observes the quit; removing the player's session makes any press still
     * queued for them do nothing.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        sessions.clear(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        // Only the plugin named by the probe's constant triggers a full clear; other plugins
        // disabling are ignored.
        if (StaffBedrockGuiCompatibilityProbe.PLUGIN_NAME.equals(event.getPlugin().getName())) {
            sessions.clear();
        }
    }

    /**
     * page is 1-based; start is inclusive and end exclusive, as indices into the full list.
     */
    private record PageWindow(int page, int totalPages, int start, int end) {
    }
}
