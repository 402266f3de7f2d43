/*
 * Runs a fixed sequence of live-server checks and returns them as severity-tagged results. Storage
 * load state, data folder writability, ownership of five command labels, the Bedrock GUI probe
 * result and each integration are checked in that order. Each helper appends to the shared list
 * passed in. Every observed state maps to PASS, WARN or FAIL with a readable detail, and nothing
 * on the server is changed.
 */
package com.fenrorel.staff.diagnostic;

import com.fenrorel.staff.bedrock.StaffBedrockGuiBridge;
import com.fenrorel.staff.bedrock.StaffBedrockGuiCompatibilityProbe;
import com.fenrorel.staff.integration.StaffIntegrationService;
import com.fenrorel.staff.integration.StaffIntegrationType;
import com.fenrorel.staff.persistence.StaffSnapshot;
import com.fenrorel.staff.persistence.YamlStaffRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** Produces an operator-readable runtime preflight for a live server. */
public final class StaffRuntimeAuditService {
    private final JavaPlugin plugin;
    private final YamlStaffRepository repository;
    private final StaffBedrockGuiBridge bedrockGuiBridge;
    private final StaffIntegrationService integrationService;

    public StaffRuntimeAuditService(JavaPlugin plugin, YamlStaffRepository repository,
            StaffBedrockGuiBridge bedrockGuiBridge, StaffIntegrationService integrationService) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.repository = Objects.requireNonNull(repository, "repository");
        this.bedrockGuiBridge = Objects.requireNonNull(bedrockGuiBridge, "bedrockGuiBridge");
        this.integrationService = Objects.requireNonNull(integrationService, "integrationService");
    }

    /**
     * Builds a fresh list on every call; List.copyOf hands callers an unmodifiable snapshot.
     */
    public List<Check> audit() {
        List<Check> checks = new ArrayList<>();
        auditStorage(checks);
        auditDataDirectory(checks);
        for (String label : List.of("staff", "staffadmin", "staffchat", "schat", "report")) {
            auditCommand(checks, label);
        }
        auditBedrock(checks);
        auditIntegrations(checks);
        return List.copyOf(checks);
    }

    private void auditStorage(List<Check> checks) {
        YamlStaffRepository.LoadState state = repository.loadState();
        // Only the two loaded states are accepted; any other load state becomes a FAIL naming that
        // state.
        if (state == YamlStaffRepository.LoadState.LOADED_CLEAN) {
            checks.add(new Check(Severity.PASS, "storage", "Authoritative staff.yml loaded cleanly."));
        } else if (state == YamlStaffRepository.LoadState.LOADED_WITH_RECOVERY) {
            // The count comes from the current snapshot; for example two quarantined records
            // produce a WARN saying "Loaded with 2".
            StaffSnapshot snapshot = repository.snapshot();
            checks.add(new Check(Severity.WARN, "storage",
                    "Loaded with " + snapshot.recovery().size() + " quarantined recovery record(s)."));
        } else checks.add(new Check(Severity.FAIL, "storage", "Repository state is " + state + "."));
    }

    private void auditDataDirectory(List<Check> checks) {
        Path path = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        // A missing path, a regular file or a read-only directory all count as not writable and
        // FAIL with the absolute normalized path.
        boolean writable = Files.exists(path) && Files.isDirectory(path) && Files.isWritable(path);
        checks.add(new Check(writable ? Severity.PASS : Severity.FAIL, "data-directory",
                writable ? "Plugin data directory is writable." : "Plugin data directory is not writable: " + path));
    }

    private void auditCommand(List<Check> checks, String label) {
        Command active = plugin.getServer().getCommandMap().getCommand(label);
        // Passes only when the command map entry is a PluginCommand owned by this same plugin
        // instance; a same-named command from another plugin or a built-in command fails.
        if (active instanceof PluginCommand pluginCommand && pluginCommand.getPlugin() == plugin) {
            checks.add(new Check(Severity.PASS, "command /" + label, "Public command label belongs to DratariaStaff."));
            return;
        }
        // Names the current holder: "unregistered" when no command has the label, the owning
        // plugin's name, or else the command's class name.
        String owner = active == null ? "unregistered"
                : active instanceof PluginCommand pluginCommand ? pluginCommand.getPlugin().getName()
                : active.getClass().getSimpleName();
        checks.add(new Check(Severity.FAIL, "command /" + label,
                "Public label resolves to " + owner + " instead of DratariaStaff."));
    }

    private void auditBedrock(List<Check> checks) {
        StaffBedrockGuiCompatibilityProbe.Result result = bedrockGuiBridge.current().orElse(null);
        // A missing probe result is reported as a WARN rather than a FAIL.
        if (result == null) {
            checks.add(new Check(Severity.WARN, "bedrock-gui", "BedrockGUI compatibility state is not available."));
            return;
        }
        // The switch has no default, so every probe status must be mapped here. Only an
        // incompatible plugin fails; absence or disabling is a warning.
        Severity severity = switch (result.status()) {
            case AVAILABLE -> Severity.PASS;
            case PLUGIN_ABSENT, PLUGIN_DISABLED, DISABLED_BY_CONFIG -> Severity.WARN;
            case INCOMPATIBLE -> Severity.FAIL;
        };
        checks.add(new Check(severity, "bedrock-gui", result.detail()));
    }

    private void auditIntegrations(List<Check> checks) {
        // With integrations disabled, a single WARN replaces all per-type checks.
        if (!integrationService.enabled()) {
            checks.add(new Check(Severity.WARN, "integrations", "External integrations are disabled by configuration."));
            return;
        }
        // One check per integration type; an undetected integration is a WARN, never a FAIL.
        for (StaffIntegrationType type : StaffIntegrationType.values()) {
            boolean available = integrationService.available(type);
            checks.add(new Check(available ? Severity.PASS : Severity.WARN, "integration " + type.key(),
                    available ? type.displayName() + " is detected and enabled."
                            : type.displayName() + " is not currently detected."));
        }
    }

    public enum Severity { PASS, WARN, FAIL }

    /**
     * Rejects null fields at construction, so consumers can format any check without guarding
     * against null.
     */
    public record Check(Severity severity, String name, String detail) {
        public Check {
            Objects.requireNonNull(severity, "severity");
            Objects.requireNonNull(name, "name");
            Objects.requireNonNull(detail, "detail");
        }
    }
}
