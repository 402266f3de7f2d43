/*
 * Tracks whether the BedrockGUI integration can be used right now, keeping the latest probe Result
 * and a one-way shutdown flag that are read and written only under this object's monitor.
 * refresh() runs the compatibility probe and stores its result. The plugin enable and disable
 * listeners either re-probe or store a PLUGIN_DISABLED result. A failed reflective canReceiveForms
 * call downgrades the stored result to INCOMPATIBLE. After shutdown(), available() and current()
 * report nothing, refresh() throws, and the listeners and markIncompatible leave state untouched.
 */
package com.fenrorel.staff.bedrock;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.PluginManager;

/**
 * Owns the startup, enable/disable and shutdown state machine for the
 * BedrockGUI dependency.  All mutable state is protected by intrinsic locking.
 */
public final class StaffBedrockGuiBridge implements Listener {

    /**
     * Fixed at construction; when false the probe answers DISABLED_BY_CONFIG and onPluginEnable
     * ignores every event.
     */
    private final boolean configuredEnabled;
    private final PluginManager pluginManager;
    private final Logger logger;

    /**
     * Empty until the first refresh() or a disable or incompatibility event, and emptied again by
     * shutdown(); every read and write happens inside a synchronized method or block.
     */
    private Optional<StaffBedrockGuiCompatibilityProbe.Result> current = Optional.empty();
    /**
     * Only shutdown() sets this flag, and nothing clears it.
     */
    private boolean shutdown;

    public StaffBedrockGuiBridge(
            final boolean configuredEnabled,
            final PluginManager pluginManager,
            final Logger logger
    ) {
        this.configuredEnabled = configuredEnabled;
        this.pluginManager = Objects.requireNonNull(pluginManager, "pluginManager");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    /**
     * Re-runs the compatibility probe.  Repeated probes with the same outcome
     * do not log every time; only status transitions are logged.
     */
    public synchronized StaffBedrockGuiCompatibilityProbe.Result refresh() {
        // onPluginEnable checks isShutdown() before calling here, so an enable event that arrives
        // after shutdown returns quietly instead of reaching this throw.
        if (this.shutdown) {
            throw new IllegalStateException("BedrockGUI bridge is shut down");
        }
        final StaffBedrockGuiCompatibilityProbe.Result next = StaffBedrockGuiCompatibilityProbe.probe(
                this.configuredEnabled,
                this.pluginManager
        );
        // On the first call previous is null, which never equals a status, so the first probe
        // always logs. For example, AVAILABLE followed by AVAILABLE logs once, and a later
        // INCOMPATIBLE logs a warning.
        final StaffBedrockGuiCompatibilityProbe.Status previous =
                this.current.map(StaffBedrockGuiCompatibilityProbe.Result::status).orElse(null);
        this.current = Optional.of(next);
        if (previous != next.status()) {
            this.logTransition(next);
        }
        return next;
    }

    /** True when the latest probe result reports BedrockGUI as available. */
    public synchronized boolean available() {
        // Before any refresh the empty Optional maps to false.
        return !this.shutdown
                && this.current.map(StaffBedrockGuiCompatibilityProbe.Result::available).orElse(false);
    }

    /** Latest probe result, or empty after {@link #shutdown()}. */
    public synchronized Optional<StaffBedrockGuiCompatibilityProbe.Result> current() {
        return this.shutdown ? Optional.empty() : this.current;
    }

    /**
     * Asks BedrockGUI whether the player can receive forms.  It does NOT build
     * or send a form.  Returns {@code false} on any non-available status or on
     * any reflective invocation failure, in which case the bridge is marked
     * {@link StaffBedrockGuiCompatibilityProbe.Status#INCOMPATIBLE}.
     */
    public boolean canReceiveForms(final Player player) {
        Objects.requireNonNull(player, "player");
        final StaffBedrockGuiCompatibilityProbe.Result snapshot;
        // Only the state check and the snapshot are taken under the lock; proxy creation and the
        // reflective call below run without holding this bridge's monitor.
        synchronized (this) {
            if (this.shutdown || this.current.isEmpty()
                    || !this.current.orElseThrow().available()) {
                return false;
            }
            snapshot = this.current.orElseThrow();
        }
        // An AVAILABLE result is produced only by Result.available, which fills both surface and
        // apiInstance, so these orElseThrow calls find values.
        final StaffBedrockGuiCompatibilityProbe.ApiSurface surface =
                snapshot.surface().orElseThrow();
        final Object formPlayer = StaffBedrockFormPlayerProxy.create(
                surface.formPlayerClass(),
                player
        );
        try {
            final Object result = surface.canReceiveForms().invoke(
                    snapshot.apiInstance().orElseThrow(),
                    formPlayer
            );
            // The pattern match unboxes a Boolean; a null or non-Boolean return gives false.
            return result instanceof Boolean accepted && accepted;
        } catch (final IllegalAccessException
                       | InvocationTargetException
                       | RuntimeException exception) {
            // markIncompatible takes the monitor itself and does nothing after shutdown. The
            // logged detail carries only the exception's simple name, e.g. "BedrockGUI
            // canReceiveForms failed: InvocationTargetException".
            this.markIncompatible("BedrockGUI canReceiveForms failed: "
                    + exception.getClass().getSimpleName());
            return false;
        }
    }

    /** Marks the bridge permanently unavailable, idempotently. */
    public synchronized void shutdown() {
        // Calling again leaves the same state, and later refresh() calls throw.
        this.shutdown = true;
        this.current = Optional.empty();
    }

    // -- Plugin lifecycle ------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginEnable(final PluginEnableEvent event) {
        // MONITOR priority runs after other listeners. Only an event for the plugin named exactly
        // PLUGIN_NAME triggers a re-probe, which may log AVAILABLE or INCOMPATIBLE.
        if (!this.configuredEnabled || this.isShutdown()) {
            return;
        }
        if (isBedrockGui(event.getPlugin().getName())) {
            this.refresh();
        }
    }

