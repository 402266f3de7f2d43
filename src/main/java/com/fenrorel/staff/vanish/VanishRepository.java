/*
 * Keeps the set of vanished players in a YAML file, read through AtomicFileStore, and mirrors it
 * in an immutable in-memory map. load() must run first: until it succeeds, snapshot, enable and
 * disable throw. enable and disable each build a full new map, write the whole file, and only then
 * swap the map in, so a failed write leaves memory unchanged. Every public method synchronizes on
 * the instance, so reads and writes never interleave.
 */
package com.fenrorel.staff.vanish;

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

/** Persists vanish records to a YAML state file. */
public final class VanishRepository {

    /**
     * load rejects any file whose schema-version is not exactly this integer, and persist always
     * writes it.
     */
    private static final int SCHEMA_VERSION = 1;

    private final Path stateFile;
    private final AtomicFileStore fileStore;
    /**
     * Always an immutable map that is replaced rather than mutated, so copies handed out never
     * change underneath callers.
     */
    private Map<UUID, VanishRecord> current = Map.of();
    private boolean loaded;

    public VanishRepository(Path stateFile) {
        this(stateFile, new AtomicFileStore());
    }

    VanishRepository(Path stateFile, AtomicFileStore fileStore) {
        // Normalized to an absolute path, so relative and absolute spellings of one file are
        // treated alike.
        this.stateFile = Objects.requireNonNull(stateFile, "stateFile").toAbsolutePath().normalize();
        this.fileStore = Objects.requireNonNull(fileStore, "fileStore");
    }

    public synchronized Map<UUID, VanishRecord> load() {
        Optional<String> source = this.fileStore.read(this.stateFile);
        // No content counts as "nobody vanished" and still marks the repository loaded.
        if (source.isEmpty()) {
            this.current = Map.of();
            this.loaded = true;
            return this.current;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(source.orElseThrow());
        } catch (InvalidConfigurationException exception) {
            throw new StaffPersistenceException("DratariaStaff vanish state is not valid YAML", exception);
        }

        // isInt fails for a quoted value, so schema-version: "1" is rejected as well as a missing
        // key or a different number.
        if (!yaml.isInt("schema-version") || yaml.getInt("schema-version") != SCHEMA_VERSION) {
            throw new StaffPersistenceException("Unsupported or missing DratariaStaff vanish schema version");
        }

        LinkedHashMap<UUID, VanishRecord> loadedRecords = new LinkedHashMap<>();
        Object rawRoot = yaml.get("vanished");
        // A missing "vanished" key yields an empty map, but one that exists and is not a section,
        // such as a list, fails the load.
        if (rawRoot != null) {
            ConfigurationSection root = yaml.getConfigurationSection("vanished");
            if (root == null) {
                throw new StaffPersistenceException("DratariaStaff vanish root is not a section");
            }
            // Only direct children are read, and each key must be a UUID string.
            for (String key : root.getKeys(false)) {
                try {
                    UUID playerId = UUID.fromString(key);
                    Instant enabledAt = parseInstant(root.get(key + ".enabled-at"));
                    loadedRecords.put(playerId, new VanishRecord(playerId, enabledAt));
                } catch (RuntimeException exception) {
                    throw new StaffPersistenceException("Invalid DratariaStaff vanish entry: " + key, exception);
                }
            }
        }

        // Assigned only after every entry has parsed, so a failing load keeps the previous map and
        // loaded flag.
        this.current = Map.copyOf(loadedRecords);
        this.loaded = true;
        return this.snapshot();
    }

    public synchronized Map<UUID, VanishRecord> snapshot() {
        this.ensureLoaded();
        return Map.copyOf(this.current);
    }

    public synchronized void enable(VanishRecord record) {
        Objects.requireNonNull(record, "record");
        this.ensureLoaded();
        // Copy-then-put replaces any existing record for the same player, so enabling again
        // overwrites the earlier enabledAt.
        LinkedHashMap<UUID, VanishRecord> next = new LinkedHashMap<>(this.current);
        next.put(record.playerId(), record);
        this.persist(next);
    }

    public synchronized void disable(UUID playerId) {
        Objects.requireNonNull(playerId, "playerId");
        this.ensureLoaded();
        // Returns without writing when the player has no record.
        if (!this.current.containsKey(playerId)) {
            return;
        }
        LinkedHashMap<UUID, VanishRecord> next = new LinkedHashMap<>(this.current);
        next.remove(playerId);
        this.persist(next);
    }

    /**
     * Rebuilds the whole document from scratch, so the file holds exactly the entries in next.
     * Each time is written as Instant.toString's ISO-8601 text, which parseInstant reads back with
     * Instant.parse.
     */
    private void persist(Map<UUID, VanishRecord> next) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", SCHEMA_VERSION);
        next.values().forEach(record ->
                yaml.set("vanished." + record.playerId() + ".enabled-at", record.enabledAt().toString()));
        this.fileStore.write(this.stateFile, yaml.saveToString());
        // Runs only after write returns, keeping memory in step with what reached the file.
        this.current = Map.copyOf(next);
    }

    private void ensureLoaded() {
        if (!this.loaded) {
            throw new StaffPersistenceException("DratariaStaff vanish repository has not been loaded");
        }
    }

    /**
     * Accepts an Instant, a Date (the form the YAML parser may produce for an unquoted timestamp),
     * or text that Instant.parse accepts after trimming. Anything else throws
     * IllegalArgumentException, which load wraps.
     */
    private static Instant parseInstant(Object value) {
        if (value instanceof Instant instant) {
            return instant;
        }
        if (value instanceof Date date) {
            return date.toInstant();
        }
        if (value == null) {
            throw new IllegalArgumentException("missing enabled-at");
        }
        try {
            return Instant.parse(String.valueOf(value).trim());
        } catch (DateTimeParseException exception) {
            throw new IllegalArgumentException("invalid enabled-at", exception);
        }
    }
}
