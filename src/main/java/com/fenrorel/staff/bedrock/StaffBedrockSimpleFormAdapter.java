/*
 * Builds and sends one BedrockGUI simple form using the methods and instance in a probe Result. On
 * the builder returned by createSimpleForm it calls content, then button once per entry, then
 * onClose, then send. It returns true only when send hands back a CompletableFuture, which means
 * the form was handed off, not that the player answered. Build failures are logged and return
 * false without running onClose, while a future that completes exceptionally is logged and treated
 * as a close.
 */
package com.fenrorel.staff.bedrock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

/**
 * Builds BedrockGUI simple forms reflectively, keeping DratariaStaff source
 * independent of BedrockGUI at compile time.
 */
final class StaffBedrockSimpleFormAdapter {

    /**
     * A logger named after this class rather than a plugin logger, so each message carries its own
     * prefix.
     */
    private static final Logger LOGGER =
            Logger.getLogger(StaffBedrockSimpleFormAdapter.class.getName());

    boolean send(
            final StaffBedrockGuiCompatibilityProbe.Result compatibility,
            final Player player,
            final String title,
            final String body,
            final List<Button> buttons,
            final Runnable onClose
    ) {
        Objects.requireNonNull(compatibility, "compatibility");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(body, "body");
        // List.copyOf rejects null elements and fixes the order, so later changes to the caller's
        // list do not affect this form.
        final List<Button> safeButtons = List.copyOf(Objects.requireNonNull(buttons, "buttons"));
        Objects.requireNonNull(onClose, "onClose");
        // Returns false without logging and before any reflective call.
        if (!compatibility.available()) {
            return false;
        }
        final StaffBedrockGuiCompatibilityProbe.ApiSurface surface =
                compatibility.surface().orElseThrow();
        final Object api = compatibility.apiInstance().orElseThrow();
        final Object formPlayer =
                StaffBedrockFormPlayerProxy.create(surface.formPlayerClass(), player);
        try {
            // Only createSimpleForm comes from the probe; the other four methods are looked up
            // again on each builder's runtime class, mirroring validateSimpleForm.
            final Object builder = surface.createSimpleForm().invoke(api, title);
            if (builder == null) {
                return false;
            }
            final Class<?> type = builder.getClass();
            final Method content = type.getMethod("content", String.class);
            final Method button = type.getMethod("button", String.class, Consumer.class);
            final Method close = type.getMethod("onClose", Consumer.class);
            final Method send = type.getMethod("send", surface.formPlayerClass());
            content.invoke(builder, body);
            // Buttons are added in list order, and an empty list gives a form with only a body.
            // Each callback ignores the value BedrockGUI passes it.
            for (final Button configured : safeButtons) {
                final Consumer<Object> callback = ignored -> configured.onClick().run();
                button.invoke(builder, configured.label(), callback);
            }
            final Consumer<Object> closeCallback = ignored -> onClose.run();
            close.invoke(builder, closeCallback);
            final Object result = send.invoke(builder, formPlayer);
            // A null or non-future return gives false, and onClose is not run in that case.
            if (!(result instanceof CompletableFuture<?> future)) {
                return false;
            }
            // whenComplete runs on the thread that completes the future, or right away if it is
            // already done. A normal completion does nothing here, so ordinary closing relies on
            // the onClose callback registered above.
            future.whenComplete((ignored, throwable) -> {
                if (throwable != null) {
                    // Log the send failure and treat it as a form close.
                    LOGGER.log(Level.WARNING,
                            "[DratariaStaff] BedrockGUI form send failed for "
                                    + player.getUniqueId() + " (title='"
                                    + title + "').", throwable);
                    onClose.run();
                }
            });
            return true;
        } catch (final NoSuchMethodException
                       | IllegalAccessException
                       | InvocationTargetException
                       | RuntimeException exception) {
            // InvocationTargetException carries exceptions thrown inside BedrockGUI; the stack
            // trace is logged and onClose is not called.
            LOGGER.log(Level.WARNING,
                    "[DratariaStaff] BedrockGUI form could not be built for "
                            + player.getUniqueId() + " (title='" + title + "').", exception);
            return false;
        }
    }

    /** Labelled form button with its click action. */
    record Button(String label, Runnable onClick) {
        /**
         * A null, empty or whitespace-only label such as "  " is rejected.
         */
        Button {
            if (label == null || label.isBlank()) {
                throw new IllegalArgumentException("button label cannot be blank");
            }
            Objects.requireNonNull(onClick, "onClick");
        }
    }
}
