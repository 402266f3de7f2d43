/*
 * Decides whether the installed BedrockGUI plugin exposes the API that the staff forms need,
 * resolving every type and method by name through reflection so nothing here links against it.
 * probe checks in a fixed order: the configuration switch, plugin presence, enabled state, class
 * and method lookup, and finally a trial form builder. Each early exit returns an unavailable
 * Result carrying a Status and a message. Any reflective, linkage or runtime failure during lookup
 * becomes INCOMPATIBLE. A passing probe returns a Result holding the resolved ApiSurface and the
 * live API instance, which the bridge and the form adapter reuse for later calls.
 */
package com.fenrorel.staff.bedrock;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Detects and validates the BedrockGUI API shape required by DratariaStaff.
 * The probe never references upstream classes directly and it never sends a
 * form.
 */
public final class StaffBedrockGuiCompatibilityProbe {

    /**
     * Used both for the plugin manager lookup and for matching enable and disable events, so it
     * must equal the registered plugin name exactly.
     */
    static final String PLUGIN_NAME = "BedrockGUI";
    private static final String API_CLASS = "it.pintux.life.common.api.BedrockGUIApi";
    private static final String FORM_PLAYER_CLASS = "it.pintux.life.common.utils.FormPlayer";
    /**
     * Title of the trial builder made during validation; that builder is never sent.
     */
    private static final String PROBE_TITLE = "DratariaStaff Compatibility Probe";

    private StaffBedrockGuiCompatibilityProbe() {
    }

    /** Probes BedrockGUI using dynamic resolution only. */
    public static Result probe(final boolean integrationEnabled, final PluginManager pluginManager) {
        Objects.requireNonNull(pluginManager, "pluginManager");
        if (!integrationEnabled) {
            return Result.unavailable(
                    Status.DISABLED_BY_CONFIG,
                    "BedrockGUI integration is disabled by configuration."
            );
        }

        final Plugin plugin = pluginManager.getPlugin(PLUGIN_NAME);
        if (plugin == null) {
            return Result.unavailable(Status.PLUGIN_ABSENT, "BedrockGUI is not installed.");
        }
        if (!plugin.isEnabled()) {
            return Result.unavailable(Status.PLUGIN_DISABLED, "BedrockGUI is installed but not enabled.");
        }

        // Catching LinkageError as well means errors such as NoClassDefFoundError are reported as
        // INCOMPATIBLE instead of propagating to the caller.
        try {
            // The classes are resolved through the plugin's own class loader, and initialize=false
            // means their static initializers do not run during lookup.
            final ClassLoader loader = plugin.getClass().getClassLoader();
            final Class<?> apiClass = Class.forName(API_CLASS, false, loader);
            final Class<?> formPlayerClass = Class.forName(FORM_PLAYER_CLASS, false, loader);
            // Thrown as NoSuchMethodException so that this shape check takes the same INCOMPATIBLE
            // path as a missing method.
            if (!formPlayerClass.isInterface()) {
                throw new NoSuchMethodException("BedrockGUI FormPlayer is not an interface");
            }
            // getMethod finds only public methods. The static check matters because getInstance is
            // invoked below with a null receiver.
            final Method getInstance = apiClass.getMethod("getInstance");
            if (!Modifier.isStatic(getInstance.getModifiers())) {
                throw new NoSuchMethodException("BedrockGUIApi.getInstance() is not static");
            }
            // getMethod matches parameter types exactly, so canReceiveForms must be declared with
            // FormPlayer itself as its parameter type.
            final ApiSurface surface = new ApiSurface(
                    formPlayerClass,
                    getInstance,
                    apiClass.getMethod("createSimpleForm", String.class),
                    apiClass.getMethod("canReceiveForms", formPlayerClass)
            );
            // Exceptions thrown inside getInstance arrive wrapped in InvocationTargetException, a
            // ReflectiveOperationException handled by the catch below.
            final Object api = getInstance.invoke(null);
            if (api == null) {
                throw new NoSuchMethodException("BedrockGUIApi.getInstance() returned null");
            }
            // Calls the live API to build a real builder, so a throwing createSimpleForm also
            // makes the result INCOMPATIBLE.
            validateSimpleForm(surface, api);
            return Result.available(surface, api);
        } catch (final ReflectiveOperationException | LinkageError | RuntimeException exception) {
            // Only the exception's simple name is kept, e.g. "...incompatible with DratariaStaff:
            // ClassNotFoundException" when the API class is missing.
            return Result.unavailable(
                    Status.INCOMPATIBLE,
                    "BedrockGUI API is incompatible with DratariaStaff: "
                            + exception.getClass().getSimpleName()
            );
        }
    }

    /**
     * Checks the builder's runtime class, not createSimpleForm's declared return type, for the
     * same four signatures the form adapter later looks up; any missing one throws
     * NoSuchMethodException.
     */
    private static void validateSimpleForm(final ApiSurface surface, final Object api)
            throws ReflectiveOperationException {
        final Object builder = surface.createSimpleForm().invoke(api, PROBE_TITLE);
        if (builder == null) {
            throw new NoSuchMethodException("BedrockGUI SimpleForm builder is null");
        }
        final Class<?> type = builder.getClass();
        type.getMethod("content", String.class);
        type.getMethod("button", String.class, Consumer.class);
        type.getMethod("onClose", Consumer.class);
        final Method send = type.getMethod("send", surface.formPlayerClass());
        // isAssignableFrom accepts CompletableFuture or a subclass; a declared return type of
        // Future or Object fails the check.
        if (!CompletableFuture.class.isAssignableFrom(send.getReturnType())) {
            throw new NoSuchMethodException("BedrockGUI SimpleForm.send must return CompletableFuture");
        }
    }

    /**
     * probe produces AVAILABLE only through Result.available; every other value comes with an
     * empty surface and instance.
     */
    public enum Status {
        DISABLED_BY_CONFIG,
        PLUGIN_ABSENT,
        PLUGIN_DISABLED,
        INCOMPATIBLE,
        AVAILABLE
    }

    /**
     * All four components are non-null; absence is expressed with empty Optionals.
     */
    public record Result(
            Status status,
            String detail,
            Optional<ApiSurface> surface,
            Optional<Object> apiInstance
    ) {
        public Result {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(surface, "surface");
            Objects.requireNonNull(apiInstance, "apiInstance");
        }

        static Result unavailable(final Status status, final String detail) {
            return new Result(status, detail, Optional.empty(), Optional.empty());
        }

        static Result available(final ApiSurface surface, final Object instance) {
            return new Result(
                    Status.AVAILABLE,
                    "BedrockGUI API is compatible.",
                    Optional.of(surface),
                    Optional.of(instance)
            );
        }

        /**
         * Holds only for AVAILABLE; every other status counts as unusable.
         */
        public boolean available() {
            return this.status == Status.AVAILABLE;
        }
    }

    /**
     * Holds the classes and methods resolved from the loader seen at probe time; a later probe
     * replaces them with fresh ones.
     */
    public record ApiSurface(
            Class<?> formPlayerClass,
            Method getInstance,
            Method createSimpleForm,
            Method canReceiveForms
    ) {
        public ApiSurface {
            Objects.requireNonNull(formPlayerClass, "formPlayerClass");
            Objects.requireNonNull(getInstance, "getInstance");
            Objects.requireNonNull(createSimpleForm, "createSimpleForm");
            Objects.requireNonNull(canReceiveForms, "canReceiveForms");
        }
    }
}
