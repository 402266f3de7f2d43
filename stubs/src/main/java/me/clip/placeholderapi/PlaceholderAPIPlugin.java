// Stand-in for the PlaceholderAPI plugin (me.clip.placeholderapi.PlaceholderAPIPlugin), for building and running DratariaStaff here; not the real PlaceholderAPI.
package me.clip.placeholderapi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps the registered expansions by identifier and replaces %identifier_key% through them. */
public class PlaceholderAPIPlugin extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");
    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();

    /**
     * Registration lives on the plugin here; PlaceholderAPI keeps it in its LocalExpansionManager.
     */
    public synchronized boolean registerExpansion(PlaceholderExpansion expansion) {
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        if (expansions.containsKey(id)) return false;
        expansions.put(id, expansion);
        return true;
    }

    public synchronized boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    public synchronized PlaceholderExpansion getExpansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }

    /**
     * Offered on the plugin instance here; in PlaceholderAPI this replacement is the static
     * PlaceholderAPI.setPlaceholders.
     */
    public String setPlaceholders(OfflinePlayer player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = isEnabled() ? getExpansion(m.group(1)) : null;
            String value = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    @Override
    public synchronized void onDisable() {
        expansions.clear();
    }
}
