// Stand-in for the Paper API (org.bukkit.plugin.PluginManager), for building and running DratariaStaff here; not the real server.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import org.bukkit.Server;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class PluginManager {
    private record Registration(Class<?> type, Listener listener, Method method, EventPriority priority,
                                boolean ignoreCancelled, Plugin plugin) {}

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> handlers = new ArrayList<>();

    public PluginManager(Server server) { this.server = server; }

    /** Stand-in: adds a loaded plugin (not yet enabled). */
    public synchronized void addPlugin(Plugin plugin) {
        if (plugins.containsKey(plugin.getName())) throw new IllegalArgumentException("Plugin already loaded: " + plugin.getName());
        plugins.put(plugin.getName(), plugin);
    }

    public synchronized Plugin getPlugin(String name) { return plugins.get(name); }
    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }
    public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugins.containsValue(plugin) && plugin.isEnabled(); }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getPluginMeta().getDisplayName());
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, true);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getPluginMeta().getDisplayName(), failure);
            disablePlugin(plugin);
            return;
        }
        if (plugin.isEnabled()) callEvent(new PluginEnableEvent(plugin));
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getPluginMeta().getDisplayName());
        callEvent(new PluginDisableEvent(plugin));
        try {
            JavaPluginLoader.setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getPluginMeta().getDisplayName(), failure);
        }
        server.getScheduler().cancelTasks(plugin);
        unregister(null, plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, so code catching that type will not
        // catch this IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>();
        for (Method m : listener.getClass().getMethods()) methods.add(m);
        for (Method m : listener.getClass().getDeclaredMethods()) methods.add(m);
        List<Registration> found = new ArrayList<>();
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            found.add(new Registration(method.getParameterTypes()[0], listener, method, annotation.priority(), annotation.ignoreCancelled(), plugin));
        }
        synchronized (this) { handlers.addAll(found); }
    }

    /** Removes the handlers of a listener, or of a plugin (either may be null). */
    public synchronized void unregister(Listener listener, Plugin plugin) {
        handlers.removeIf(r -> (listener != null && r.listener() == listener) || (plugin != null && r.plugin() == plugin));
    }

    /** Handlers are bound to the exact event class, as Bukkit's per-class HandlerLists are. */
    public void callEvent(Event event) {
        // No check ties the calling thread to the event's async flag, which Bukkit enforces by
        // throwing IllegalStateException on a mismatch.
        List<Registration> matching;
        synchronized (this) {
            matching = new ArrayList<>(handlers.stream().filter(r -> r.type() == event.getClass()).toList());
        }
        matching.sort(Comparator.comparing(Registration::priority));
        for (Registration r : matching) {
            if (!r.plugin().isEnabled()) continue;
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException failure) {
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + r.plugin().getPluginMeta().getDisplayName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }
}
