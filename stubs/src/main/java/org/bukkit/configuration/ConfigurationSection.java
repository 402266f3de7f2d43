// Stand-in for the Paper API (org.bukkit.configuration.ConfigurationSection), for building and running DratariaStaff here; not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.file.FileConfiguration;

/** A section of a configuration: nested maps addressed by dotted paths; missing values fall back to the root's defaults. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection parent;
    private final String path;

    protected ConfigurationSection() { this.parent = null; this.path = ""; }

    protected ConfigurationSection(ConfigurationSection parent, String name) {
        this.parent = parent;
        this.path = parent.path.isEmpty() ? name : parent.path + "." + name;
    }

    public ConfigurationSection getRoot() { return parent == null ? this : parent.getRoot(); }
    public String getName() { return path.substring(path.lastIndexOf('.') + 1); }

    private Object local(String key) {
        int dot = key.indexOf('.');
        if (dot < 0) return map.get(key);
        return map.get(key.substring(0, dot)) instanceof ConfigurationSection s ? s.local(key.substring(dot + 1)) : null;
    }

    private Object fallback(String key) {
        if (getRoot() instanceof FileConfiguration root && root.getDefaults() != null && root.getDefaults() != this) {
            return root.getDefaults().get(path.isEmpty() ? key : path + "." + key, null);
        }
        return null;
    }

    public Object get(String key) { return get(key, null); }

    /**
     * Consults the root's defaults before def, whereas Bukkit's two-argument get returns def
     * without looking at the defaults; getInt, getLong, getDouble and getBoolean here therefore
     * also see default values that Bukkit's versions with an explicit default would not.
     */
    public Object get(String key, Object def) {
        if (key.isEmpty()) return this;
        Object value = local(key);
        if (value == null) value = fallback(key);
        return value == null ? def : value;
    }

    public boolean contains(String key) { return get(key) != null; }

    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot >= 0) {
            String head = key.substring(0, dot);
            ConfigurationSection child = map.get(head) instanceof ConfigurationSection s ? s : null;
            if (child == null) {
                if (value == null) return;
                child = createSection(head);
            }
            child.set(key.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(key);
        } else if (value instanceof Map<?, ?> m) {
            createSection(key, m);
        } else {
            map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String key) {
        int dot = key.indexOf('.');
        if (dot >= 0) {
            String head = key.substring(0, dot);
            ConfigurationSection child = map.get(head) instanceof ConfigurationSection s ? s : createSection(head);
            return child.createSection(key.substring(dot + 1));
        }
        ConfigurationSection section = new ConfigurationSection(this, key);
        map.put(key, section);
        return section;
    }

    public ConfigurationSection createSection(String key, Map<?, ?> values) {
        ConfigurationSection section = createSection(key);
        values.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m) section.createSection(String.valueOf(k), m);
            else section.set(String.valueOf(k), v);
        });
        return section;
    }

    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (deep && v instanceof ConfigurationSection s) s.getValues(true).forEach((k2, v2) -> out.put(k + "." + k2, v2));
        });
        return out;
    }

    public ConfigurationSection getConfigurationSection(String key) {
        return get(key) instanceof ConfigurationSection s ? s : null;
    }

    public boolean isInt(String key) { return get(key) instanceof Integer; }

    public String getString(String key) { return getString(key, null); }
    public String getString(String key, String def) {
        Object v = get(key, def);
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    private static Number number(Object v) {
        if (v instanceof Number n) return n;
        if (v instanceof String s) {
            try { return Double.valueOf(s.trim()); } catch (NumberFormatException ignored) { }
        }
        return null;
    }

    public int getInt(String key) { return getInt(key, 0); }
    /**
     * Numeric strings such as "5" or "2.5" are parsed here, so getInt("k") on "2.5" gives 2;
     * Bukkit's getInt, getLong and getDouble return the default for any value that is not a
     * Number.
     */
    public int getInt(String key, int def) { Number n = number(get(key)); return n == null ? def : n.intValue(); }
    public long getLong(String key) { return getLong(key, 0L); }
    public long getLong(String key, long def) {
        Object v = get(key);
        if (v instanceof String s) { try { return Long.parseLong(s.trim()); } catch (NumberFormatException ignored) { } }
        Number n = number(v);
        return n == null ? def : n.longValue();
    }
    public double getDouble(String key) { return getDouble(key, 0D); }
    public double getDouble(String key, double def) { Number n = number(get(key)); return n == null ? def : n.doubleValue(); }
    public boolean getBoolean(String key) { return getBoolean(key, false); }
    public boolean getBoolean(String key, boolean def) { return get(key) instanceof Boolean b ? b : def; }

    public List<?> getList(String key) { return getList(key, null); }
    public List<?> getList(String key, List<?> def) { return get(key, def) instanceof List<?> l ? l : def; }

    public List<String> getStringList(String key) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(key);
        if (list != null) {
            for (Object v : list) {
                if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character) out.add(String.valueOf(v));
            }
        }
        return out;
    }

    /** Plain maps and lists of this section, for writing out. */
    public Map<String, Object> toPlainMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, plain(v)));
        return out;
    }

    private static Object plain(Object v) {
        if (v instanceof ConfigurationSection s) return s.toPlainMap();
        if (v instanceof List<?> l) { List<Object> out = new ArrayList<>(); l.forEach(e -> out.add(plain(e))); return out; }
        if (v instanceof Map<?, ?> m) { Map<String, Object> out = new LinkedHashMap<>(); m.forEach((k, e) -> out.put(String.valueOf(k), plain(e))); return out; }
        if (v instanceof Set<?> set) return plain(new ArrayList<>(set));
        if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof java.util.Date) return v;
        if (v instanceof Enum<?> e) return e.name();
        return String.valueOf(v);
    }

    @Override public String toString() { return getClass().getSimpleName() + "[path='" + path + "']"; }
}
