/*
 * Keeps all investigation profiles in one YAML file at schema version 1, written through
 * AtomicFileStore. load() must run before snapshot, find or save, which otherwise throw. An
 * unmodifiable map is held in memory and replaced as a whole on every change; every save rewrites
 * the full file before swapping in the new map. Public methods synchronise on the repository
 * instance.
 */
package com.fenrorel.staff.investigation;

import com.fenrorel.staff.persistence.AtomicFileStore;
import com.fenrorel.staff.persistence.StaffPersistenceException;

import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class InvestigationRepository {

    /**
     * The only version load accepts and the one persist writes.
     */
    private static final int SCHEMA_VERSION = 1;

    private final Path stateFile;
    private final AtomicFileStore fileStore;
    /**
     * Replaced rather than mutated; reads before load are blocked by the flag below, not by this
     * empty map.
     */
    private Map<UUID, InvestigationProfile> current = Map.of();
    private boolean loaded;

    public InvestigationRepository(Path stateFile) {
        this(stateFile, new AtomicFileStore());
    }

    InvestigationRepository(Path stateFile, AtomicFileStore fileStore) {
        // Absolute and normalised so the same file is addressed regardless of the working
        // directory.
        this.stateFile = Objects.requireNonNull(stateFile, "stateFile").toAbsolutePath().normalize();
        this.fileStore = Objects.requireNonNull(fileStore, "fileStore");
    }

    public synchronized Map<UUID, InvestigationProfile> load() {
        Optional<String> source = fileStore.read(stateFile);
        // When the store returns no content, the repository starts empty and counts as loaded.
        if (source.isEmpty()) {
            current = Map.of();
            loaded = true;
            return current;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(source.orElseThrow());
        } catch (InvalidConfigurationException exception) {
            throw new StaffPersistenceException("DratariaStaff profile state is not valid YAML", exception);
        }
        // The version must be stored as an integer equal to 1; a missing, text or other value
        // throws before current is touched, so earlier state survives.
        if (!yaml.isInt("schema-version") || yaml.getInt("schema-version") != SCHEMA_VERSION) {
            throw new StaffPersistenceException("Unsupported or missing DratariaStaff profile schema version");
        }
        LinkedHashMap<UUID, InvestigationProfile> profiles = new LinkedHashMap<>();
        // An absent profiles key means no profiles; a present key that is not a section is an
        // error.
        Object rawRoot = yaml.get("profiles");
        if (rawRoot != null) {
            ConfigurationSection root = yaml.getConfigurationSection("profiles");
            if (root == null) {
                throw new StaffPersistenceException("DratariaStaff profiles root is not a section");
            }
            // A single bad entry aborts the whole load, for example a key that is not a UUID, a
            // missing timestamp, or last-seen before first-seen, and the message names the
            // offending key.
            for (String key : root.getKeys(false)) {
                try {
                    UUID playerId = UUID.fromString(key);
                    ConfigurationSection section = root.getConfigurationSection(key);
                    if (section == null) {
                        throw new IllegalArgumentException("profile is not a section");
                    }
                    PlayerLocationSnapshot location = decodeLocation(section.getConfigurationSection("location"));
                    InvestigationProfile profile = new InvestigationProfile(
                            playerId,
                            section.getString("last-known-name"),
                            parseInstant(section.get("first-seen")),
                            parseInstant(section.get("last-seen")),
                            location
                    );
                    profiles.put(playerId, profile);
                } catch (RuntimeException exception) {
                    throw new StaffPersistenceException("Invalid DratariaStaff profile entry: " + key, exception);
                }
            }
        }
        current = Map.copyOf(profiles);
        loaded = true;
        // Returns a separate copy rather than the held map.
        return snapshot();
    }

    public synchronized Map<UUID, InvestigationProfile> snapshot() {
        ensureLoaded();
        return Map.copyOf(current);
    }

    public synchronized Optional<InvestigationProfile> find(UUID playerId) {
        ensureLoaded();
        return Optional.ofNullable(current.get(playerId));
    }

    /**
     * A profile with an existing id replaces the old entry; other entries are carried over
     * unchanged.
     */
    public synchronized void save(InvestigationProfile profile) {
        Objects.requireNonNull(profile, "profile");
        ensureLoaded();
        LinkedHashMap<UUID, InvestigationProfile> next = new LinkedHashMap<>(current);
        next.put(profile.playerId(), profile);
        persist(next);
    }

    /**
     * Every profile is serialised on each call. current is swapped only after the write returns,
     * so a write that throws leaves memory matching the old file.
     */
    private void persist(Map<UUID, InvestigationProfile> next) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", SCHEMA_VERSION);
        next.values().forEach(profile -> {
            String base = "profiles." + profile.playerId();
            // Setting a null name removes the key, so profiles without a name are stored without
            // that line.
            yaml.set(base + ".last-known-name", profile.lastKnownName());
            yaml.set(base + ".first-seen", profile.firstSeenAt().toString());
            yaml.set(base + ".last-seen", profile.lastSeenAt().toString());
            encodeLocation(yaml, base + ".location", profile.lastLocation());
        });
        fileStore.write(stateFile, yaml.saveToString());
        current = Map.copyOf(next);
    }

    private void ensureLoaded() {
        if (!loaded) {
            throw new StaffPersistenceException("DratariaStaff profile repository has not been loaded");
        }
    }

    /**
     * A null location writes no section, which decodeLocation reads back as null.
     */
    static void encodeLocation(YamlConfiguration yaml, String path, PlayerLocationSnapshot location) {
        if (location == null) {
            return;
        }
        yaml.set(path + ".world", location.world());
        yaml.set(path + ".x", location.x());
        yaml.set(path + ".y", location.y());
        yaml.set(path + ".z", location.z());
        yaml.set(path + ".yaw", location.yaw());
        yaml.set(path + ".pitch", location.pitch());
    }

    /**
     * A missing section or a blank world yields null; absent coordinates read as 0, and yaw and
     * pitch are narrowed to float.
     */
    static PlayerLocationSnapshot decodeLocation(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        String world = section.getString("world");
        if (world == null || world.isBlank()) {
            return null;
        }
        return new PlayerLocationSnapshot(
                world,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw"),
                (float) section.getDouble("pitch")
        );
    }

    /**
     * Timestamps are written with Instant.toString, ISO-8601 text that Instant.parse reads back
     * after trimming. Date and Instant values are also accepted, covering YAML that parsed an
     * unquoted timestamp itself.
     */
    static Instant parseInstant(Object value) {
        if (value instanceof Instant instant) {
            return instant;
        }
        if (value instanceof Date date) {
            return date.toInstant();
        }
        if (value == null) {
            throw new IllegalArgumentException("missing timestamp");
        }
        try {
            return Instant.parse(String.valueOf(value).trim());
        } catch (DateTimeParseException exception) {
            throw new IllegalArgumentException("invalid timestamp", exception);
        }
    }
}
