/*
 * Builds and drives the chest-inventory menus staff use: a dashboard, two tool menus, a paged
 * known-player list, per-player profiles with paged punishment, note, report, timeline and
 * location lists, note and report detail screens, and freeze and note-removal confirmations. Each
 * open method gathers data from the injected services and creates a StaffJavaGuiHolder that
 * records the viewer, screen, selected player or record, page, parent screen and a slot-to-id map.
 * It then attaches the new inventory to that holder and shows it. The click listener cancels every
 * interaction with such an inventory. On a later server tick it checks the viewer, permission and
 * holder session again, and handleClick then routes the slot, by screen, to the next open method
 * or to a chat command the player runs. The service keeps no per-viewer state of its own between
 * clicks; everything a click needs travels in the holder of the open inventory.
 */
package com.fenrorel.staff.gui;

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
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaffJavaGuiService implements Listener {
    /**
     * Checked by admit on every open that calls it, and again in onInventoryClick both when the
     * click arrives and when the deferred task runs. It is public, so code outside this class can
     * test the same node.
     */
    public static final String GUI_PERMISSION = "dratariastaff.gui";

    /**
     * Menu screens use three rows of nine slots (0–26); the dashboard close button sits at
     * DASHBOARD_SIZE - 5 = 22, the middle of the bottom row.
     */
    private static final int DASHBOARD_SIZE = 27;
    private static final int PROFILE_SIZE = 27;
    private static final int DETAIL_SIZE = 27;
    /**
     * List screens use six rows: slots 0–44 hold up to PAGE_SIZE entries and the bottom row 45–53
     * holds navigation. SLOT_PREVIOUS equals PAGE_SIZE, so an entry slot can never coincide with a
     * navigation slot.
     */
    private static final int LIST_SIZE = 54;
    private static final int PAGE_SIZE = 45;
    /**
     * Bottom-row layout of a list screen: 45 is the first slot of the last row, 49 its middle, 50
     * just right of the middle and 53 its last slot.
     */
    private static final int SLOT_PREVIOUS = 45;
    private static final int SLOT_BACK = 49;
    private static final int SLOT_PAGE = 50;
    private static final int SLOT_NEXT = 53;

    /**
     * Used only to schedule the deferred click task on the server thread.
     */
    private final JavaPlugin plugin;
    private final KnownPlayerResolver playerResolver;
    private final InvestigationProfileService profileService;
    private final ModerationService moderationService;
    private final NoteService noteService;
    private final ReportService reportService;
    private final FreezeService freezeService;
    private final TimelineService timelineService;
    private final LocationHistoryService locationHistoryService;
    private final StaffAlertService staffAlertService;

    /**
     * Every dependency is required up front; a missing one fails here with a NullPointerException
     * naming the parameter, not later inside a click.
     */
    public StaffJavaGuiService(
            JavaPlugin plugin,
            KnownPlayerResolver playerResolver,
            InvestigationProfileService profileService,
            ModerationService moderationService,
            NoteService noteService,
            ReportService reportService,
            FreezeService freezeService,
            TimelineService timelineService,
            LocationHistoryService locationHistoryService,
            StaffAlertService staffAlertService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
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

    /** Opens the GUI only from an explicit staff command/menu action. */
    public boolean openFromCommand(CommandSender sender, String[] args) {
        // A non-player sender cannot hold an inventory view, so it gets a plain text reply
        // instead.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("The Java moderation GUI is player-only.");
            return true;
        }
        if (!admit(player))
            return true;

        // Two or more arguments open that player's profile directly, with page 1 recorded as the
        // players-list page that the profile's Back button returns to.
        if (args.length >= 2) {
            // The resolver's Optional is unwrapped to null so the not-found branch can send its
            // message and stop.
            OfflinePlayer target = playerResolver.resolve(args[1]).orElse(null);
            if (target == null) {
                player.sendMessage(Component.text(
                        "Player not found in this server's known player data.", NamedTextColor.RED));
                return true;
            }
            openProfile(player, target.getUniqueId(), 1);
            return true;
        }

        openDashboard(player);
        return true;
    }

    /**
     * Root screen: its holder has no parent screen, no selected player or record and an empty slot
     * map, because handleDashboard decodes its clicks by fixed slot numbers.
     */
    public void openDashboard(Player player) {
        if (!admit(player))
            return;

        // Arguments to create, in the order this class always passes them: viewer UUID, screen,
        // target player id, selected record id, page, parent screen and slot-to-id map.
        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.DASHBOARD,
                null,
                null,
                1,
                null,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                DASHBOARD_SIZE,
                Component.text("Drataria Staff", NamedTextColor.GOLD));
        holder.attach(inventory);

        // Items sit in slots 10, 12, 14 and 16 of the middle row; handleDashboard reacts to
        // exactly these numbers, so moving an item means changing both places.
        inventory.setItem(10, menuItem(
                Material.PLAYER_HEAD,
                Component.text("Known Players", NamedTextColor.AQUA),
                List.of(Component.text("Open online and offline investigation profiles.", NamedTextColor.GRAY))));
        // The report count is read when the screen is built and does not update while it stays
        // open. The item is placed for every viewer, but handleDashboard opens the queue only for
        // holders of dratariastaff.reports.view, so without that node a click on slot 12 does
        // nothing.
        inventory.setItem(12, menuItem(
                Material.WRITABLE_BOOK,
                Component.text("Open Reports", NamedTextColor.YELLOW),
                List.of(
                        Component.text(reportService.activeQueue().size() + " active report(s)", NamedTextColor.GRAY),
                        Component.text("Click a report to inspect or claim it.", NamedTextColor.DARK_GRAY))));
        inventory.setItem(14, menuItem(
                Material.COMPASS,
                Component.text("Investigation Tools", NamedTextColor.AQUA),
                List.of(
                        Component.text("Open investigation navigation and patrol tools.", NamedTextColor.GRAY),
                        Component.text("Click to open.", NamedTextColor.DARK_GRAY))));
        inventory.setItem(16, menuItem(
                Material.BOOK,
                Component.text("Moderation Commands", NamedTextColor.GOLD),
                List.of(
                        Component.text("Player profiles, reports and moderation command help.", NamedTextColor.GRAY),
                        Component.text("Click to open.", NamedTextColor.DARK_GRAY))));
        // handleDashboard compares against the same DASHBOARD_SIZE - 5 expression, so the button
        // and its click branch stay on slot 22 together.
        inventory.setItem(DASHBOARD_SIZE - 5, closeItem());
        player.openInventory(inventory);
    }

    /**
     * Its holder names DASHBOARD as parent, while handleInvestigationTools hard-codes slot 22 as
     * the way back rather than reading that parent.
     */
    public void openInvestigationTools(Player player) {
        if (!admit(player))
            return;

        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.INVESTIGATION_TOOLS,
                null,
                null,
                1,
                StaffJavaGuiHolder.Screen.DASHBOARD,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                DASHBOARD_SIZE,
                Component.text("Investigation Tools", NamedTextColor.AQUA));
        holder.attach(inventory);

        inventory.setItem(10, menuItem(
                Material.PLAYER_HEAD,
                Component.text("Player Profiles", NamedTextColor.AQUA),
                List.of(
                        Component.text("Choose an online or offline player.", NamedTextColor.GRAY),
                        Component.text("Profiles contain location, timeline and spectate shortcuts.",
                                NamedTextColor.DARK_GRAY))));
        // Optional items are placed only when the viewer holds the node at open time.
        // handleInvestigationTools tests the same node again at click time, so a node lost while
        // the menu is open turns the slot into a no-op.
        if (player.hasPermission("dratariastaff.investigate.patrol")) {
            inventory.setItem(12, menuItem(
                    Material.SPYGLASS,
                    Component.text("Random Player Patrol", NamedTextColor.LIGHT_PURPLE),
                    List.of(
                            Component.text("Jump to an eligible random non-staff player.", NamedTextColor.GRAY),
                            Component.text("Creates an investigation return point.", NamedTextColor.DARK_GRAY))));
        }
        if (player.hasPermission("dratariastaff.investigate.teleport")) {
            inventory.setItem(14, menuItem(
                    Material.COMPASS,
                    Component.text("Return to Investigation Start", NamedTextColor.GREEN),
                    List.of(Component.text("Return to your saved pre-investigation position.", NamedTextColor.GRAY))));
        }
        inventory.setItem(16, menuItem(
                Material.BOOK,
                Component.text("Investigation Command Reference", NamedTextColor.YELLOW),
                List.of(Component.text("Show the available investigation commands in chat.", NamedTextColor.GRAY))));
        // Slot 22 matches the slot 22 branch in handleInvestigationTools that reopens the
        // dashboard.
        inventory.setItem(22, menuItem(
                Material.ARROW,
                Component.text("Back to Dashboard", NamedTextColor.YELLOW),
                List.of()));
        player.openInventory(inventory);
    }

    /**
     * Same layout and back slot as the investigation menu, but its reference items print chat help
     * and its report item depends on dratariastaff.reports.view.
     */
    public void openModerationTools(Player player) {
        if (!admit(player))
            return;

        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.MODERATION_TOOLS,
                null,
                null,
                1,
                StaffJavaGuiHolder.Screen.DASHBOARD,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                DASHBOARD_SIZE,
                Component.text("Moderation Tools", NamedTextColor.GOLD));
        holder.attach(inventory);

        inventory.setItem(10, menuItem(
                Material.PLAYER_HEAD,
                Component.text("Player Profiles", NamedTextColor.AQUA),
                List.of(Component.text("Choose a player to inspect history, notes and reports.", NamedTextColor.GRAY))));
        // Unlike the dashboard, this menu leaves slot 12 empty without the node;
        // handleModerationTools tests the node as well before opening the queue.
        if (player.hasPermission("dratariastaff.reports.view")) {
            inventory.setItem(12, menuItem(
                    Material.WRITABLE_BOOK,
                    Component.text("Open Reports", NamedTextColor.YELLOW),
                    List.of(Component.text(reportService.activeQueue().size() + " active report(s)",
                            NamedTextColor.GRAY))));
        }
        inventory.setItem(14, menuItem(
                Material.REDSTONE_TORCH,
                Component.text("Punishment Command Reference", NamedTextColor.RED),
                List.of(
                        Component.text("Ban, mute, warn, kick, freeze and history syntax.", NamedTextColor.GRAY),
                        Component.text("Custom reasons and durations stay command-driven.", NamedTextColor.DARK_GRAY))));
        inventory.setItem(16, menuItem(
                Material.OAK_SIGN,
                Component.text("Staff Communication Reference", NamedTextColor.AQUA),
                List.of(Component.text("Staff chat, command spy and chat-control syntax.", NamedTextColor.GRAY))));
        inventory.setItem(22, menuItem(
                Material.ARROW,
                Component.text("Back to Dashboard", NamedTextColor.YELLOW),
                List.of()));
        player.openInventory(inventory);
    }

    /**
     * Rebuilds the sorted known-player list on every open, cuts one page out of it with pageWindow
     * and stores each shown player's UUID under its slot. A later click therefore resolves to that
     * UUID, not to a list position that may have shifted since. Example: 100 known players and
     * requestedPage 3 put entries 90–99 into slots 0–9.
     */
    public void openPlayers(Player player, int requestedPage) {
        if (!admit(player))
            return;
        List<OfflinePlayer> players = knownPlayers();
        // requestedPage is clamped by pageWindow, so previous/next requests past either end just
        // redraw the first or last page.
        PageWindow window = pageWindow(players.size(), requestedPage);
        Map<Integer, UUID> targets = new LinkedHashMap<>();
        // The key is the slot (index minus window start), which is always in 0–44 because a window
        // holds at most PAGE_SIZE entries.
        for (int index = window.start(); index < window.end(); index++) {
            targets.put(index - window.start(), players.get(index).getUniqueId());
        }

        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.PLAYERS,
                null,
                null,
                window.page(),
                StaffJavaGuiHolder.Screen.DASHBOARD,
                targets);
        Inventory inventory = Bukkit.createInventory(
                holder,
                LIST_SIZE,
                Component.text("Known Players", NamedTextColor.GOLD));
        holder.attach(inventory);

        // Same bounds and slot formula as the map loop above, so the icon in each slot and the
        // UUID stored for it stay in step.
        for (int index = window.start(); index < window.end(); index++) {
            OfflinePlayer target = players.get(index);
            int slot = index - window.start();
            inventory.setItem(slot, playerIcon(target));
        }
        addPageNavigation(inventory, window, "Dashboard");
        player.openInventory(inventory);
    }

    /**
     * playersPage is not shown anywhere; it is stored as the holder page so Back (slot 26), the
     * freeze confirmation and its Cancel can all return to the same players page. The four service
     * lookups feed only the counts and the online, location and freeze state shown on the items.
     */
    public void openProfile(Player player, UUID targetId, int playersPage) {
        if (!admit(player))
            return;
        // getOfflinePlayer(UUID) returns an object even for a UUID the server has not seen, so the
        // profile still opens for such an id.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetId);
        // One Instant serves both the profile view and the freeze check, so both describe the same
        // moment.
        Instant now = Instant.now();
        InvestigationView view = profileService.view(target, now);
        List<PunishmentRecord> punishments = moderationService.history(targetId);
        List<StaffNote> notes = noteService.notes(targetId);
        List<ReportRecord> reports = reportService.historyForTarget(targetId);

        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.PROFILE,
                targetId,
                null,
                playersPage,
                StaffJavaGuiHolder.Screen.PLAYERS,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                PROFILE_SIZE,
                Component.text("Player Profile", NamedTextColor.GOLD));
        holder.attach(inventory);

        inventory.setItem(4, profileIcon(target, view));
        inventory.setItem(10, menuItem(
                Material.BOOK,
                Component.text("Punishment History", NamedTextColor.RED),
                List.of(
                        Component.text(punishments.size() + " record(s)", NamedTextColor.GRAY),
                        Component.text("Custom punishments stay on commands.", NamedTextColor.DARK_GRAY))));
        inventory.setItem(12, menuItem(
                Material.PAPER,
                Component.text("Staff Notes", NamedTextColor.YELLOW),
                List.of(
                        Component.text(notes.size() + " note(s)", NamedTextColor.GRAY),
                        Component.text("Click a note to inspect/remove it.", NamedTextColor.DARK_GRAY))));
        inventory.setItem(14, menuItem(
                Material.WRITABLE_BOOK,
                Component.text("Report History", NamedTextColor.GOLD),
                List.of(Component.text(reports.size() + " report(s)", NamedTextColor.GRAY))));
        inventory.setItem(16, menuItem(
                Material.CLOCK,
                Component.text("Player Timeline", NamedTextColor.AQUA),
                List.of(Component.text(
                        "Punishments, notes, reports, deaths and location events.",
                        NamedTextColor.GRAY))));

        // The label follows view.liveLocation(). When view.location() is null the button is still
        // placed, and locationLore shows "Location unavailable".
        if (player.hasPermission("dratariastaff.investigate.teleport")) {
            inventory.setItem(18, menuItem(
                    Material.COMPASS,
                    Component.text(
                            view.liveLocation() ? "Go to Current Location" : "Go to Last-Known Location",
                            NamedTextColor.AQUA),
                    List.of(
                            locationLore(view.location()),
                            Component.text("Uses the investigation return point.", NamedTextColor.DARK_GRAY))));
        }
        // Spectate needs the target online when the screen opens; handleProfile checks
        // offline.isOnline() again at click time, because the target may log out in between.
        if (view.online() && player.hasPermission("dratariastaff.investigate.spectate")) {
            inventory.setItem(20, menuItem(
                    Material.ENDER_EYE,
                    Component.text("Spectate Player", NamedTextColor.LIGHT_PURPLE),
                    List.of(Component.text("Use /staff return when finished.", NamedTextColor.GRAY))));
        }
        // The action shown and the node required flip with the current freeze state: a frozen
        // target shows Unfreeze and needs dratariastaff.unfreeze, otherwise Freeze and
        // dratariastaff.freeze. Without the matching node slot 22 stays empty; handleFreezeConfirm
        // checks the node again before anything is done.
        boolean frozen = freezeService.isFrozen(targetId, now);
        if (player.hasPermission(frozen ? "dratariastaff.unfreeze" : "dratariastaff.freeze")) {
            inventory.setItem(22, menuItem(
                    frozen ? Material.ICE : Material.PACKED_ICE,
                    Component.text(frozen ? "Unfreeze Player" : "Freeze Player",
                            frozen ? NamedTextColor.GREEN : NamedTextColor.AQUA),
                    List.of(
                            Component.text("Requires confirmation.", NamedTextColor.GRAY),
                            Component.text("Use the command for a custom reason.", NamedTextColor.DARK_GRAY))));
        }
        inventory.setItem(24, menuItem(
                Material.RECOVERY_COMPASS,
                Component.text("Location History", NamedTextColor.AQUA),
                List.of(Component.text("Review recorded movement/investigation events.", NamedTextColor.GRAY))));
        inventory.setItem(26, menuItem(
                Material.ARROW,
                Component.text("Back to Players", NamedTextColor.YELLOW),
                List.of()));
        player.openInventory(inventory);
    }

    /**
     * Within this class the paged list screens are reached from click handling, after the deferred
     * task has rechecked GUI_PERMISSION. No slot map is passed, so entries are display-only and
     * only the navigation slots react.
     */
    public void openPunishments(Player player, UUID targetId, int requestedPage) {
        List<PunishmentRecord> records = moderationService.history(targetId);
        PageWindow window = pageWindow(records.size(), requestedPage);
        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.PUNISHMENTS,
                targetId,
                null,
                window.page(),
                StaffJavaGuiHolder.Screen.PROFILE,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                LIST_SIZE,
                Component.text("Punishment History", NamedTextColor.RED));
        holder.attach(inventory);
        // A single now is shared by every icon, so all records on the page are judged active or
        // expired against the same moment.
        Instant now = Instant.now();
        for (int index = window.start(); index < window.end(); index++) {
            inventory.setItem(index - window.start(), punishmentIcon(records.get(index), now));
        }
        addPageNavigation(inventory, window, "Player Profile");
        player.openInventory(inventory);
    }

    /**
     * Note ids, not player ids, fill the slot map; handleNotes opens the detail screen for an
     * occupied slot and otherwise treats the click as navigation.
     */
    public void openNotes(Player player, UUID targetId, int requestedPage) {
        List<StaffNote> notes = noteService.notes(targetId);
        PageWindow window = pageWindow(notes.size(), requestedPage);
        Map<Integer, UUID> targets = new LinkedHashMap<>();
        for (int index = window.start(); index < window.end(); index++) {
            targets.put(index - window.start(), notes.get(index).noteId());
        }
        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.NOTES,
                targetId,
                null,
                window.page(),
                StaffJavaGuiHolder.Screen.PROFILE,
                targets);
        Inventory inventory = Bukkit.createInventory(
                holder,
                LIST_SIZE,
                Component.text("Staff Notes", NamedTextColor.YELLOW));
        holder.attach(inventory);
        for (int index = window.start(); index < window.end(); index++) {
            StaffNote note = notes.get(index);
            int slot = index - window.start();
            inventory.setItem(slot, noteIcon(note));
        }
        // Slot 22 lies inside the entry area, but with no notes the slot map is empty, so a click
        // on the placeholder reaches handleSimplePagedBack and does nothing.
        if (notes.isEmpty()) {
            inventory.setItem(22, menuItem(
                    Material.PAPER,
                    Component.text("No Staff Notes", NamedTextColor.GRAY),
                    List.of(Component.text("Use /staff note add <player> ...", NamedTextColor.DARK_GRAY))));
        }
        addPageNavigation(inventory, window, "Player Profile");
        player.openInventory(inventory);
    }

    /**
     * Both report screens share openReportList, which derives the parent screen and the Back label
     * from the screen value passed in.
     */
    public void openTargetReports(Player player, UUID targetId, int requestedPage) {
        List<ReportRecord> reports = reportService.historyForTarget(targetId);
        openReportList(player, reports, StaffJavaGuiHolder.Screen.TARGET_REPORTS, targetId, requestedPage,
                "Report History");
    }

    /**
     * The queue has no target player, so null is passed; returning from one of its reports never
     * needs a target id.
     */
    public void openReportQueue(Player player, int requestedPage) {
        List<ReportRecord> reports = reportService.activeQueue();
        openReportList(
                player,
                reports,
                StaffJavaGuiHolder.Screen.REPORT_QUEUE,
                null,
                requestedPage,
                "Open Reports");
    }

    /**
     * The timeline is fetched with a limit of 100, so at most three pages appear, holding 45, 45
     * and 10 entries.
     */
    public void openTimeline(Player player, UUID targetId, int requestedPage) {
        List<TimelineEntry> entries = timelineService.timeline(targetId, 100, Instant.now());
        PageWindow window = pageWindow(entries.size(), requestedPage);
        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.TIMELINE,
                targetId,
                null,
                window.page(),
                StaffJavaGuiHolder.Screen.PROFILE,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                LIST_SIZE,
                Component.text("Player Timeline", NamedTextColor.AQUA));
        holder.attach(inventory);
        for (int index = window.start(); index < window.end(); index++) {
            inventory.setItem(index - window.start(), timelineIcon(entries.get(index)));
        }
        addPageNavigation(inventory, window, "Player Profile");
        player.openInventory(inventory);
    }

    public void openLocations(Player player, UUID targetId, int requestedPage) {
        // With a limit of 50 this list spans at most two pages, of 45 and 5 entries.
        List<LocationEventRecord> events = locationHistoryService.history(targetId, 50);
        PageWindow window = pageWindow(events.size(), requestedPage);
        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.LOCATIONS,
                targetId,
                null,
                window.page(),
                StaffJavaGuiHolder.Screen.PROFILE,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                LIST_SIZE,
                Component.text("Location History", NamedTextColor.AQUA));
        holder.attach(inventory);
        for (int index = window.start(); index < window.end(); index++) {
            // index + 1 is the position in the whole list, not on the page, so numbering continues
            // across pages: the first entry on page 2 is #46.
            inventory.setItem(index - window.start(), locationEventIcon(events.get(index), index + 1));
        }
        addPageNavigation(inventory, window, "Player Profile");
        player.openInventory(inventory);
    }

    /**
     * Looks the note up again instead of relying on the clicked icon, since the note may have been
     * removed after the list was drawn. In that case the viewer is told and returned to the same
     * notes page, which pageWindow clamps if that page no longer exists.
     */
    private void openNoteDetail(Player player, UUID targetId, UUID noteId, int notesPage) {
        StaffNote note = findNote(targetId, noteId);
        if (note == null) {
            player.sendMessage(Component.text("That note no longer exists.", NamedTextColor.YELLOW));
            openNotes(player, targetId, notesPage);
            return;
        }
        // The holder keeps the player id, the note id and the notes page; handleNoteDetail and the
        // confirmation screen need all three to act on the note and return to the right page.
        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.NOTE_DETAIL,
                targetId,
                noteId,
                notesPage,
                StaffJavaGuiHolder.Screen.NOTES,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                DETAIL_SIZE,
                Component.text("Staff Note", NamedTextColor.YELLOW));
        holder.attach(inventory);
        inventory.setItem(4, noteIcon(note));
        if (player.hasPermission("dratariastaff.notes.remove")) {
            inventory.setItem(11, menuItem(
                    Material.LAVA_BUCKET,
                    Component.text("Remove Note", NamedTextColor.RED),
                    List.of(Component.text("Requires confirmation.", NamedTextColor.GRAY))));
        }
        inventory.setItem(15, menuItem(
                Material.ARROW,
                Component.text("Back to Notes", NamedTextColor.YELLOW),
                List.of()));
        player.openInventory(inventory);
    }

    /**
     * Checks again that the note exists before asking for confirmation; a missing note returns to
     * the notes list without a message.
     */
    private void openNoteRemoveConfirmation(Player player, UUID targetId, UUID noteId, int notesPage) {
        StaffNote note = findNote(targetId, noteId);
        if (note == null) {
            openNotes(player, targetId, notesPage);
            return;
        }
        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.NOTE_CONFIRM_REMOVE,
                targetId,
                noteId,
                notesPage,
                StaffJavaGuiHolder.Screen.NOTE_DETAIL,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                DETAIL_SIZE,
                Component.text("Confirm Note Removal", NamedTextColor.RED));
        holder.attach(inventory);
        inventory.setItem(4, noteIcon(note));
        inventory.setItem(11, menuItem(
                Material.LIME_WOOL,
                Component.text("Confirm Removal", NamedTextColor.GREEN),
                List.of(Component.text("This removes the selected staff note.", NamedTextColor.GRAY))));
        inventory.setItem(15, menuItem(Material.RED_WOOL,
                Component.text("Cancel", NamedTextColor.RED), List.of()));
        player.openInventory(inventory);
    }

    /**
     * The active freeze record's id, or null, is stored as the holder's selected record, so its
     * presence records whether the target was frozen when this screen opened. handleFreezeConfirm
     * reads that flag instead of querying the freeze state again. playersPage is carried through
     * so Cancel and the profile shown after the action keep the same players page.
     */
    private void openFreezeConfirmation(Player player, UUID targetId, int playersPage) {
        UUID freezeId = freezeService.active(targetId, Instant.now()).map(PunishmentRecord::punishmentId).orElse(null);
        boolean frozen = freezeId != null;
        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.FREEZE_CONFIRM,
                targetId,
                freezeId,
                playersPage,
                StaffJavaGuiHolder.Screen.PROFILE,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                DETAIL_SIZE,
                Component.text(frozen ? "Confirm Unfreeze" : "Confirm Freeze",
                        frozen ? NamedTextColor.GREEN : NamedTextColor.AQUA));
        holder.attach(inventory);
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetId);
        inventory.setItem(4, playerHead(
                target,
                Component.text(displayName(target), NamedTextColor.GOLD),
                List.of()));
        // The lore repeats the reason that handleFreezeConfirm appends to the freeze or unfreeze
        // command.
        inventory.setItem(11, menuItem(
                Material.LIME_WOOL,
                Component.text(frozen ? "Confirm Unfreeze" : "Confirm Freeze", NamedTextColor.GREEN),
                List.of(Component.text(
                        "GUI actions use reason: Staff GUI investigation",
                        NamedTextColor.GRAY))));
        inventory.setItem(15, menuItem(Material.RED_WOOL,
                Component.text("Cancel", NamedTextColor.RED), List.of()));
        player.openInventory(inventory);
    }

    /**
     * Shared builder for the report queue and a player's report history. Each shown report's id is
     * stored under its slot so handleReports can look the report up afresh on click. REPORT_QUEUE
     * gets the dashboard as parent and Back label; every other screen gets the player profile.
     */
    private void openReportList(
            Player player,
            List<ReportRecord> reports,
            StaffJavaGuiHolder.Screen screen,
            UUID targetId,
            int requestedPage,
            String title) {
        PageWindow window = pageWindow(reports.size(), requestedPage);
        Map<Integer, UUID> targets = new LinkedHashMap<>();
        for (int index = window.start(); index < window.end(); index++) {
            targets.put(index - window.start(), reports.get(index).reportId());
        }
        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                screen,
                targetId,
                null,
                window.page(),
                screen == StaffJavaGuiHolder.Screen.REPORT_QUEUE
                        ? StaffJavaGuiHolder.Screen.DASHBOARD
                        : StaffJavaGuiHolder.Screen.PROFILE,
                targets);
        Inventory inventory = Bukkit.createInventory(
                holder,
                LIST_SIZE,
                Component.text(title, NamedTextColor.GOLD));
        holder.attach(inventory);
        for (int index = window.start(); index < window.end(); index++) {
            ReportRecord report = reports.get(index);
            int slot = index - window.start();
            inventory.setItem(slot, reportIcon(report));
        }
        addPageNavigation(
                inventory,
                window,
                screen == StaffJavaGuiHolder.Screen.REPORT_QUEUE ? "Dashboard" : "Player Profile");
        player.openInventory(inventory);
    }

    /**
     * targetId is used only by the not-found fallback; the holder takes report.targetId() instead,
     * so a target id is present even when the detail was opened from the queue. page and parent
     * are stored so Back and the refresh after a claim return to the list the report came from.
     */
    private void openReportDetail(
            Player player,
            UUID targetId,
            UUID reportId,
            int page,
            StaffJavaGuiHolder.Screen parent) {
        ReportRecord report = findReport(reportId);
        // returnToReportParent needs a non-null targetId unless parent is REPORT_QUEUE.
        if (report == null) {
            player.sendMessage(Component.text("That report no longer exists.", NamedTextColor.YELLOW));
            returnToReportParent(player, targetId, page, parent);
            return;
        }
        StaffJavaGuiHolder holder = StaffJavaGuiHolder.create(
                player.getUniqueId(),
                StaffJavaGuiHolder.Screen.REPORT_DETAIL,
                report.targetId(),
                reportId,
                page,
                parent,
                Map.of());
        Inventory inventory = Bukkit.createInventory(
                holder,
                DETAIL_SIZE,
                Component.text("Report Detail", NamedTextColor.GOLD));
        holder.attach(inventory);
        inventory.setItem(4, reportIcon(report));
        // Claiming is offered only for active reports and to holders of
        // dratariastaff.reports.manage; handleReportDetail checks both again, against a freshly
        // looked-up report, at click time.
        if (report.active() && player.hasPermission("dratariastaff.reports.manage")) {
            inventory.setItem(11, menuItem(
                    Material.EMERALD,
                    Component.text("Claim Report", NamedTextColor.GREEN),
                    List.of(Component.text("Assign this report to yourself.", NamedTextColor.GRAY))));
        }
        inventory.setItem(13, menuItem(
                Material.PAPER,
                Component.text("Resolution Commands", NamedTextColor.YELLOW),
                List.of(
                        Component.text("/staff report resolve <number> <resolution>", NamedTextColor.GRAY),
                        Component.text("/staff report dismiss <number> <resolution>", NamedTextColor.GRAY),
                        Component.text("Custom text is intentionally command-driven.", NamedTextColor.DARK_GRAY))));
        inventory.setItem(15, menuItem(
                Material.ARROW,
                Component.text("Back", NamedTextColor.YELLOW),
                List.of()));
        player.openInventory(inventory);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        // Menus are recognised by the holder type of the top inventory, so clicks in any other
        // inventory pass through untouched.
        if (!(top.getHolder() instanceof StaffJavaGuiHolder holder)) {
            return;
        }
        // Cancelled before any other check, so no item can be moved into or out of the menu, even
        // by a player it does not belong to or who lost the permission. This also covers clicks in
        // the player's own inventory while a menu is open.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)
                || !holder.belongsTo(player.getUniqueId())
                || !player.hasPermission(GUI_PERMISSION)) {
            return;
        }
        // Raw slots below top.getSize() are the menu's own slots; higher values belong to the
        // player's inventory and negative values are clicks outside the window, and all of these
        // stop here after the cancellation.
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= top.getSize())
            return;
        // Captured now so the deferred task can tell whether the same menu instance is still open.
        // Example: two quick clicks on one screen both schedule tasks; the first opens a new
        // screen, and if its holder reports a different session the second task is dropped instead
        // of acting on the new screen.
        UUID expectedSession = holder.sessionId();
        // Revalidate on the server thread before performing the next open/action,
        // so a stale permission decision cannot survive a permission change.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The player may have left or lost the node between the click and this tick.
            if (!player.isOnline() || !player.hasPermission(GUI_PERMISSION))
                return;
            Inventory currentTop = player.getOpenInventory().getTopInventory();
            if (!(currentTop.getHolder() instanceof StaffJavaGuiHolder current)
                    || !current.belongsTo(player.getUniqueId())
                    || !current.sessionId().equals(expectedSession)) {
                return;
            }
            // The holder open now is passed on, and every handler reads the screen, page and ids
            // from it.
            handleClick(player, current, slot);
        });
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof StaffJavaGuiHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Single dispatch point: each screen value selects the handler that knows its slot layout. The
     * display-only lists share handleSimplePagedBack, with the matching open method passed in as
     * the page opener. Screens without a case fall into default, where clicks are ignored.
     */
    private void handleClick(Player player, StaffJavaGuiHolder holder, int slot) {
        switch (holder.screen()) {
            case DASHBOARD -> handleDashboard(player, slot);
            case INVESTIGATION_TOOLS -> handleInvestigationTools(player, slot);
            case MODERATION_TOOLS -> handleModerationTools(player, slot);
            case PLAYERS -> handlePlayers(player, holder, slot);
            case PROFILE -> handleProfile(player, holder, slot);
            case PUNISHMENTS -> handleSimplePagedBack(player, holder, slot, this::openPunishments);
            case NOTES -> handleNotes(player, holder, slot);
            case NOTE_DETAIL -> handleNoteDetail(player, holder, slot);
            case NOTE_CONFIRM_REMOVE -> handleNoteConfirm(player, holder, slot);
            case TARGET_REPORTS, REPORT_QUEUE -> handleReports(player, holder, slot);
            case REPORT_DETAIL -> handleReportDetail(player, holder, slot);
            case TIMELINE -> handleSimplePagedBack(player, holder, slot, this::openTimeline);
            case LOCATIONS -> handleSimplePagedBack(player, holder, slot, this::openLocations);
            case FREEZE_CONFIRM -> handleFreezeConfirm(player, holder, slot);
            default -> {
            }
        }
    }

    /**
     * Slot numbers mirror the item positions in openDashboard; list screens opened from here
     * always start at page 1.
     */
    private void handleDashboard(Player player, int slot) {
        if (slot == 10)
            openPlayers(player, 1);
        else if (slot == 12 && player.hasPermission("dratariastaff.reports.view"))
            openReportQueue(player, 1);
        else if (slot == 14)
            openInvestigationTools(player);
        else if (slot == 16)
            openModerationTools(player);
        else if (slot == DASHBOARD_SIZE - 5)
            player.closeInventory();
    }

    /**
     * Command buttons close the menu and then run the command as the player, so the command
     * applies its own checks and output; the node tests here only mirror which items were shown.
     */
    private void handleInvestigationTools(Player player, int slot) {
        if (slot == 10) {
            openPlayers(player, 1);
        } else if (slot == 12 && player.hasPermission("dratariastaff.investigate.patrol")) {
            player.closeInventory();
            player.performCommand("staff patrol");
        } else if (slot == 14 && player.hasPermission("dratariastaff.investigate.teleport")) {
            player.closeInventory();
            player.performCommand("staff return");
        } else if (slot == 16) {
            // The menu is closed before the reference lines are sent, so the chat is visible.
            player.closeInventory();
            sendInvestigationReference(player);
        } else if (slot == 22) {
            openDashboard(player);
        }
    }

    private void handleModerationTools(Player player, int slot) {
        if (slot == 10) {
            openPlayers(player, 1);
        } else if (slot == 12 && player.hasPermission("dratariastaff.reports.view")) {
            openReportQueue(player, 1);
        } else if (slot == 14) {
            player.closeInventory();
            sendModerationReference(player);
        } else if (slot == 16) {
            player.closeInventory();
            sendStaffCommunicationReference(player);
        } else if (slot == 22) {
            openDashboard(player);
        }
    }

    /**
     * Sends fixed help lines to chat; nothing is run.
     */
    private static void sendInvestigationReference(Player player) {
        player.sendMessage(Component.text("DratariaStaff investigation commands:", NamedTextColor.AQUA));
        for (String line : List.of(
                "/staff inspect <player>",
                "/staff locations <player> [limit]",
                "/staff timeline <player> [limit]",
                "/staff spectate <player>",
                "/staff goto last <player>",
                "/staff goto death <player> [number]",
                "/staff goto event <player> <number>",
                "/staff return",
                "/staff patrol")) {
            player.sendMessage(Component.text(line, NamedTextColor.GRAY));
        }
    }

    /**
     * The list is fixed text and is the same whatever nodes the viewer holds; a hint line follows
     * it.
     */
    private static void sendModerationReference(Player player) {
        player.sendMessage(Component.text("DratariaStaff moderation commands:", NamedTextColor.GOLD));
        for (String line : List.of(
                "/staff ban <player> [reason]",
                "/staff tempban <player> <duration> [reason]",
                "/staff unban <player> [reason]",
                "/staff mute <player> [reason]",
                "/staff tempmute <player> <duration> [reason]",
                "/staff unmute <player> [reason]",
                "/staff warn <player> [reason]",
                "/staff kick <player> [reason]",
                "/staff freeze <player> [reason]",
                "/staff unfreeze <player> [reason]",
                "/staff history <player>",
                "/staff note ...",
                "/staff report ...")) {
            player.sendMessage(Component.text(line, NamedTextColor.GRAY));
        }
        player.sendMessage(Component.text("Use tab completion for deterministic command steps.",
                NamedTextColor.DARK_GRAY));
    }

    /**
     * A fixed note about the /sc alias is sent after the list.
     */
    private static void sendStaffCommunicationReference(Player player) {
        player.sendMessage(Component.text("DratariaStaff communication/oversight commands:", NamedTextColor.AQUA));
        for (String line : List.of(
                "/staffchat [on|off|message]",
                "/schat [on|off|message]",
                "/staff cmdspy ...",
                "/staff chat ...")) {
            player.sendMessage(Component.text(line, NamedTextColor.GRAY));
        }
        player.sendMessage(Component.text("/sc is intentionally reserved for GriefPrevention.",
                NamedTextColor.DARK_GRAY));
    }

    /**
     * The slot map is consulted first; its keys are 0–44, so it never overlaps the navigation
     * slots. Paging past the ends does no harm: on page 1 the empty previous slot still calls
     * openPlayers(0), which pageWindow clamps back to page 1. The current page goes to openProfile
     * so the profile's Back returns here.
     */
    private void handlePlayers(Player player, StaffJavaGuiHolder holder, int slot) {
        UUID target = holder.targetAt(slot).orElse(null);
        if (target != null) {
            openProfile(player, target, holder.page());
        } else if (slot == SLOT_PREVIOUS) {
            openPlayers(player, holder.page() - 1);
        } else if (slot == SLOT_NEXT) {
            openPlayers(player, holder.page() + 1);
        } else if (slot == SLOT_BACK) {
            openDashboard(player);
        }
    }

    /**
     * openProfile always stores a target id, so the orElseThrow here relies on that. The command
     * token is the player's name, or the UUID text when the name is unknown.
     */
    private void handleProfile(Player player, StaffJavaGuiHolder holder, int slot) {
        UUID target = holder.targetPlayerId().orElseThrow();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(target);
        String token = commandTarget(offline);
        switch (slot) {
            case 10 -> openPunishments(player, target, 1);
            case 12 -> openNotes(player, target, 1);
            case 14 -> openTargetReports(player, target, 1);
            case 16 -> openTimeline(player, target, 1);
            case 18 -> {
                // Runs the goto command as the staff player; the item was placed only with this
                // node, and the test repeats it at click time.
                if (player.hasPermission("dratariastaff.investigate.teleport")) {
                    player.closeInventory();
                    player.performCommand("staff goto last " + token);
                }
            }
            case 20 -> {
                if (offline.isOnline() && player.hasPermission("dratariastaff.investigate.spectate")) {
                    player.closeInventory();
                    player.performCommand("staff spectate " + token);
                }
            }
            // No node is tested here; handleFreezeConfirm checks the node matching the recorded
            // state only when Confirm (slot 11) is clicked.
            case 22 -> openFreezeConfirmation(player, target, holder.page());
            case 24 -> openLocations(player, target, 1);
            // holder.page() is the players page carried in from openPlayers, so this returns to
            // the page the target was picked from.
            case 26 -> openPlayers(player, holder.page());
            default -> {
            }
        }
    }

    /**
     * Note slots resolve to note ids; any other slot is handled as navigation, whose Back goes to
     * the profile.
     */
    private void handleNotes(Player player, StaffJavaGuiHolder holder, int slot) {
        UUID noteId = holder.targetAt(slot).orElse(null);
        UUID target = holder.targetPlayerId().orElseThrow();
        if (noteId != null) {
            openNoteDetail(player, target, noteId, holder.page());
        } else {
            handleSimplePagedBack(player, holder, slot, this::openNotes);
        }
    }

    /**
     * selectedRecordId holds the note id set by openNoteDetail. The removal button works only with
     * dratariastaff.notes.remove, the same node that decided whether the item was placed.
     */
    private void handleNoteDetail(Player player, StaffJavaGuiHolder holder, int slot) {
        UUID target = holder.targetPlayerId().orElseThrow();
        UUID noteId = holder.selectedRecordId().orElseThrow();
        if (slot == 11 && player.hasPermission("dratariastaff.notes.remove")) {
            openNoteRemoveConfirmation(player, target, noteId, holder.page());
        } else if (slot == 15) {
            openNotes(player, target, holder.page());
        }
    }

    /**
     * Cancel (15) returns to the detail screen, which itself reports a note that has disappeared
     * meanwhile. Confirm (11) tests the node again, then removes the note by its id.
     */
    private void handleNoteConfirm(Player player, StaffJavaGuiHolder holder, int slot) {
        UUID target = holder.targetPlayerId().orElseThrow();
        UUID noteId = holder.selectedRecordId().orElseThrow();
        if (slot == 15) {
            openNoteDetail(player, target, noteId, holder.page());
            return;
        }
        if (slot != 11 || !player.hasPermission("dratariastaff.notes.remove")) {
            return;
        }
        // An empty result means the note was already gone at the time of the click, for example
        // because another staff member removed it first; no alert is sent then.
        StaffNote removed = noteService.remove(noteId).orElse(null);
        if (removed == null) {
            player.sendMessage(Component.text("That note was already changed or removed.", NamedTextColor.YELLOW));
        } else {
            // The alert uses the message of the note the service returned as removed, so it
            // reports what was actually deleted.
            staffAlertService.moderationAction(
                    player.getName(),
                    "REMOVE NOTE",
                    displayName(Bukkit.getOfflinePlayer(target)),
                    removed.message());
            player.sendMessage(Component.text("Staff note removed.", NamedTextColor.GREEN));
        }
        // Both outcomes end on the notes list at the stored page, which pageWindow clamps if the
        // removal dropped the last page. Example: with 46 notes, page 2 holds one note; after
        // removing it, 45 notes fit on one page, so requested page 2 becomes 1.
        openNotes(player, target, holder.page());
    }

    /**
     * The report is looked up again on click because it may have been closed or deleted since the
     * list was drawn. Its detail screen receives this list's screen as parent, plus the current
     * page, so Back returns to the same list and page.
     */
    private void handleReports(Player player, StaffJavaGuiHolder holder, int slot) {
        UUID reportId = holder.targetAt(slot).orElse(null);
        if (reportId != null) {
            ReportRecord report = findReport(reportId);
            if (report == null) {
                player.sendMessage(Component.text("That report changed. Refreshing.", NamedTextColor.YELLOW));
                reopenReportList(player, holder);
                return;
            }
            openReportDetail(player, report.targetId(), reportId, holder.page(), holder.screen());
            return;
        }
        // Previous and next reopen the same kind of list; pageWindow clamps the new page, so a
        // click on an empty arrow slot at either end just redraws.
        if (slot == SLOT_PREVIOUS || slot == SLOT_NEXT) {
            int next = holder.page() + (slot == SLOT_NEXT ? 1 : -1);
            if (holder.screen() == StaffJavaGuiHolder.Screen.REPORT_QUEUE) {
                openReportQueue(player, next);
            } else {
                openTargetReports(player, holder.targetPlayerId().orElseThrow(), next);
            }
        } else if (slot == SLOT_BACK) {
            if (holder.screen() == StaffJavaGuiHolder.Screen.REPORT_QUEUE) {
                openDashboard(player);
            } else {
                // Back from a player's report history opens the profile with players page 1.
                openProfile(player, holder.targetPlayerId().orElseThrow(), 1);
            }
        }
    }

    /**
     * Fetches the report afresh before acting; if it has vanished, the viewer goes back to the
     * parent list without a message. A holder without a parent screen falls back to REPORT_QUEUE.
     */
    private void handleReportDetail(Player player, StaffJavaGuiHolder holder, int slot) {
        UUID reportId = holder.selectedRecordId().orElseThrow();
        ReportRecord report = findReport(reportId);
        if (report == null) {
            returnToReportParent(
                    player,
                    holder.targetPlayerId().orElse(null),
                    holder.page(),
                    holder.parentScreen().orElse(StaffJavaGuiHolder.Screen.REPORT_QUEUE));
            return;
        }
        if (slot == 11 && report.active() && player.hasPermission("dratariastaff.reports.manage")) {
            // claim receives the viewer as assignee and whether they hold
            // dratariastaff.admin.override. An empty result is treated as refused, either because
            // another staff member holds the report or because it changed.
            ReportRecord claimed = reportService.claim(
                    reportId,
                    player.getUniqueId(),
                    Instant.now(),
                    player.hasPermission("dratariastaff.admin.override")).orElse(null);
            if (claimed == null) {
                player.sendMessage(Component.text(
                        "That report is assigned to another staff member or changed.",
                        NamedTextColor.YELLOW));
            } else {
                staffAlertService.moderationAction(
                        player.getName(),
                        "CLAIM REPORT",
                        displayName(Bukkit.getOfflinePlayer(claimed.targetId())),
                        claimed.reason());
                player.sendMessage(Component.text("Report claimed.", NamedTextColor.GREEN));
            }
            // The detail screen is rebuilt in both cases, so the lore shows the current status and
            // assignee.
            openReportDetail(
                    player,
                    report.targetId(),
                    reportId,
                    holder.page(),
                    holder.parentScreen().orElse(StaffJavaGuiHolder.Screen.REPORT_QUEUE));
        } else if (slot == 15) {
            returnToReportParent(
                    player,
                    holder.targetPlayerId().orElse(null),
                    holder.page(),
                    holder.parentScreen().orElse(StaffJavaGuiHolder.Screen.REPORT_QUEUE));
        }
    }

    /**
     * Cancel (15) returns to the profile; only Confirm (11) acts.
     */
    private void handleFreezeConfirm(Player player, StaffJavaGuiHolder holder, int slot) {
        UUID target = holder.targetPlayerId().orElseThrow();
        if (slot == 15) {
            openProfile(player, target, holder.page());
            return;
        }
        if (slot != 11)
            return;
        // frozen comes from whether openFreezeConfirmation recorded an active freeze id, that is,
        // the state when the confirmation opened, not now.
        boolean frozen = holder.selectedRecordId().isPresent();
        String permission = frozen ? "dratariastaff.unfreeze" : "dratariastaff.freeze";
        // The node is tested again because it may have been revoked while the confirmation was
        // open; a refusal returns to the profile with a message.
        if (!player.hasPermission(permission)) {
            player.sendMessage(Component.text("You no longer have permission for that action.", NamedTextColor.RED));
            openProfile(player, target, holder.page());
            return;
        }
        OfflinePlayer offline = Bukkit.getOfflinePlayer(target);
        String action = frozen ? "unfreeze" : "freeze";
        // The action is done by running the command as the player, so the command handler decides
        // the outcome and sends its own messages. The string is "staff freeze <name> Staff GUI
        // investigation", or the unfreeze form, with the UUID text in place of the name when the
        // name is unknown. The profile is reopened afterwards to show the new state.
        player.performCommand("staff " + action + " " + commandTarget(offline) + " Staff GUI investigation");
        openProfile(player, target, holder.page());
    }

    /**
     * Shared by the lists whose entries are not clickable. The opener is the method that built the
     * current list, so paging reopens the same screen for the same target; Back always opens the
     * profile with players page 1.
     */
    private void handleSimplePagedBack(
            Player player,
            StaffJavaGuiHolder holder,
            int slot,
            PagedTargetOpener opener) {
        UUID target = holder.targetPlayerId().orElseThrow();
        if (slot == SLOT_PREVIOUS)
            opener.open(player, target, holder.page() - 1);
        else if (slot == SLOT_NEXT)
            opener.open(player, target, holder.page() + 1);
        else if (slot == SLOT_BACK)
            openProfile(player, target, 1);
    }

    /**
     * Redraws the list the viewer is on, at its current page; used when a clicked report has
     * disappeared.
     */
    private void reopenReportList(Player player, StaffJavaGuiHolder holder) {
        if (holder.screen() == StaffJavaGuiHolder.Screen.REPORT_QUEUE) {
            openReportQueue(player, holder.page());
        } else {
            openTargetReports(player, holder.targetPlayerId().orElseThrow(), holder.page());
        }
    }

    /**
     * Chooses between the queue and a player's report history by the parent screen. For anything
     * other than REPORT_QUEUE a target id is required, and a null one fails here with a
     * NullPointerException.
     */
    private void returnToReportParent(
            Player player,
            UUID targetId,
            int page,
            StaffJavaGuiHolder.Screen parent) {
        if (parent == StaffJavaGuiHolder.Screen.REPORT_QUEUE) {
            openReportQueue(player, page);
        } else {
            openTargetReports(player, Objects.requireNonNull(targetId, "targetId"), page);
        }
    }

    /**
     * Linear search within the given player's notes, so a note id that belongs to another player
     * is not found; null means missing.
     */
    private StaffNote findNote(UUID targetId, UUID noteId) {
        return noteService.notes(targetId).stream()
                .filter(note -> note.noteId().equals(noteId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Linear search over every report, returning null when none has that id.
     */
    private ReportRecord findReport(UUID reportId) {
        return reportService.all().stream()
                .filter(report -> report.reportId().equals(reportId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Online players go in first, so for a UUID present in both sources the live Player object is
     * kept and putIfAbsent skips the offline entry. Sorting puts online players first, then orders
     * by display name lower-cased with Locale.ROOT, so the order does not depend on the server
     * locale. The result is an immutable copy.
     */
    private static List<OfflinePlayer> knownPlayers() {
        Map<UUID, OfflinePlayer> unique = new LinkedHashMap<>();
        for (Player player : Bukkit.getOnlinePlayers())
            unique.put(player.getUniqueId(), player);
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            unique.putIfAbsent(player.getUniqueId(), player);
        }
        List<OfflinePlayer> players = new ArrayList<>(unique.values());
        players.sort(Comparator
                .comparingInt((OfflinePlayer player) -> player.isOnline() ? 0 : 1)
                .thenComparing(player -> displayName(player).toLowerCase(Locale.ROOT)));
        return List.copyOf(players);
    }

    /**
     * Calls profileService.view once per shown player, so building one page can make up to 45 view
     * calls. The location line is added only when the view has a location.
     */
    private ItemStack playerIcon(OfflinePlayer target) {
        InvestigationView view = profileService.view(target, Instant.now());
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(view.online() ? "ONLINE" : "OFFLINE",
                view.online() ? NamedTextColor.GREEN : NamedTextColor.GRAY));
        lore.add(Component.text("Last seen: " + (view.online() ? "now" : TIME.format(view.lastSeenAt()) + " UTC"),
                NamedTextColor.GRAY));
        if (view.location() != null)
            lore.add(locationLore(view.location()));
        lore.add(Component.text("Click to open investigation profile.", NamedTextColor.DARK_GRAY));
        return playerHead(target, Component.text(displayName(target), NamedTextColor.GOLD), lore);
    }

    /**
     * Reuses the view that openProfile already fetched, and adds the full UUID and the first-seen
     * time to the online and last-seen lines.
     */
    private ItemStack profileIcon(OfflinePlayer target, InvestigationView view) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(target.getUniqueId().toString(), NamedTextColor.DARK_GRAY));
        lore.add(Component.text("Status: " + (view.online() ? "ONLINE" : "OFFLINE"),
                view.online() ? NamedTextColor.GREEN : NamedTextColor.GRAY));
        lore.add(Component.text("First seen: " + TIME.format(view.firstSeenAt()) + " UTC", NamedTextColor.GRAY));
        lore.add(Component.text("Last seen: " + (view.online() ? "now" : TIME.format(view.lastSeenAt()) + " UTC"),
                NamedTextColor.GRAY));
        if (view.location() != null)
            lore.add(locationLore(view.location()));
        return playerHead(target, Component.text(displayName(target), NamedTextColor.GOLD), lore);
    }

    /**
     * The state is decided in a fixed order: revoked wins over expired, expired over active, and a
     * record that is none of these shows as RECORDED. The colour chosen here is reused for the
     * item name.
     */
    private static ItemStack punishmentIcon(PunishmentRecord record, Instant now) {
        String state;
        NamedTextColor color;
        if (record.revoked()) {
            state = "REVOKED";
            color = NamedTextColor.GRAY;
        } else if (record.expired(now)) {
            state = "EXPIRED";
            color = NamedTextColor.DARK_GRAY;
        } else if (record.active(now)) {
            state = "ACTIVE";
            color = NamedTextColor.RED;
        } else {
            state = "RECORDED";
            color = NamedTextColor.YELLOW;
        }
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(state, color));
        lore.add(Component.text("Issued: " + TIME.format(record.issuedAt()) + " UTC", NamedTextColor.GRAY));
        // A record without an expiry time gets no Expires line.
        if (record.expiresAt() != null) {
            lore.add(Component.text("Expires: " + TIME.format(record.expiresAt()) + " UTC", NamedTextColor.GRAY));
        }
        lore.add(Component.text("Reason: " + record.reason(), NamedTextColor.GRAY));
        lore.add(Component.text("Staff: " + playerName(record.staffId()), NamedTextColor.DARK_GRAY));
        if (record.revocationReason() != null) {
            lore.add(Component.text("Revocation: " + record.revocationReason(), NamedTextColor.DARK_GRAY));
        }
        // The type name becomes the title with underscores turned into spaces; the icon comes from
        // punishmentMaterial.
        return menuItem(
                punishmentMaterial(record.type().name()),
                Component.text(record.type().name().replace('_', ' '), color),
                lore);
    }

    /**
     * Used for list entries, the detail screen and the confirmation screen alike, so all three
     * show the same note text.
     */
    private static ItemStack noteIcon(StaffNote note) {
        return menuItem(
                Material.PAPER,
                Component.text(note.category().name() + " Note", NamedTextColor.YELLOW),
                List.of(
                        Component.text(TIME.format(note.createdAt()) + " UTC", NamedTextColor.GRAY),
                        Component.text("Staff: " + playerName(note.staffId()), NamedTextColor.DARK_GRAY),
                        Component.text(note.message(), NamedTextColor.WHITE)));
    }

    /**
     * Active reports get a writable book and a gold title, others a plain book and a grey title.
     * The assignee and resolution lines appear only when those values are set.
     */
    private static ItemStack reportIcon(ReportRecord report) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("Status: " + report.status().name(),
                report.active() ? NamedTextColor.YELLOW : NamedTextColor.GRAY));
        lore.add(Component.text("Reporter: " + playerName(report.reporterId()), NamedTextColor.GRAY));
        lore.add(Component.text("Target: " + playerName(report.targetId()), NamedTextColor.GRAY));
        lore.add(Component.text("Created: " + TIME.format(report.createdAt()) + " UTC", NamedTextColor.DARK_GRAY));
        if (report.assignedStaffId() != null) {
            lore.add(Component.text("Assigned: " + playerName(report.assignedStaffId()), NamedTextColor.AQUA));
        }
        lore.add(Component.text("Reason: " + report.reason(), NamedTextColor.WHITE));
        if (report.resolution() != null) {
            lore.add(Component.text("Resolution: " + report.resolution(), NamedTextColor.GRAY));
        }
        return menuItem(
                report.active() ? Material.WRITABLE_BOOK : Material.BOOK,
                Component.text(
                        "Report " + shortId(report.reportId()),
                        report.active() ? NamedTextColor.GOLD : NamedTextColor.GRAY),
                lore);
    }

    /**
     * The icon is picked by the type's name string; a type with any other name gets a compass.
     */
    private static ItemStack timelineIcon(TimelineEntry entry) {
        Material material = switch (entry.type().name()) {
            case "PUNISHMENT" -> Material.REDSTONE_TORCH;
            case "STAFF_NOTE" -> Material.PAPER;
            case "REPORT" -> Material.WRITABLE_BOOK;
            case "DEATH" -> Material.SKELETON_SKULL;
            case "SESSION" -> Material.CLOCK;
            default -> Material.COMPASS;
        };
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(TIME.format(entry.occurredAt()) + " UTC", NamedTextColor.GRAY));
        if (entry.actorId() != null) {
            lore.add(Component.text("Actor: " + playerName(entry.actorId()), NamedTextColor.DARK_GRAY));
        }
        if (entry.location() != null)
            lore.add(locationLore(entry.location()));
        if (entry.detail() != null)
            lore.add(Component.text(entry.detail(), NamedTextColor.WHITE));
        return menuItem(
                material,
                Component.text(entry.action(), NamedTextColor.AQUA),
                lore);
    }

    /**
     * A DEATH event gets a skeleton skull and any other type a compass; number is the 1-based
     * position in the whole list.
     */
    private static ItemStack locationEventIcon(LocationEventRecord event, int number) {
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(TIME.format(event.occurredAt()) + " UTC", NamedTextColor.GRAY));
        lore.add(locationLore(event.location()));
        if (event.context() != null)
            lore.add(Component.text(event.context(), NamedTextColor.DARK_GRAY));
        return menuItem(
                event.type().name().equals("DEATH") ? Material.SKELETON_SKULL : Material.COMPASS,
                Component.text("#" + number + " " + event.type().name(), NamedTextColor.AQUA),
                lore);
    }

    /**
     * Substrings are tested in a fixed order and the first match wins: any name containing BAN,
     * such as one spelled TEMPBAN, becomes a barrier before the MUTE test runs. A name matching
     * none of them gets a book.
     */
    private static Material punishmentMaterial(String type) {
        if (type.contains("BAN"))
            return Material.BARRIER;
        if (type.contains("MUTE"))
            return Material.OAK_SIGN;
        if (type.contains("WARN"))
            return Material.YELLOW_DYE;
        if (type.contains("KICK"))
            return Material.IRON_BOOTS;
        if (type.contains("FREEZE"))
            return Material.PACKED_ICE;
        return Material.BOOK;
    }

    /**
     * Setting the owning player on SkullMeta makes the head show that player's skin. If the meta
     * is not a SkullMeta, only the name and lore are applied.
     */
    private static ItemStack playerHead(
            OfflinePlayer target,
            Component name,
            List<Component> lore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta rawMeta = item.getItemMeta();
        if (rawMeta instanceof SkullMeta skullMeta) {
            skullMeta.setOwningPlayer(target);
            applyMeta(skullMeta, name, lore);
            item.setItemMeta(skullMeta);
        } else {
            applyMeta(rawMeta, name, lore);
            item.setItemMeta(rawMeta);
        }
        return item;
    }

    /**
     * getItemMeta returns a copy, so the edited meta has to be written back with setItemMeta for
     * the name and lore to take effect.
     */
    private static ItemStack menuItem(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        applyMeta(meta, name, lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Every lore line goes through noItalic, not only the name, so none of them is shown in the
     * default italic.
     */
    private static void applyMeta(ItemMeta meta, Component name, List<Component> lore) {
        meta.displayName(noItalic(name));
        meta.lore(lore.stream().map(StaffJavaGuiService::noItalic).toList());
    }

    /**
     * The client shows custom item names and lore in italics by default; setting ITALIC to false
     * explicitly turns that off.
     */
    private static Component noItalic(Component component) {
        return component.decoration(TextDecoration.ITALIC, false);
    }

    private static ItemStack closeItem() {
        return menuItem(Material.BARRIER, Component.text("Close", NamedTextColor.RED), List.of());
    }

    /**
     * Returns a yellow placeholder line for a null snapshot instead of throwing, so callers may
     * pass an absent location.
     */
    private static Component locationLore(PlayerLocationSnapshot location) {
        if (location == null) {
            return Component.text("Location unavailable", NamedTextColor.YELLOW);
        }
        return Component.text(
                location.world()
                        + " @ X " + oneDecimal(location.x())
                        + " Y " + oneDecimal(location.y())
                        + " Z " + oneDecimal(location.z()),
                NamedTextColor.GRAY);
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator whatever the server locale. Example: 12.345
     * gives "12.3", and -0.04 gives "-0.0".
     */
    private static String oneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String playerName(UUID playerId) {
        return displayName(Bukkit.getOfflinePlayer(playerId));
    }

    /**
     * getName() can be null for a player whose name is not known; the UUID text is used then.
     */
    private static String displayName(OfflinePlayer player) {
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }

    /**
     * Same text as displayName, so command strings built from it carry the UUID text when the name
     * is unknown.
     */
    private static String commandTarget(OfflinePlayer player) {
        return displayName(player);
    }

    /**
     * Takes the first eight characters of the canonical UUID text, the part before the first
     * hyphen; for example, a report id beginning 1a2b3c4d- is titled "Report 1a2b3c4d".
     */
    private static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }

    /**
     * Pages are 1-based; start is inclusive and end exclusive. Example with 100 entries:
     * totalPages = (100 + 44) / 45 = 3, requestedPage 5 clamps to 3, and the window is start 90,
     * end 100. With 0 entries totalPages is still 1, and start and end are both 0, so the screen
     * shows page 1/1 with no entries. A requested page of 0 or below becomes 1.
     */
    private static PageWindow pageWindow(int total, int requestedPage) {
        int totalPages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int start = Math.min(total, (page - 1) * PAGE_SIZE);
        int end = Math.min(total, start + PAGE_SIZE);
        return new PageWindow(page, totalPages, start, end);
    }

    /**
     * The previous and next arrows appear only when such a page exists, while Back and the page
     * indicator are always placed. The handlers still react to the arrow slots when they are empty
     * and rely on pageWindow to clamp.
     */
    private static void addPageNavigation(Inventory inventory, PageWindow window, String backLabel) {
        if (window.page() > 1) {
            inventory.setItem(SLOT_PREVIOUS, menuItem(
                    Material.ARROW,
                    Component.text("Previous Page", NamedTextColor.YELLOW),
                    List.of()));
        }
        inventory.setItem(SLOT_BACK, menuItem(
                Material.CHEST,
                Component.text(backLabel, NamedTextColor.YELLOW),
                List.of()));
        inventory.setItem(SLOT_PAGE, menuItem(
                Material.PAPER,
                Component.text("Page " + window.page() + "/" + window.totalPages(), NamedTextColor.AQUA),
                List.of()));
        if (window.page() < window.totalPages()) {
            inventory.setItem(SLOT_NEXT, menuItem(
                    Material.ARROW,
                    Component.text("Next Page", NamedTextColor.YELLOW),
                    List.of()));
        }
    }

    /**
     * A null or offline player is refused silently, since no message could reach them; a player
     * without GUI_PERMISSION is told why.
     */
    private boolean admit(Player player) {
        if (player == null || !player.isOnline())
            return false;
        if (!player.hasPermission(GUI_PERMISSION)) {
            player.sendMessage(Component.text(
                    "You do not have permission to use the staff GUI.", NamedTextColor.RED));
            return false;
        }
        return true;
    }

    @FunctionalInterface
    private interface PagedTargetOpener {
        void open(Player player, UUID targetId, int page);
    }

    /**
     * page and totalPages are 1-based; start and end index the underlying list, with end
     * exclusive.
     */
    private record PageWindow(int page, int totalPages, int start, int end) {
    }

    /**
     * The UTC zone is required because an Instant carries no calendar fields, and formatting one
     * with this pattern and no zone throws. Every shown time is therefore in UTC, which is why the
     * callers append " UTC".
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneOffset.UTC);
}