    /**
     * Stores PLUGIN_DISABLED directly instead of probing, and logs on every such event rather than
     * only when the status changes.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public synchronized void onPluginDisable(final PluginDisableEvent event) {
        if (this.shutdown) {
            return;
        }
        if (!isBedrockGui(event.getPlugin().getName())) {
            return;
        }
        final StaffBedrockGuiCompatibilityProbe.Result unavailable =
                StaffBedrockGuiCompatibilityProbe.Result.unavailable(
                        StaffBedrockGuiCompatibilityProbe.Status.PLUGIN_DISABLED,
                        "BedrockGUI was disabled; native Staff forms are unavailable."
                );
        this.current = Optional.of(unavailable);
        this.logTransition(unavailable);
    }

    /**
     * The stored INCOMPATIBLE result keeps available() false until a later refresh(), such as one
     * triggered by BedrockGUI being enabled again.
     */
    private synchronized void markIncompatible(final String detail) {
        if (this.shutdown) {
            return;
        }
        final StaffBedrockGuiCompatibilityProbe.Result unavailable =
                StaffBedrockGuiCompatibilityProbe.Result.unavailable(
                        StaffBedrockGuiCompatibilityProbe.Status.INCOMPATIBLE,
                        detail
                );
        this.current = Optional.of(unavailable);
        this.logTransition(unavailable);
    }

    private synchronized boolean isShutdown() {
        return this.shutdown;
    }

    /**
     * Maps status to log level: INCOMPATIBLE warns with its detail, PLUGIN_ABSENT and
     * DISABLED_BY_CONFIG log at fine, and the rest log at info. Every caller holds the monitor
     * when calling this.
     */
    private void logTransition(final StaffBedrockGuiCompatibilityProbe.Result result) {
        switch (result.status()) {
            case AVAILABLE -> this.logger.info(
                    "BedrockGUI integration compatibility probe passed."
            );
            case INCOMPATIBLE -> this.logger.warning(result.detail());
            case PLUGIN_ABSENT -> this.logger.fine(
                    "BedrockGUI integration is unavailable because the plugin is absent."
            );
            case PLUGIN_DISABLED -> this.logger.info(
                    "BedrockGUI integration is unavailable because the plugin is disabled."
            );
            case DISABLED_BY_CONFIG -> this.logger.fine(
                    "BedrockGUI integration is disabled by configuration."
            );
        }
    }

    /**
     * Exact, case-sensitive match against "BedrockGUI".
     */
    private static boolean isBedrockGui(final String pluginName) {
        return StaffBedrockGuiCompatibilityProbe.PLUGIN_NAME.equals(pluginName);
    }
}
