/*
 * Runs another installed plugin's command against a target player as the requesting sender, after
 * a chain of checks. The config is read fresh on every call, so toggles and command templates
 * change without rebuilding the service. available() scans the server's enabled plugins for any
 * name the integration type accepts. execute() reports each outcome as an ExecutionResult value
 * rather than throwing, apart from null arguments.
 */
package com.fenrorel.staff.integration;

import java.util.Objects;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class StaffIntegrationService {

    private final JavaPlugin plugin;

    public StaffIntegrationService(JavaPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * A missing key counts as switched on.
     */
    public boolean enabled() {
        return plugin.getConfig().getBoolean("integrations.enabled", true);
    }

    public boolean available(StaffIntegrationType type) {
        Objects.requireNonNull(type, "type");
        if (!enabled()) {
            return false;
        }
        // Disabled plugins are skipped, and names are compared ignoring case against every alias
        // the type lists.
        for (Plugin installed : plugin.getServer().getPluginManager().getPlugins()) {
            if (!installed.isEnabled()) {
                continue;
            }
            for (String accepted : type.pluginNames()) {
                if (installed.getName().equalsIgnoreCase(accepted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The first failing check decides the result, so with integrations switched off the answer is
     * DISABLED even when the sender also lacks permission.
     */
    public ExecutionResult execute(CommandSender sender, StaffIntegrationType type, OfflinePlayer target) {
        Objects.requireNonNull(sender, "sender");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(target, "target");
        if (!enabled()) {
            return ExecutionResult.DISABLED;
        }
        if (!available(type)) {
            return ExecutionResult.PLUGIN_UNAVAILABLE;
        }
        // The sender must hold the other plugin's own permission node before anything is sent.
        if (!sender.hasPermission(type.nativePermission())) {
            return ExecutionResult.NATIVE_PERMISSION_DENIED;
        }
        String playerName = target.getName();
        if (playerName == null || playerName.isBlank()) {
            return ExecutionResult.TARGET_NAME_UNAVAILABLE;
        }
        // A configured value overrides the type's default, and a blank one switches this
        // integration off.
        String template = plugin.getConfig().getString(type.configPath(), type.defaultCommand());
        if (template == null || template.isBlank()) {
            return ExecutionResult.DISABLED;
        }
        // Example: template " /cmd {player} " with name Steve becomes "cmd Steve"; every leading
        // slash is removed, so "//cmd" also yields "cmd".
        String command = template.replace("{player}", playerName).trim();
        while (command.startsWith("/")) {
            command = command.substring(1);
        }
        // A template made only of slashes ends up blank here.
        if (command.isBlank()) {
            return ExecutionResult.DISABLED;
        }
        boolean dispatched = plugin.getServer().dispatchCommand(sender, command);
        return dispatched ? ExecutionResult.DISPATCHED : ExecutionResult.DISPATCH_FAILED;
    }

    /**
     * DISABLED covers both the master switch and an empty command template.
     */
    public enum ExecutionResult {
        DISPATCHED,
        DISABLED,
        PLUGIN_UNAVAILABLE,
        NATIVE_PERMISSION_DENIED,
        TARGET_NAME_UNAVAILABLE,
        DISPATCH_FAILED
    }
}
