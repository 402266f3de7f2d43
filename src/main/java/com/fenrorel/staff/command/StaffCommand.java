/*
 * Parses the /staff and /staffadmin commands and their tab completion. Bans, mutes, warnings,
 * kicks, freezes, notes, history, status and the runtime audit are handled here; reports, vanish,
 * investigation, oversight, integration and menu subcommands go to injected helpers. Each action
 * handled here runs in the same order: permission check, argument count check, target lookup
 * through the known-player resolver, then, for punishments and freezes, the self and protection
 * check in canPunish, and only then a service call. A successful action messages the target if
 * online, confirms to the sender and broadcasts through the staff alert service. A runtime
 * exception thrown from any branch is logged and answered with a red message instead of reaching
 * Bukkit.
 */
package com.fenrorel.staff.command;

import com.fenrorel.staff.DratariaStaffPlugin;
import com.fenrorel.staff.bedrock.StaffBedrockFormService;
import com.fenrorel.staff.diagnostic.StaffRuntimeAuditService;
import com.fenrorel.staff.domain.PunishmentFamily;
import com.fenrorel.staff.domain.PunishmentRecord;
import com.fenrorel.staff.domain.PunishmentType;
import com.fenrorel.staff.domain.StaffNote;
import com.fenrorel.staff.domain.StaffNoteCategory;
import com.fenrorel.staff.gui.StaffJavaGuiService;
import com.fenrorel.staff.moderation.FreezeService;
import com.fenrorel.staff.moderation.IssuePunishmentResult;
import com.fenrorel.staff.moderation.KnownPlayerResolver;
import com.fenrorel.staff.moderation.ModerationService;
import com.fenrorel.staff.moderation.NoteService;
import com.fenrorel.staff.moderation.PunishmentMessages;
import com.fenrorel.staff.moderation.RevokePunishmentResult;
import com.fenrorel.staff.persistence.StaffSnapshot;
import com.fenrorel.staff.staffchat.StaffAlertService;
import com.fenrorel.staff.time.DurationParser;

import java.time.Duration;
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
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance serves as executor and tab completer for both /staff and /staffadmin, and tells
 * them apart by command.getName().
 */
public final class StaffCommand implements CommandExecutor, TabCompleter {

