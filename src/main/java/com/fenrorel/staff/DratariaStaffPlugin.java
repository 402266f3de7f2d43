/*
 * Bukkit plugin entry point that wires the staff moderation system together. onEnable reads config
 * values, loads the YAML stores in the data folder, builds services that share the staff
 * repository and each other, registers their listeners and binds the four commands. Any
 * RuntimeException or LinkageError during that setup is logged, disables the plugin and returns
 * before the placeholder hook starts. onDisable stops the placeholder hook, records a last
 * observation for online players and shuts down the Bedrock and vanish parts. Each of those steps
 * is null-guarded because enable may have failed partway.
 */
package com.fenrorel.staff;

import com.fenrorel.staff.bedrock.StaffBedrockFormService;
import com.fenrorel.staff.bedrock.StaffBedrockGuiBridge;
import com.fenrorel.staff.command.PlayerReportCommand;
import com.fenrorel.staff.command.StaffCommand;
import com.fenrorel.staff.command.StaffIntegrationCommands;
import com.fenrorel.staff.command.StaffInvestigationCommands;
import com.fenrorel.staff.command.StaffOversightCommands;
import com.fenrorel.staff.command.StaffReportCommands;
import com.fenrorel.staff.command.StaffVanishCommands;
import com.fenrorel.staff.diagnostic.StaffRuntimeAuditService;
import com.fenrorel.staff.domain.PunishmentFamily;
import com.fenrorel.staff.gui.StaffJavaGuiService;
import com.fenrorel.staff.integration.StaffIntegrationService;
import com.fenrorel.staff.investigation.InvestigationProfileListener;
import com.fenrorel.staff.investigation.InvestigationProfileService;
import com.fenrorel.staff.investigation.InvestigationRepository;
import com.fenrorel.staff.investigation.LocationHistoryRepository;
import com.fenrorel.staff.investigation.LocationHistoryService;
import com.fenrorel.staff.investigation.LocationIntelligenceListener;
import com.fenrorel.staff.moderation.FreezeEnforcementListener;
import com.fenrorel.staff.moderation.FreezeService;
import com.fenrorel.staff.moderation.KnownPlayerResolver;
import com.fenrorel.staff.moderation.ModerationEnforcementListener;
import com.fenrorel.staff.moderation.ModerationService;
import com.fenrorel.staff.moderation.NoteService;
import com.fenrorel.staff.moderation.ReportService;
import com.fenrorel.staff.oversight.ChatControlListener;
import com.fenrorel.staff.oversight.ChatControlService;
import com.fenrorel.staff.oversight.CommandRedactor;
import com.fenrorel.staff.oversight.CommandSpyListener;
import com.fenrorel.staff.oversight.CommandSpyService;
import com.fenrorel.staff.persistence.StaffSnapshot;
import com.fenrorel.staff.persistence.YamlStaffRepository;
import com.fenrorel.staff.placeholder.OptionalPlaceholderIntegration;
import com.fenrorel.staff.staffchat.StaffAlertService;
import com.fenrorel.staff.staffchat.StaffChatCommand;
import com.fenrorel.staff.staffchat.StaffChatListener;
import com.fenrorel.staff.staffchat.StaffChatService;
import com.fenrorel.staff.timeline.TimelineService;
import com.fenrorel.staff.vanish.VanishListener;
import com.fenrorel.staff.vanish.VanishRepository;
import com.fenrorel.staff.vanish.VanishService;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class DratariaStaffPlugin extends JavaPlugin {
    /**
     * Starts as a no-op so onDisable can always run it, even when enable failed before the
     * placeholder integration was started.
     */
    private Runnable placeholderShutdown = () -> {
    };
    /**
     * Clamped to zero or more during enable and exposed through backupRetention() for other code.
     */
    private int backupRetention;
    private YamlStaffRepository repository;
    private ModerationService moderationService;
    private VanishService vanishService;
    /**
     * Kept as fields rather than locals because onDisable and placeholderValues need them after
     * enable returns.
     */
    private InvestigationProfileService investigationProfileService;
    private LocationHistoryService locationHistoryService;
    private StaffBedrockGuiBridge bedrockGuiBridge;
    private StaffBedrockFormService bedrockFormService;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        try {
            // A negative configured value such as -3 becomes 0, and a missing key gives 5, before
            // the value is handed to the repository.
            backupRetention = Math.max(0, getConfig().getInt("storage.backup-retention", 5));
            repository = new YamlStaffRepository(getDataFolder().toPath().resolve("staff.yml"), backupRetention);
            // The snapshot is read here only to report counts. The services below are built on the
            // repository itself.
            StaffSnapshot snapshot = repository.load();
            getLogger().info("Loaded " + snapshot.punishments().size() + " punishment record(s), "
                    + snapshot.notes().size() + " staff note(s), " + snapshot.reports().size()
                    + " report(s), and " + snapshot.recovery().size() + " recovery record(s).");
            // Quarantined recovery records only raise a warning and do not stop startup.
            if (!snapshot.recovery().isEmpty()) {
                getLogger().warning("DratariaStaff loaded with quarantined records. Review recovery state before removing data.");
            }
            moderationService = new ModerationService(repository);
            FreezeService freezeService = new FreezeService(moderationService);
            StaffAlertService staffAlertService = new StaffAlertService(this);
            bedrockGuiBridge = new StaffBedrockGuiBridge(getConfig().getBoolean("bedrock-gui.enabled", true),
                    getServer().getPluginManager(), getLogger());
            // The bridge is registered as a listener before refresh(), so events reach it from the
            // moment its state is first computed.
            getServer().getPluginManager().registerEvents(bedrockGuiBridge, this);
            bedrockGuiBridge.refresh();
            CommandRedactor commandRedactor = new CommandRedactor(
                    getConfig().getStringList("oversight.command-spy.sensitive-commands"),
                    getConfig().getStringList("oversight.command-spy.ignored-commands"));
            CommandSpyService commandSpyService = new CommandSpyService(this, commandRedactor,
                    getConfig().getBoolean("oversight.command-spy.enabled", true),
                    getConfig().getBoolean("oversight.command-spy.include-staff", false));
            // The startup slow-mode delay is clamped to zero or more. With the default of 0 and an
            // unlocked chat, chat starts unrestricted.
            ChatControlService chatControlService = new ChatControlService(
                    getConfig().getBoolean("oversight.chat.locked-on-startup", false),
                    Math.max(0L, getConfig().getLong("oversight.chat.slow-mode-seconds-on-startup", 0L)));
            getServer().getPluginManager().registerEvents(new CommandSpyListener(commandSpyService), this);
            getServer().getPluginManager().registerEvents(new ChatControlListener(this, chatControlService), this);
            VanishRepository vanishRepository = new VanishRepository(
                    getDataFolder().toPath().resolve("vanish.yml"));
            // The loaded entries are used only for the log count. VanishService receives the
            // repository itself.
            int vanishedCount = vanishRepository.load().size();
            vanishService = new VanishService(this, vanishRepository);
            getLogger().info("Loaded " + vanishedCount + " persistent vanish state(s).");
            NoteService noteService = new NoteService(repository);
            // The report cooldown is floored at 0 seconds (default 60). The daily cap is floored
            // at 1 (default 5), so a configured 0 still allows one report per day.
            ReportService reportService = new ReportService(repository,
                    Duration.ofSeconds(Math.max(0L, getConfig().getLong("reports.cooldown-seconds", 60L))),
                    Math.max(1, getConfig().getInt("reports.max-per-day", 5)));
            StaffChatService staffChatService = new StaffChatService(this);
            KnownPlayerResolver playerResolver = new KnownPlayerResolver();
            InvestigationRepository investigationRepository = new InvestigationRepository(
                    getDataFolder().toPath().resolve("profiles.yml"));
            int trackedProfiles = investigationRepository.load().size();
            investigationProfileService = new InvestigationProfileService(investigationRepository);
            getLogger().info("Loaded " + trackedProfiles + " investigation profile(s).");

            LocationHistoryRepository locationHistoryRepository = new LocationHistoryRepository(
                    getDataFolder().toPath().resolve("location-history.yml"));
            locationHistoryRepository.load();
            int locationEventCount = locationHistoryRepository.totalEvents();
            // Retention is at least one day (default 14) and the per-player cap at least one event
            // (default 5000), so neither limit can be configured away to zero.
            long retentionDays = Math.max(1L,
                    getConfig().getLong("investigation.location-history.retention-days", 14L));
            int maxEventsPerPlayer = Math.max(1,
                    getConfig().getInt("investigation.location-history.max-events-per-player", 5000));
            // The service is built even when tracking is disabled, because the timeline,
            // investigation commands and both GUIs take it unconditionally.
            locationHistoryService = new LocationHistoryService(investigationProfileService,
                    locationHistoryRepository, Duration.ofDays(retentionDays), maxEventsPerPlayer);
            boolean locationTrackingEnabled = getConfig()
                    .getBoolean("investigation.location-history.enabled", true);
            getLogger().info("Loaded " + locationEventCount + " location intelligence event(s); tracking="
                    + locationTrackingEnabled + ".");

            getServer().getPluginManager().registerEvents(
                    new ModerationEnforcementListener(this, moderationService), this);
            getServer().getPluginManager().registerEvents(
                    new FreezeEnforcementListener(this, freezeService, staffAlertService), this);
            getServer().getPluginManager().registerEvents(new VanishListener(this, vanishService), this);
            // With tracking disabled the profile listener receives null instead of the history
            // service and must cope without location recording.
            getServer().getPluginManager().registerEvents(
                    new InvestigationProfileListener(investigationProfileService,
                            locationTrackingEnabled ? locationHistoryService : null), this);
            if (locationTrackingEnabled) {
                getServer().getPluginManager().registerEvents(
                        new LocationIntelligenceListener(locationHistoryService), this);
            }
            // Players already online when the plugin enables, for example after a reload, raise no
            // join events. Their vanish state and investigation profiles are therefore refreshed
            // directly here, after the listeners are in place.
            vanishService.refreshAll();
            getServer().getOnlinePlayers().forEach(player ->
                    investigationProfileService.observe(player, Instant.now()));
            long periodicMinutes = Math.max(0L,
                    getConfig().getLong("investigation.location-history.periodic-snapshot-minutes", 5L));
            // A value of 0 disables the periodic snapshot task, as does disabled tracking. Larger
            // values are capped at 1,440 minutes, which is one day.
            if (locationTrackingEnabled && periodicMinutes > 0L) {
                periodicMinutes = Math.min(periodicMinutes, 1_440L);
                // Minutes to server ticks (20 ticks per second).
                long intervalTicks = periodicMinutes * 60L * 20L;
                getServer().getScheduler().runTaskTimer(this,
                        () -> locationHistoryService.recordPeriodic(getServer().getOnlinePlayers(),
                                Instant.now()), intervalTicks, intervalTicks);
            }
            TimelineService timelineService = new TimelineService(moderationService, noteService,
                    reportService, locationHistoryService);
            StaffReportCommands reportCommands = new StaffReportCommands(reportService, playerResolver,
                    staffAlertService);
            StaffVanishCommands vanishCommands = new StaffVanishCommands(vanishService, staffAlertService);
            StaffInvestigationCommands investigationCommands = new StaffInvestigationCommands(
                    investigationProfileService, playerResolver, moderationService, noteService,
                    reportService, freezeService, vanishService, locationHistoryService, timelineService);
            // The investigation commands object also listens to events, so it is registered as a
            // listener as well as being passed to StaffCommand.
            getServer().getPluginManager().registerEvents(investigationCommands, this);
            StaffOversightCommands oversightCommands = new StaffOversightCommands(this,
                    commandSpyService, chatControlService, staffAlertService);

            StaffIntegrationService integrationService = new StaffIntegrationService(this);
            StaffIntegrationCommands integrationCommands = new StaffIntegrationCommands(
                    integrationService, playerResolver);
            StaffRuntimeAuditService runtimeAuditService = new StaffRuntimeAuditService(this,
                    repository, bedrockGuiBridge, integrationService);

            StaffJavaGuiService javaGuiService = new StaffJavaGuiService(this, playerResolver,
                    investigationProfileService, moderationService, noteService, reportService,
                    freezeService, timelineService, locationHistoryService, staffAlertService);
            getServer().getPluginManager().registerEvents(javaGuiService, this);
            bedrockFormService = new StaffBedrockFormService(this, bedrockGuiBridge, playerResolver,
                    investigationProfileService, moderationService, noteService, reportService,
                    freezeService, timelineService, locationHistoryService, staffAlertService);
            getServer().getPluginManager().registerEvents(bedrockFormService, this);
            StaffCommand staffCommand = new StaffCommand(this, moderationService, freezeService,
                    staffAlertService, noteService, reportCommands, vanishCommands,
                    investigationCommands, oversightCommands, integrationCommands, runtimeAuditService,
                    javaGuiService, bedrockFormService, playerResolver);
            // getCommand returns null when plugin.yml does not declare the command. The exception
            // thrown here is caught below and disables the plugin instead of leaving /staff
            // unbound.
            PluginCommand staff = getCommand("staff");
            if (staff == null) throw new IllegalStateException("plugin.yml did not register the /staff command");
            staff.setExecutor(staffCommand);
            staff.setTabCompleter(staffCommand);

            PluginCommand report = getCommand("report");
            if (report == null) throw new IllegalStateException("plugin.yml did not register the /report command");
            PlayerReportCommand playerReportCommand = new PlayerReportCommand(this, reportService,
                    playerResolver, staffAlertService);
            report.setExecutor(playerReportCommand);
            report.setTabCompleter(playerReportCommand);

            PluginCommand staffAdmin = getCommand("staffadmin");
            if (staffAdmin == null) {
                throw new IllegalStateException("plugin.yml did not register the /staffadmin command");
            }
            // /staffadmin shares the same StaffCommand instance as /staff for both execution and
            // tab completion.
            staffAdmin.setExecutor(staffCommand);
            staffAdmin.setTabCompleter(staffCommand);

            getServer().getPluginManager().registerEvents(
                    new StaffChatListener(this, staffChatService), this);
            StaffChatCommand staffChatCommand = new StaffChatCommand(staffChatService);
            PluginCommand staffChat = getCommand("staffchat");
            if (staffChat == null) throw new IllegalStateException("plugin.yml did not register the /staffchat command");
            staffChat.setExecutor(staffChatCommand);
            staffChat.setTabCompleter(staffChatCommand);
        } catch (RuntimeException | LinkageError exception) {
            getLogger().log(Level.SEVERE, "DratariaStaff could not start safely", exception);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("DratariaStaff Free " + getPluginMeta().getVersion() + " enabled.");
        // Only reached after a successful setup. The returned runnable replaces the no-op so
        // onDisable can unhook the integration, which publishes the three keys produced by
        // placeholderValues under the dratariastaff prefix.
        placeholderShutdown = OptionalPlaceholderIntegration.start(this, this::placeholderValues,
                "dratariastaff", Set.of("muted", "frozen", "vanished"));
    }

    @Override
    public void onDisable() {
        // Runs the shutdown and then resets it to a no-op, so a second disable does not unhook the
        // integration twice.
        placeholderShutdown.run();
        placeholderShutdown = () -> {
        };
        // Mirrors the startup observation, so profiles of players still online get a final
        // timestamp before the plugin goes down.
        if (investigationProfileService != null) {
            getServer().getOnlinePlayers().forEach(player ->
                    investigationProfileService.observe(player, Instant.now()));
        }
        // The Bedrock form service is cleared before the bridge it depends on is shut down.
        if (bedrockFormService != null) {
            bedrockFormService.clear();
        }
        if (bedrockGuiBridge != null) {
            bedrockGuiBridge.shutdown();
        }
        if (vanishService != null) {
            vanishService.shutdown();
        }
        getLogger().info("DratariaStaff disabled.");
    }

    /**
     * Holds the clamped value from enable, or 0 if enable failed before reading the config.
     */
    public int backupRetention() {
        return backupRetention;
    }

    /**
     * May be null if enable failed before the repository was created.
     */
    public YamlStaffRepository repository() {
        return repository;
    }

    /**
     * May be null if enable failed before the service was created.
     */
    public ModerationService moderationService() {
        return moderationService;
    }

    /**
     * Produces the placeholder strings for one player, answering a null player with an empty map.
     * Muted and frozen are "true" or "false", depending on whether an active punishment of that
     * family exists at this moment. Vanished is an empty string for players without
     * dratariastaff.vanish.use. For example, a muted staff member who is not vanished yields
     * muted=true, frozen=false, vanished=false.
     */
    private Map<String, String> placeholderValues(Player player) {
        Map<String, String> values = new HashMap<>();
        if (player == null) {
            return values;
        }

        // A single instant is shared so the mute and freeze checks are evaluated at the same
        // moment.
        Instant now = Instant.now();
        values.put("muted", Boolean.toString(moderationService
                .active(player.getUniqueId(), PunishmentFamily.MUTE, now).isPresent()));
        values.put("frozen", Boolean.toString(moderationService
                .active(player.getUniqueId(), PunishmentFamily.FREEZE, now).isPresent()));
        values.put("vanished", player.hasPermission("dratariastaff.vanish.use")
                ? Boolean.toString(vanishService.isVanished(player.getUniqueId())) : "");
        return values;
    }
}
