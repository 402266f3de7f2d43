/*
 * Runs the "/staff tools" subcommand, where args[1] selects either the status listing or an
 * integration type by key and args[2] names the target. execute checks the base view permission,
 * then the permission for the chosen type. It resolves the target with KnownPlayerResolver and
 * hands the sender, type and player to StaffIntegrationService.execute. The result is then
 * translated into a reply. status lists every StaffIntegrationType with its availability.
 * tabComplete applies the same view and per-type permission checks to the second argument only.
 */
package com.fenrorel.staff.command;

import com.fenrorel.staff.integration.StaffIntegrationService;
import com.fenrorel.staff.integration.StaffIntegrationType;
import com.fenrorel.staff.moderation.KnownPlayerResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public final class StaffIntegrationCommands {

    private final StaffIntegrationService service;
    private final KnownPlayerResolver playerResolver;

    public StaffIntegrationCommands(StaffIntegrationService service, KnownPlayerResolver playerResolver) {
        this.service = Objects.requireNonNull(service, "service");
        this.playerResolver = Objects.requireNonNull(playerResolver, "playerResolver");
    }

    /**
     * Checks run in a fixed order: view permission, key, type permission, player argument, player
     * lookup. Each failing step replies and returns true, so Bukkit never prints its own usage
     * text.
     */
    public boolean execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratariastaff.integrations.view")) {
            sender.sendMessage(Component.text("You do not have permission to use staff integrations.", NamedTextColor.RED));
            return true;
        }

        // "/staff tools" with no key, or with "status", shows the status list.
        if (args.length < 2 || args[1].equalsIgnoreCase("status")) {
            return status(sender);
        }

        // fromKey yields null for an unrecognised key, and this code shows the usage line in that
        // case.
        StaffIntegrationType type = StaffIntegrationType.fromKey(args[1]);
        if (type == null) {
            usage(sender);
            return true;
        }
        // The per-type permission is checked only once the key is known, so a sender with view
        // permission alone can still see the status list.
        if (!sender.hasPermission(type.dratariaPermission())) {
            sender.sendMessage(Component.text("You do not have permission to use that integration.", NamedTextColor.RED));
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /staff tools " + type.key() + " <player>", NamedTextColor.YELLOW));
            return true;
        }

        OfflinePlayer target = playerResolver.resolve(args[2]).orElse(null);
        if (target == null) {
            sender.sendMessage(Component.text("Player not found in this server's known player data.", NamedTextColor.RED));
            return true;
        }

        // Checks on configuration, plugin presence and native permission happen inside the
        // service, and this code only maps its results to messages. Results with no case here,
        // success included, send nothing.
        StaffIntegrationService.ExecutionResult result = service.execute(sender, type, target);
        switch (result) {
            case DISABLED -> sender.sendMessage(Component.text("That integration is disabled in DratariaStaff configuration.", NamedTextColor.YELLOW));
            case PLUGIN_UNAVAILABLE -> sender.sendMessage(Component.text(type.displayName() + " is not currently available on this server.", NamedTextColor.YELLOW));
            case NATIVE_PERMISSION_DENIED -> sender.sendMessage(Component.text("You are missing the native permission: " + type.nativePermission(), NamedTextColor.RED));
            case TARGET_NAME_UNAVAILABLE -> sender.sendMessage(Component.text("That player's last known name is unavailable for the external command.", NamedTextColor.YELLOW));
            case DISPATCH_FAILED -> sender.sendMessage(Component.text("The external plugin did not accept the command.", NamedTextColor.RED));
            default -> {
            }
        }
        return true;
    }

    /**
     * The status list covers every type whatever the sender's permissions. One label,
     * MISSING/DISABLED, stands for both an absent plugin and a disabled integration.
     */
    private boolean status(CommandSender sender) {
        sender.sendMessage(Component.text("DratariaStaff integrations:", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Integration layer: " + (service.enabled() ? "enabled" : "disabled"), service.enabled() ? NamedTextColor.GREEN : NamedTextColor.YELLOW));
        for (StaffIntegrationType type : StaffIntegrationType.values()) {
            boolean available = service.available(type);
            sender.sendMessage(Component.text(
                    type.key() + " -> " + type.displayName() + ": " + (available ? "AVAILABLE" : "MISSING/DISABLED"),
                    available ? NamedTextColor.GREEN : NamedTextColor.GRAY
            ));
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dratariastaff.integrations.view")) {
            return List.of();
        }
        // The second argument is completed with "status" plus the keys of types the sender may
        // use. The third argument is completed with player names for any recognised key, and the
        // type permission is not checked again for it.
        if (args.length == 2) {
            List<String> options = new ArrayList<>();
            options.add("status");
            Arrays.stream(StaffIntegrationType.values())
                    .filter(type -> sender.hasPermission(type.dratariaPermission()))
                    .map(StaffIntegrationType::key)
                    .forEach(options::add);
            return match(args[1], options);
        }
        if (args.length == 3 && StaffIntegrationType.fromKey(args[1]) != null) {
            return match(args[2], knownPlayerNames());
        }
        return List.of();
    }

    /**
     * Builds completion names from online players first, then from offline players that have a
     * recorded name. The LinkedHashSet keeps one copy of each name.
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
     * A null input becomes an empty prefix, so every value matches. Matching ignores case, and the
     * results are sorted by plain String order.
     */
    private static List<String> match(String input, List<String> values) {
        String prefix = input == null ? "" : input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .sorted()
                .toList();
    }

    /**
     * This key list is fixed text and is not built from StaffIntegrationType.values().
     */
    private static void usage(CommandSender sender) {
        sender.sendMessage(Component.text(
                "/staff tools <status|invsee|endersee|coreprotect|grim|claims|permissions> [player]",
                NamedTextColor.YELLOW
        ));
    }
}