    /**
     * Fixed staff id that staffId returns for every sender that is not a Player, so all such
     * senders are recorded under this one id and cannot be told apart in stored records.
     */
    private static final UUID CONSOLE_ID = new UUID(0L, 0L);
    /**
     * Minute-precision pattern used for history and note lines; withZone is required because a
     * pattern formatter cannot format a bare Instant without a zone, and callers append the
     * literal "UTC" after the formatted text.
     */
    private static final DateTimeFormatter HISTORY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC);

    private final DratariaStaffPlugin plugin;
    private final ModerationService moderationService;
    private final FreezeService freezeService;
    private final StaffAlertService staffAlertService;
    private final NoteService noteService;
    /**
     * Each delegated helper receives the full args array, so args[0] is still the subcommand word
     * when it reads its own arguments.
     */
    private final StaffReportCommands reportCommands;
    private final StaffVanishCommands vanishCommands;
    private final StaffInvestigationCommands investigationCommands;
    private final StaffOversightCommands oversightCommands;
    private final StaffIntegrationCommands integrationCommands;
    private final StaffRuntimeAuditService runtimeAuditService;
    private final StaffJavaGuiService javaGuiService;
    private final StaffBedrockFormService bedrockFormService;
    private final KnownPlayerResolver playerResolver;

    /**
     * Every dependency is null-checked here, so wiring errors fail when the command is built and
     * report the parameter name, not later inside a player's command.
     */
    public StaffCommand(
            final DratariaStaffPlugin plugin,
            final ModerationService moderationService,
            final FreezeService freezeService,
            final StaffAlertService staffAlertService,
            final NoteService noteService,
            final StaffReportCommands reportCommands,
            final StaffVanishCommands vanishCommands,
            final StaffInvestigationCommands investigationCommands,
            final StaffOversightCommands oversightCommands,
            final StaffIntegrationCommands integrationCommands,
            final StaffRuntimeAuditService runtimeAuditService,
            final StaffJavaGuiService javaGuiService,
            final StaffBedrockFormService bedrockFormService,
            final KnownPlayerResolver playerResolver
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.moderationService = Objects.requireNonNull(moderationService, "moderationService");
        this.freezeService = Objects.requireNonNull(freezeService, "freezeService");
        this.staffAlertService = Objects.requireNonNull(staffAlertService, "staffAlertService");
        this.noteService = Objects.requireNonNull(noteService, "noteService");
        this.reportCommands = Objects.requireNonNull(reportCommands, "reportCommands");
        this.vanishCommands = Objects.requireNonNull(vanishCommands, "vanishCommands");
        this.investigationCommands = Objects.requireNonNull(investigationCommands, "investigationCommands");
        this.oversightCommands = Objects.requireNonNull(oversightCommands, "oversightCommands");
        this.integrationCommands = Objects.requireNonNull(integrationCommands, "integrationCommands");
        this.runtimeAuditService = Objects.requireNonNull(runtimeAuditService, "runtimeAuditService");
        this.javaGuiService = Objects.requireNonNull(javaGuiService, "javaGuiService");
        this.bedrockFormService = Objects.requireNonNull(bedrockFormService, "bedrockFormService");
        this.playerResolver = Objects.requireNonNull(playerResolver, "playerResolver");
    }

    @Override
    public boolean onCommand(
            final CommandSender sender,
            final Command command,
            final String label,
            final String[] args
    ) {
        // The try covers the delegated helpers as well as the local handlers, so their runtime
        // failures also end in the logged error path below.
        try {
            // For /staffadmin, args carry no "staff" subcommand prefix; admin reads args[0]
            // directly as status or audit.
            if (command.getName().equalsIgnoreCase("staffadmin")) {
                return admin(sender, args);
            }
            // A bare /staff shows status; status itself performs no permission check.
            if (args.length == 0) {
                return status(sender);
            }
            return switch (args[0].toLowerCase(Locale.ROOT)) {
                case "status" -> status(sender);
                // Ban, mute, warn and kick all go through issuePermanent, which passes a null
                // duration; the PunishmentType decides both what the service records and what
                // happens to an online target in issue.
                case "ban" -> issuePermanent(sender, args, PunishmentType.BAN, "dratariastaff.punishment.ban");
                case "tempban" -> issueTemporary(sender, args, PunishmentType.TEMP_BAN, "dratariastaff.punishment.tempban");
                case "unban" -> revoke(sender, args, PunishmentFamily.BAN, "dratariastaff.punishment.unban");
                case "mute" -> issuePermanent(sender, args, PunishmentType.MUTE, "dratariastaff.punishment.mute");
                case "tempmute" -> issueTemporary(sender, args, PunishmentType.TEMP_MUTE, "dratariastaff.punishment.tempmute");
                case "unmute" -> revoke(sender, args, PunishmentFamily.MUTE, "dratariastaff.punishment.unmute");
                case "warn" -> issuePermanent(sender, args, PunishmentType.WARNING, "dratariastaff.punishment.warn");
                case "kick" -> issuePermanent(sender, args, PunishmentType.KICK, "dratariastaff.punishment.kick");
                case "freeze" -> freeze(sender, args);
                case "unfreeze" -> unfreeze(sender, args);
                case "history" -> history(sender, args);
                case "note" -> note(sender, args);
                // "reports" lists and "report" manages single entries; both belong to the report
                // helper.
                case "reports" -> reportCommands.list(sender, args);
                case "report" -> reportCommands.manage(sender, args);
                case "vanish" -> vanishCommands.execute(sender, args);
                case "inspect" -> investigationCommands.inspect(sender, args);
                case "locations" -> investigationCommands.locations(sender, args);
                case "timeline" -> investigationCommands.timeline(sender, args);
                case "spectate" -> investigationCommands.spectate(sender, args);
                case "goto" -> investigationCommands.gotoLocation(sender, args);
                case "return" -> investigationCommands.returnToStart(sender);
                case "patrol" -> investigationCommands.patrol(sender);
                case "cmdspy" -> oversightCommands.commandSpy(sender, args);
                case "chat" -> oversightCommands.chat(sender, args);
                case "tools" -> integrationCommands.execute(sender, args);
                case "menu" -> openMenu(sender, args);
                // Unknown subcommands print the in-class usage line and return true, so Bukkit
                // does not also print the usage text from the command's metadata.
                default -> {
                    sendUsage(sender);
                    yield true;
                }
            };
        } catch (final RuntimeException exception) {
            // The full stack trace goes only to the server log; the sender gets a fixed message
            // and true is returned.
            this.plugin.getLogger().log(Level.SEVERE, "DratariaStaff command failed safely", exception);
            sender.sendMessage(Component.text("The moderation action could not be completed safely. Check console.", NamedTextColor.RED));
            return true;
        }
    }

    /**
     * The Bedrock form service is asked first; only when it returns false does the Java GUI
     * service handle the request, and its boolean becomes the command result.
     */
    private boolean openMenu(final CommandSender sender, final String[] args) {
        if (this.bedrockFormService.openFromCommand(sender, args)) {
            return true;
        }
        return this.javaGuiService.openFromCommand(sender, args);
    }

    /**
     * Layout is <subcommand> <player> [reason...]; for "/staff ban PlayerOne griefing spawn" the
     * target is args[1] and the reason is "griefing spawn" joined from index 2.
     */
    private boolean issuePermanent(
            final CommandSender sender,
            final String[] args,
            final PunishmentType type,
            final String permission
    ) {
        if (!requirePermission(sender, permission)) {
            return true;
        }
        if (args.length < 2) {
            // The usage text echoes args[0] as the sender typed it, so one message serves all four
            // permanent subcommands.
            sender.sendMessage(Component.text("Usage: /staff " + args[0] + " <player> [reason]", NamedTextColor.RED));
            return true;
        }
        final OfflinePlayer target = resolveTarget(sender, args[1]);
        // resolveTarget has already told the sender about an unknown player and canPunish about a
        // refused target, so both cases just stop here.
        if (target == null || !canPunish(sender, target)) {
            return true;
        }
        // A kick only acts on a connected player, so an offline target is refused before any
        // record is written.
        if (type == PunishmentType.KICK && target.getPlayer() == null) {
            sender.sendMessage(Component.text("Kick requires an online player.", NamedTextColor.RED));
            return true;
        }
        return issue(sender, target, type, reason(args, 2), null);
    }

    /**
     * Layout is <subcommand> <player> <duration> [reason...]; for "/staff tempmute PlayerOne 1h
     * spam" the duration text is "1h" and the reason is "spam" from index 3.
     */
    private boolean issueTemporary(
            final CommandSender sender,
            final String[] args,
            final PunishmentType type,
            final String permission
    ) {
        if (!requirePermission(sender, permission)) {
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /staff " + args[0] + " <player> <duration> [reason]", NamedTextColor.RED));
            return true;
        }
        // The target is resolved and checked before the duration is parsed, so an unknown or
        // protected player is reported even when the duration text is also invalid.
        final OfflinePlayer target = resolveTarget(sender, args[1]);
        if (target == null || !canPunish(sender, target)) {
            return true;
        }
        final Duration duration;
        try {
            // DurationParser reports bad input with IllegalArgumentException, and its message is
            // shown to the sender verbatim.
            duration = DurationParser.parse(args[2]);
        } catch (final IllegalArgumentException exception) {
            sender.sendMessage(Component.text(exception.getMessage(), NamedTextColor.RED));
            return true;
        }
        return issue(sender, target, type, reason(args, 3), duration);
    }

    /**
     * Shared tail of temporary and permanent issuing: records the punishment, applies its effect
     * to an online target, confirms and alerts staff.
     */
    private boolean issue(
            final CommandSender sender,
            final OfflinePlayer target,
            final PunishmentType type,
            final String reason,
            final Duration duration
    ) {
        // One Instant is used both for the stored issue time and for rendering the ban and mute
        // messages, so any time shown to the player is computed from the same moment that was
        // recorded.
        final Instant now = Instant.now();
        final IssuePunishmentResult result = this.moderationService.issue(
                target.getUniqueId(),
                staffId(sender),
                type,
                reason,
                duration,
                now
        );
        // Any result that is not issued is reported as an existing active punishment of the type's
        // family, named by the lower-cased family enum name.
        if (!result.issued()) {
            sender.sendMessage(Component.text(displayName(target) + " already has an active " + type.family().name().toLowerCase(Locale.ROOT) + " punishment.", NamedTextColor.YELLOW));
            return true;
        }

        final PunishmentRecord record = result.punishment();
        final Player online = target.getPlayer();
        // Effects apply only while the target is online; an offline target gets nothing now, and
        // only the stored record remains.
        switch (type) {
            case BAN, TEMP_BAN -> {
                if (online != null) {
                    online.kick(PunishmentMessages.banMessage(record, now));
                }
            }
            case MUTE, TEMP_MUTE -> {
                if (online != null) {
                    online.sendMessage(PunishmentMessages.muteMessage(record, now));
                }
            }
            case WARNING -> {
                if (online != null) {
                    online.sendMessage(Component.text("Staff warning: " + record.reason(), NamedTextColor.YELLOW));
                }
            }
            case KICK -> {
                if (online != null) {
                    online.kick(Component.text("You were kicked by staff. Reason: " + record.reason(), NamedTextColor.RED));
                }
            }
            // Any other PunishmentType gets no online effect.
            default -> {
            }
        }
        // The confirmation turns the enum name into words: TEMP_BAN becomes "temp ban recorded for
        // PlayerOne." while the alert below receives "TEMP BAN".
        sender.sendMessage(Component.text(type.name().replace('_', ' ').toLowerCase(Locale.ROOT) + " recorded for " + displayName(target) + ".", NamedTextColor.GREEN));
        // The alert uses the reason stored on the returned record, not the raw argument text.
        this.staffAlertService.moderationAction(sender.getName(), type.name().replace('_', ' '), displayName(target), record.reason());
        return true;
    }

    /**
     * Revocation acts on a whole PunishmentFamily and skips canPunish, so protected players and
     * the sender's own account can still be unbanned or unmuted.
     */
    private boolean revoke(
            final CommandSender sender,
            final String[] args,
            final PunishmentFamily family,
            final String permission
    ) {
        if (!requirePermission(sender, permission)) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /staff " + args[0] + " <player> [reason]", NamedTextColor.RED));
            return true;
        }
        final OfflinePlayer target = resolveTarget(sender, args[1]);
        if (target == null) {
            return true;
        }
        // The service picks whichever active punishment exists in the family, so one unban covers
        // both permanent and temporary bans if they share a family.
        final RevokePunishmentResult result = this.moderationService.revokeActive(
                target.getUniqueId(),
                family,
                staffId(sender),
                reason(args, 2),
                Instant.now()
        );
        if (!result.revoked()) {
            sender.sendMessage(Component.text(displayName(target) + " has no active " + family.name().toLowerCase(Locale.ROOT) + " punishment.", NamedTextColor.YELLOW));
            return true;
        }
        sender.sendMessage(Component.text(family.name().toLowerCase(Locale.ROOT) + " removed from " + displayName(target) + ".", NamedTextColor.GREEN));
        // The alert action is "UN" plus the family name, such as "UNBAN"; the reason is rebuilt
        // from args, so an omitted reason is sent as "No reason specified".
        this.staffAlertService.moderationAction(sender.getName(), "UN" + family.name(), displayName(target), reason(args, 2));
        return true;
    }

    /**
     * Freezing uses the same gate as punishments: permission, at least a player argument, target
     * lookup and canPunish.
     */
    private boolean freeze(final CommandSender sender, final String[] args) {
        if (!requirePermission(sender, "dratariastaff.freeze")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /staff freeze <player> [reason]", NamedTextColor.RED));
            return true;
        }
        final OfflinePlayer target = resolveTarget(sender, args[1]);
        if (target == null || !canPunish(sender, target)) {
            return true;
        }
        // The freeze result, like an issue result, offers issued() and punishment(); a false
        // issued() is reported as the target already being frozen.
        final var result = this.freezeService.freeze(target.getUniqueId(), staffId(sender), reason(args, 2), Instant.now());
        if (!result.issued()) {
            sender.sendMessage(Component.text(displayName(target) + " is already frozen.", NamedTextColor.YELLOW));
            return true;
        }
        final Player online = target.getPlayer();
        if (online != null) {
            online.sendMessage(Component.text("You have been frozen by staff. Reason: " + result.punishment().reason(), NamedTextColor.RED));
        }
        sender.sendMessage(Component.text(displayName(target) + " is now frozen.", NamedTextColor.GREEN));
        this.staffAlertService.moderationAction(sender.getName(), "FREEZE", displayName(target), result.punishment().reason());
        return true;
    }

    /**
     * Unfreezing needs only the permission and a known target; like revoke, it skips canPunish.
     */
    private boolean unfreeze(final CommandSender sender, final String[] args) {
        if (!requirePermission(sender, "dratariastaff.unfreeze")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /staff unfreeze <player> [reason]", NamedTextColor.RED));
            return true;
        }
        final OfflinePlayer target = resolveTarget(sender, args[1]);
        if (target == null) {
            return true;
        }
        final var result = this.freezeService.unfreeze(target.getUniqueId(), staffId(sender), reason(args, 2), Instant.now());
        if (!result.revoked()) {
            sender.sendMessage(Component.text(displayName(target) + " is not currently frozen.", NamedTextColor.YELLOW));
            return true;
        }
        final Player online = target.getPlayer();
        if (online != null) {
            online.sendMessage(Component.text("You have been unfrozen by staff.", NamedTextColor.GREEN));
        }
        sender.sendMessage(Component.text(displayName(target) + " is no longer frozen.", NamedTextColor.GREEN));
        this.staffAlertService.moderationAction(sender.getName(), "UNFREEZE", displayName(target), reason(args, 2));
        return true;
    }

    /**
     * No permission is checked at this level; each of add, list and remove checks its own, so the
     * note usage line is shown to anyone.
     */
    private boolean note(final CommandSender sender, final String[] args) {
        if (args.length < 2) {
            sendNoteUsage(sender);
            return true;
        }
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "add" -> noteAdd(sender, args);
            case "list" -> noteList(sender, args);
            case "remove" -> noteRemove(sender, args);
            default -> {
                sendNoteUsage(sender);
                yield true;
            }
        };
    }

    /**
     * Layout is note add <player> <category> <message...>, so five arguments are the minimum:
     * subcommand, action, player, category and at least one message word.
     */
    private boolean noteAdd(final CommandSender sender, final String[] args) {
        if (!requirePermission(sender, "dratariastaff.notes.add")) {
            return true;
        }
        if (args.length < 5) {
            sender.sendMessage(Component.text("Usage: /staff note add <player> <category> <message>", NamedTextColor.RED));
            return true;
        }
        final OfflinePlayer target = resolveTarget(sender, args[2]);
        if (target == null) {
            return true;
        }
        final StaffNoteCategory category;
        try {
            // The category token is upper-cased with Locale.ROOT and must then equal a
            // StaffNoteCategory constant name; any other text raises IllegalArgumentException and
            // the valid names are listed.
            category = StaffNoteCategory.valueOf(args[3].toUpperCase(Locale.ROOT));
        } catch (final IllegalArgumentException exception) {
            sender.sendMessage(Component.text("Unknown note category. Use: " + Arrays.toString(StaffNoteCategory.values()), NamedTextColor.RED));
            return true;
        }
        // All words from index 4 are joined and trimmed; the blank check rejects messages whose
        // words are only empty strings, which the argument array can contain.
        final String message = String.join(" ", Arrays.copyOfRange(args, 4, args.length)).trim();
        if (message.isBlank()) {
            sender.sendMessage(Component.text("Note message cannot be blank.", NamedTextColor.RED));
            return true;
        }
        this.noteService.add(target.getUniqueId(), staffId(sender), category, message, Instant.now());
        sender.sendMessage(Component.text("Added " + category.name() + " note for " + displayName(target) + ".", NamedTextColor.GREEN));
        // The alert carries the full note text as its reason, prefixed with "NOTE" and the
        // category.
        this.staffAlertService.moderationAction(sender.getName(), "NOTE " + category.name(), displayName(target), message);
        return true;
    }

    private boolean noteList(final CommandSender sender, final String[] args) {
        if (!requirePermission(sender, "dratariastaff.notes.view")) {
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /staff note list <player>", NamedTextColor.RED));
            return true;
        }
        final OfflinePlayer target = resolveTarget(sender, args[2]);
        if (target == null) {
            return true;
        }
        // The numbers shown here (index + 1) are the same numbers noteRemove accepts, since both
        // index the list returned by noteService.notes for the same player.
        final List<StaffNote> notes = this.noteService.notes(target.getUniqueId());
        sender.sendMessage(Component.text("Staff notes for " + displayName(target) + " (" + notes.size() + ")", NamedTextColor.GOLD));
        if (notes.isEmpty()) {
            sender.sendMessage(Component.text("No staff notes.", NamedTextColor.GRAY));
            return true;
        }
        // At most the first 10 notes are printed, while the header shows the full count;
        // noteRemove accepts any number up to that full count.
        for (int index = 0; index < Math.min(10, notes.size()); index++) {
            final StaffNote note = notes.get(index);
            // Bukkit may not know a name for the stored staff id, in which case the line shows the
            // raw UUID text.
            final String staffName = Bukkit.getOfflinePlayer(note.staffId()).getName();
            sender.sendMessage(Component.text("#" + (index + 1)
                    + " | " + HISTORY_TIME.format(note.createdAt()) + " UTC"
                    + " | " + note.category().name()
                    + " | " + (staffName == null ? note.staffId().toString() : staffName)
                    + " | " + note.message(), NamedTextColor.GRAY));
        }
        return true;
    }

    /**
     * Layout is note remove <player> <number>; the number is the 1-based position from the list
     * command.
     */
    private boolean noteRemove(final CommandSender sender, final String[] args) {
        if (!requirePermission(sender, "dratariastaff.notes.remove")) {
            return true;
        }
        if (args.length < 4) {
            sender.sendMessage(Component.text("Usage: /staff note remove <player> <number>", NamedTextColor.RED));
            return true;
        }
        final OfflinePlayer target = resolveTarget(sender, args[2]);
        if (target == null) {
            return true;
        }
        final int number;
        try {
            // Negative numbers and zero pass parsing and are rejected by the range check below;
            // only non-numeric text reaches this catch.
            number = Integer.parseInt(args[3]);
        } catch (final NumberFormatException exception) {
            sender.sendMessage(Component.text("Note number must be a positive whole number.", NamedTextColor.RED));
            return true;
        }
        final List<StaffNote> notes = this.noteService.notes(target.getUniqueId());
        // With three notes, 1 to 3 are accepted and "2" selects notes.get(1); 0 or 4 gets the
        // "does not exist" message.
        if (number < 1 || number > notes.size()) {
            sender.sendMessage(Component.text("That note number does not exist for " + displayName(target) + ".", NamedTextColor.YELLOW));
            return true;
        }
        final StaffNote selected = notes.get(number - 1);
        // Removal goes by the note's id rather than its position, and an empty Optional means the
        // service no longer had that id when asked, so nothing was removed.
        final StaffNote removed = this.noteService.remove(selected.noteId()).orElse(null);
        if (removed == null) {
            sender.sendMessage(Component.text("That note changed before it could be removed. Run the list command again.", NamedTextColor.YELLOW));
            return true;
        }
        sender.sendMessage(Component.text("Removed note #" + number + " from " + displayName(target) + ".", NamedTextColor.GREEN));
        this.staffAlertService.moderationAction(sender.getName(), "REMOVE NOTE", displayName(target), removed.message());
        return true;
    }

    private static void sendNoteUsage(final CommandSender sender) {
        sender.sendMessage(Component.text("/staff note <add|list|remove> ...", NamedTextColor.YELLOW));
    }

    /**
     * The header counts every record the service returns, but only the first 10, in the service's
     * order, are printed.
     */
    private boolean history(final CommandSender sender, final String[] args) {
        if (!requirePermission(sender, "dratariastaff.punishment.history")) {
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(Component.text("Usage: /staff history <player>", NamedTextColor.RED));
            return true;
        }
        final OfflinePlayer target = resolveTarget(sender, args[1]);
        if (target == null) {
            return true;
        }
        final List<PunishmentRecord> history = this.moderationService.history(target.getUniqueId());
        sender.sendMessage(Component.text("Punishment history for " + displayName(target) + " (" + history.size() + " total)", NamedTextColor.GOLD));
        if (history.isEmpty()) {
            sender.sendMessage(Component.text("No punishment history.", NamedTextColor.GRAY));
            return true;
        }
        final Instant now = Instant.now();
        history.stream().limit(10).forEach(record -> {
            final String state;
            // Precedence is revoked, then expired, then active; a record that matches none of
            // these three checks is labelled "recorded".
            if (record.revoked()) {
                state = "revoked";
            } else if (record.expired(now)) {
                state = "expired";
            } else if (record.active(now)) {
                state = "active";
            } else {
                state = "recorded";
            }
            sender.sendMessage(Component.text(HISTORY_TIME.format(record.issuedAt())
                    + " UTC | " + record.type().name().replace('_', ' ')
                    + " | " + state
                    + " | " + record.reason(), NamedTextColor.GRAY));
        });
        return true;
    }

    /**
     * The single admin permission guards both status and audit; without it nothing else is
     * checked.
     */
    private boolean admin(final CommandSender sender, final String[] args) {
        if (!sender.hasPermission("dratariastaff.admin")) {
            sender.sendMessage(Component.text("You do not have permission to administer DratariaStaff.", NamedTextColor.RED));
            return true;
        }
        if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
            return status(sender);
        }
        if (args[0].equalsIgnoreCase("audit")) {
            return runtimeAudit(sender);
        }
        sender.sendMessage(Component.text("Usage: /staffadmin <status|audit>", NamedTextColor.YELLOW));
        return true;
    }

    /**
     * Runs the audit once and walks the same check list four times: three counts for the summary,
     * then one line per check.
     */
    private boolean runtimeAudit(final CommandSender sender) {
        final List<StaffRuntimeAuditService.Check> checks = this.runtimeAuditService.audit();
        final long pass = checks.stream().filter(check -> check.severity() == StaffRuntimeAuditService.Severity.PASS).count();
        final long warn = checks.stream().filter(check -> check.severity() == StaffRuntimeAuditService.Severity.WARN).count();
        final long fail = checks.stream().filter(check -> check.severity() == StaffRuntimeAuditService.Severity.FAIL).count();
        // Summary colour follows the worst severity: 5 pass, 1 warning and 0 failures gives
        // yellow, and any failure gives red.
        sender.sendMessage(Component.text(
                "DratariaStaff runtime audit: " + pass + " pass, " + warn + " warning, " + fail + " failure.",
                fail > 0 ? NamedTextColor.RED : warn > 0 ? NamedTextColor.YELLOW : NamedTextColor.GREEN
        ));
        for (final StaffRuntimeAuditService.Check check : checks) {
            // This switch expression has no default, so it compiles only while it names every
            // Severity constant; adding a constant means adding a case here.
            final NamedTextColor color = switch (check.severity()) {
                case PASS -> NamedTextColor.GREEN;
                case WARN -> NamedTextColor.YELLOW;
                case FAIL -> NamedTextColor.RED;
            };
            sender.sendMessage(Component.text("[" + check.severity().name() + "] "
                    + check.name() + " - " + check.detail(), color));
        }
        return true;
    }

    /**
     * Counts come from one repository snapshot taken at the start, so the four sizes on the line
     * come from the same snapshot.
     */
    private boolean status(final CommandSender sender) {
        final StaffSnapshot snapshot = this.plugin.repository().snapshot();
        sender.sendMessage(Component.text("DratariaStaff Free " + this.plugin.getPluginMeta().getVersion() + " is enabled.", NamedTextColor.GREEN));
        sender.sendMessage(Component.text(
                "Punishments: " + snapshot.punishments().size()
                        + " | Notes: " + snapshot.notes().size()
                        + " | Reports: " + snapshot.reports().size()
                        + " | Recovery: " + snapshot.recovery().size(),
                NamedTextColor.GRAY
        ));
        sender.sendMessage(Component.text("Storage backup retention: " + this.plugin.backupRetention(), NamedTextColor.GRAY));
        return true;
    }

    /**
     * Returns null after it has already messaged the sender, so callers only need to stop with
     * true.
     */
    private OfflinePlayer resolveTarget(final CommandSender sender, final String token) {
        final OfflinePlayer player = this.playerResolver.resolve(token).orElse(null);
        if (player == null) {
            sender.sendMessage(Component.text("Player not found in this server's known player data.", NamedTextColor.RED));
        }
        return player;
    }

    /**
     * Order matters: the self check runs first, so even an override holder cannot target their own
     * account, and only then does the override skip the protection test.
     */
    private boolean canPunish(final CommandSender sender, final OfflinePlayer target) {
        if (sender instanceof Player staff && staff.getUniqueId().equals(target.getUniqueId())) {
            sender.sendMessage(Component.text("You cannot punish yourself.", NamedTextColor.RED));
            return false;
        }
        if (sender.hasPermission("dratariastaff.admin.override")) {
            return true;
        }
        final Player online = target.getPlayer();
        // Operator status is read from the OfflinePlayer and so applies offline too, while the
        // bypass permission is tested only on an online Player; an offline target with that
        // permission but without op is not protected.
        final boolean protectedTarget = target.isOp() || (online != null && online.hasPermission("dratariastaff.bypass.punishment"));
        if (protectedTarget) {
            sender.sendMessage(Component.text("That player is protected from staff punishments.", NamedTextColor.RED));
            return false;
        }
        return true;
    }

    /**
     * Players are identified by their own UUID and any other sender by CONSOLE_ID.
     */
    private static UUID staffId(final CommandSender sender) {
        return sender instanceof Player player ? player.getUniqueId() : CONSOLE_ID;
    }

    /**
     * getName can be null for a player whose name Bukkit does not know, so the UUID text stands in
     * for display.
     */
    private static String displayName(final OfflinePlayer player) {
        return player.getName() != null ? player.getName() : player.getUniqueId().toString();
    }

    /**
     * Joins every argument from start onward with single spaces; for ["ban", "PlayerOne"] and
     * start 2 there are no words, so the default text is returned.
     */
    private static String reason(final String[] args, final int start) {
        if (start >= args.length) {
            return "No reason specified";
        }
        return String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }

    /**
     * Sends one generic denial so callers only need to return on false.
     */
    private static boolean requirePermission(final CommandSender sender, final String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }
        sender.sendMessage(Component.text("You do not have permission for that moderation action.", NamedTextColor.RED));
        return false;
    }

    /**
     * Lists subcommands in a fixed order without checking permissions, unlike the first-argument
     * tab completion.
     */
    private void sendUsage(final CommandSender sender) {
        sender.sendMessage(Component.text(
                "/staff <menu|ban|tempban|unban|mute|tempmute|unmute|warn|kick|freeze|unfreeze|vanish|inspect|locations|timeline|spectate|goto|return|patrol|cmdspy|chat|tools|history|note|reports|report|status>",
                NamedTextColor.YELLOW
        ));
    }

    /**
     * Branch order matters: the catch-all player-name branch for a second argument comes after the
     * menu, delegated and note branches, and moving it earlier would hide their completions.
     */
    @Override
    public List<String> onTabComplete(
            final CommandSender sender,
            final Command command,
            final String alias,
            final String[] args
    ) {
        if (command.getName().equalsIgnoreCase("staffadmin")) {
            // /staffadmin completes only its first argument and only for admin holders.
            return args.length == 1 && sender.hasPermission("dratariastaff.admin") ? match(args[0], List.of("status", "audit")) : List.of();
        }
        // First-argument options are filtered by the same permissions the handlers check; status
        // is always offered, and menu is offered for dratariastaff.gui, which this class never
        // checks itself.
        if (args.length == 1) {
            final List<String> options = new ArrayList<>();
            options.add("status");
            if (sender.hasPermission("dratariastaff.gui")) {
                options.add("menu");
            }
            addIfPermitted(sender, options, "ban", "dratariastaff.punishment.ban");
            addIfPermitted(sender, options, "tempban", "dratariastaff.punishment.tempban");
            addIfPermitted(sender, options, "unban", "dratariastaff.punishment.unban");
            addIfPermitted(sender, options, "mute", "dratariastaff.punishment.mute");
            addIfPermitted(sender, options, "tempmute", "dratariastaff.punishment.tempmute");
            addIfPermitted(sender, options, "unmute", "dratariastaff.punishment.unmute");
            addIfPermitted(sender, options, "warn", "dratariastaff.punishment.warn");
            addIfPermitted(sender, options, "kick", "dratariastaff.punishment.kick");
            addIfPermitted(sender, options, "freeze", "dratariastaff.freeze");
            addIfPermitted(sender, options, "unfreeze", "dratariastaff.unfreeze");
            addIfPermitted(sender, options, "history", "dratariastaff.punishment.history");
            if (sender.hasPermission("dratariastaff.notes.view")
                    || sender.hasPermission("dratariastaff.notes.add")
                    || sender.hasPermission("dratariastaff.notes.remove")) {
                options.add("note");
            }
            if (sender.hasPermission("dratariastaff.reports.view")) {
                options.add("reports");
            }
            // "report" is offered to holders of either the manage or the view permission.
            if (sender.hasPermission("dratariastaff.reports.manage") || sender.hasPermission("dratariastaff.reports.view")) {
                options.add("report");
            }
            if (sender.hasPermission("dratariastaff.vanish.use")) {
                options.add("vanish");
            }
            if (sender.hasPermission("dratariastaff.investigate.view")) {
                options.add("inspect");
                options.add("locations");
                options.add("timeline");
            }
            if (sender.hasPermission("dratariastaff.investigate.spectate")) {
                options.add("spectate");
            }
            if (sender.hasPermission("dratariastaff.investigate.teleport")) {
                options.add("goto");
                options.add("return");
            }
            if (sender.hasPermission("dratariastaff.investigate.patrol")) {
                options.add("patrol");
            }
            if (sender.hasPermission("dratariastaff.commandspy.use")) {
                options.add("cmdspy");
            }
            if (sender.hasPermission("dratariastaff.chat.manage")) {
                options.add("chat");
            }
            if (sender.hasPermission("dratariastaff.integrations.view")) {
                options.add("tools");
            }
            return match(args[0], options);
        }
        // The menu's second argument is a player name, completed from the same name list as the
        // punishment commands.
        if (args.length == 2 && args[0].equalsIgnoreCase("menu")) {
            return match(args[1], knownPlayerNames());
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("tools")) {
            return this.integrationCommands.tabComplete(sender, args);
        }
        if (args.length >= 2 && (args[0].equalsIgnoreCase("cmdspy") || args[0].equalsIgnoreCase("chat"))) {
            return this.oversightCommands.tabComplete(args[0], args);
        }
        if (args.length >= 2
                && (args[0].equalsIgnoreCase("inspect")
                || args[0].equalsIgnoreCase("locations")
                || args[0].equalsIgnoreCase("timeline")
                || args[0].equalsIgnoreCase("spectate")
                || args[0].equalsIgnoreCase("goto")
                || args[0].equalsIgnoreCase("return")
                || args[0].equalsIgnoreCase("patrol"))) {
            return this.investigationCommands.tabComplete(sender, args);
        }
        if (args.length >= 2 && args[0].equalsIgnoreCase("vanish")) {
            return this.vanishCommands.tabComplete(sender, args);
        }
        if (args.length >= 2 && (args[0].equalsIgnoreCase("report") || args[0].equalsIgnoreCase("reports"))) {
            return this.reportCommands.tabComplete(sender, args);
        }
        // Note actions are completed before the player branch, since "note" would otherwise get
        // player names as its second argument.
        if (args.length == 2 && args[0].equalsIgnoreCase("note")) {
            return match(args[1], List.of("add", "list", "remove"));
        }
        if (args.length == 3
                && args[0].equalsIgnoreCase("note")
                && (args[1].equalsIgnoreCase("add") || args[1].equalsIgnoreCase("list") || args[1].equalsIgnoreCase("remove"))) {
            return match(args[2], knownPlayerNames());
        }
        if (args.length == 4 && args[0].equalsIgnoreCase("note") && args[1].equalsIgnoreCase("add")) {
            // Categories are offered as enum names, which noteAdd accepts in any case because it
            // upper-cases the token.
            return match(args[3], Arrays.stream(StaffNoteCategory.values()).map(Enum::name).toList());
        }
        // Suggests 1 through the player's note count, matching the numbering noteRemove accepts;
        // an unresolvable player gets no suggestions.
        if (args.length == 4 && args[0].equalsIgnoreCase("note") && args[1].equalsIgnoreCase("remove")) {
            final OfflinePlayer target = this.playerResolver.resolve(args[2]).orElse(null);
            if (target == null) {
                return List.of();
            }
            final int count = this.noteService.notes(target.getUniqueId()).size();
            final List<String> numbers = new ArrayList<>();
            for (int index = 1; index <= count; index++) {
                numbers.add(String.valueOf(index));
            }
            return match(args[3], numbers);
        }
        // Every other second argument except for status, including unknown subcommands, completes
        // to player names.
        if (args.length == 2 && !args[0].equalsIgnoreCase("status")) {
            return match(args[1], knownPlayerNames());
        }
        if (args.length == 3 && (args[0].equalsIgnoreCase("tempban") || args[0].equalsIgnoreCase("tempmute"))) {
            // Sample duration tokens for the temporary commands; they are only suggestions, and
            // DurationParser decides what is accepted.
            return match(args[2], List.of("15m", "1h", "6h", "1d", "7d"));
        }
        return List.of();
    }

    private static void addIfPermitted(
            final CommandSender sender,
            final List<String> options,
            final String option,
            final String permission
    ) {
        if (sender.hasPermission(permission)) {
            options.add(option);
        }
    }

    /**
     * The LinkedHashSet removes names that are both online and offline; blank or null offline
     * names are skipped, and List.copyOf returns an unmodifiable list.
     */
    private static List<String> knownPlayerNames() {
        final LinkedHashSet<String> names = new LinkedHashSet<>();
        Bukkit.getOnlinePlayers().stream().map(Player::getName).forEach(names::add);
        for (final OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            final String name = player.getName();
            if (name != null && !name.isBlank()) {
                names.add(name);
            }
        }
        return List.copyOf(names);
    }

    /**
     * Case-insensitive prefix match, sorted in natural String order; a null input matches
     * everything, and "te" against tempban, tempmute and timeline yields tempban and tempmute.
     */
    private static List<String> match(final String input, final List<String> options) {
        final String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted()
                .toList();
    }
}
