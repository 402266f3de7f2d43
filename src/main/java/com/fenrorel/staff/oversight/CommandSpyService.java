/*
 * Relays other players' commands to staff who have switched command spy on. A config flag gates
 * the whole feature, and a concurrent set holds the per-session viewer toggles. Each observed
 * command passes through CommandRedactor before it is sent as "[CmdSpy] name: /command". Delivery
 * needs both the toggle and the view permission at send time, so losing the permission silences a
 * viewer without clearing their toggle.
 */
package com.fenrorel.staff.oversight;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class CommandSpyService {
    public static final String VIEW_PERMISSION = "dratariastaff.commandspy.view";

    private final JavaPlugin plugin;
    private final CommandRedactor redactor;
    private final boolean enabled;
    private final boolean includeStaff;
    private final Set<UUID> viewers = ConcurrentHashMap.newKeySet();

    public CommandSpyService(JavaPlugin plugin, CommandRedactor redactor, boolean enabled, boolean includeStaff) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.redactor = Objects.requireNonNull(redactor, "redactor");
        this.enabled = enabled;
        this.includeStaff = includeStaff;
    }

    public boolean available() {
        return enabled;
    }

    public boolean isEnabled(UUID staffId) {
        return viewers.contains(staffId);
    }

    /**
     * Does not consult the feature flag: toggles can be stored while the feature is off, but
     * observe then sends nothing. Returns the new state for caller feedback.
     */
    public boolean setEnabled(UUID staffId, boolean value) {
        Objects.requireNonNull(staffId, "staffId");
        if (value) {
            viewers.add(staffId);
        } else {
            viewers.remove(staffId);
        }
        return value;
    }

    public boolean toggle(UUID staffId) {
        return setEnabled(staffId, !isEnabled(staffId));
    }

    public void clear(UUID staffId) {
        viewers.remove(staffId);
    }

    public void observe(Player source, String rawCommand) {
        // With no viewers, redaction and message building are skipped.
        if (!enabled || source == null || viewers.isEmpty()) {
            return;
        }
        // Unless staff commands are included, senders holding the general staff permission are
        // never reported.
        if (!includeStaff && source.hasPermission("dratariastaff.staff")) {
            return;
        }
        Optional<String> sanitized = redactor.sanitize(rawCommand);
        if (sanitized.isEmpty()) {
            return;
        }

        Component message = Component.text("[CmdSpy] ", NamedTextColor.DARK_AQUA)
                .append(Component.text(source.getName(), NamedTextColor.AQUA))
                .append(Component.text(": " + sanitized.orElseThrow(), NamedTextColor.GRAY));
        for (Player viewer : plugin.getServer().getOnlinePlayers()) {
            // A spying sender never receives their own command.
            if (viewer.getUniqueId().equals(source.getUniqueId())) {
                continue;
            }
            if (viewers.contains(viewer.getUniqueId()) && viewer.hasPermission(VIEW_PERMISSION)) {
                viewer.sendMessage(message);
            }
        }
    }
}
