/*
 * Keeps every player's location events in memory and in a YAML file written through
 * AtomicFileStore. load must run before snapshot, totalEvents or replaceAll, which otherwise throw
 * StaffPersistenceException. load parses players.<playerId>.<eventId> sections and sorts each
 * player's events by time. replaceAll writes the whole map back and then swaps the in-memory copy.
 * Timestamp and location encoding is shared with InvestigationRepository's static helpers, and all
 * public methods synchronize on the instance.
 */
package com.fenrorel.staff.investigation;

import com.fenrorel.staff.persistence.AtomicFileStore;
import com.fenrorel.staff.persistence.StaffPersistenceException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class LocationHistoryRepository {

    private static final int SCHEMA_VERSION = 1;

    private final Path stateFile;
    private final AtomicFileStore fileStore;
    /**
     * Immutable map that is replaced as a whole, never changed in place. A map handed out by
     * snapshot is not altered by a later replaceAll.
     */
    private Map<UUID, List<LocationEventRecord>> current = Map.of();
    /**
     * Set by load and checked by ensureLoaded. This means a write can never overwrite a file that
     * was not read first.
     */
    private boolean loaded;

    public LocationHistoryRepository(Path stateFile) {
        this(stateFile, new AtomicFileStore());
    }

    LocationHistoryRepository(Path stateFile, AtomicFileStore fileStore) {
        // Stored absolute and normalized, so later relative-path resolution or working-directory
        // changes do not move the target.
        this.stateFile = Objects.requireNonNull(stateFile, "stateFile").toAbsolutePath().normalize();
        this.fileStore = Objects.requireNonNull(fileStore, "fileStore");
    }

    public synchronized Map<UUID, List<LocationEventRecord>> load() {
        Optional<String> source = fileStore.read(stateFile);
        // A missing file is a valid, empty, loaded history rather than an error, because
        // AtomicFileStore.read returns empty on NoSuchFileException.
        if (source.isEmpty()) {
            current = Map.of();
            loaded = true;
            return current;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(source.orElseThrow());
        } catch (InvalidConfigurationException exception) {
            throw new StaffPersistenceException("DratariaStaff location history is not valid YAML", exception);
        }
        // The schema version must be the integer 1. A missing or different value aborts the load
        // before any entry is read.
        if (!yaml.isInt("schema-version") || yaml.getInt("schema-version") != SCHEMA_VERSION) {
            throw new StaffPersistenceException("Unsupported or missing DratariaStaff location history schema version");
        }
        LinkedHashMap<UUID, List<LocationEventRecord>> history = new LinkedHashMap<>();
        // An absent players key is an empty history. A players value that is present but not a
        // section fails the whole load.
        Object rawRoot = yaml.get("players");
        if (rawRoot != null) {
            ConfigurationSection root = yaml.getConfigurationSection("players");
            if (root == null) {
                throw new StaffPersistenceException("DratariaStaff location history root is not a section");
            }
            for (String key : root.getKeys(false)) {
                // A bad player key or event key, an unknown or missing type, or a malformed time
                // or location throws here. The error is wrapped with the player key, so one bad
                // entry fails the entire load rather than being skipped.
                try {
                    UUID playerId = UUID.fromString(key);
                    ConfigurationSection player = root.getConfigurationSection(key);
                    if (player == null) {
                        throw new IllegalArgumentException("player history is not a section");
                    }
                    List<LocationEventRecord> events = new ArrayList<>();
                    for (String eventKey : player.getKeys(false)) {
                        ConfigurationSection section = player.getConfigurationSection(eventKey);
                        if (section == null) {
                            throw new IllegalArgumentException("event is not a section");
                        }
                        events.add(new LocationEventRecord(
                                UUID.fromString(eventKey),
                                playerId,
                                LocationEventType.valueOf(section.getString("type")),
                                InvestigationRepository.parseInstant(section.get("occurred-at")),
                                InvestigationRepository.decodeLocation(section.getConfigurationSection("location")),
                                InvestigationRepository.decodeLocation(section.getConfigurationSection("previous-location")),
                                section.getString("context")
                        ));
                    }
                    // Sorted by occurredAt so that snapshot's oldest-first order holds whatever
                    // the key order in the file is.
                    events.sort(Comparator.comparing(LocationEventRecord::occurredAt));
                    history.put(playerId, events);
                } catch (RuntimeException exception) {
                    throw new StaffPersistenceException("Invalid DratariaStaff location history entry: " + key, exception);
                }
            }
        }
        // copy drops players whose section held no events and freezes the lists, so current is
        // always immutable.
        current = copy(history);
        loaded = true;
        return snapshot();
    }

    /** Events per player, oldest first. */
    public synchronized Map<UUID, List<LocationEventRecord>> snapshot() {
        ensureLoaded();
        return current;
    }

    public synchronized int totalEvents() {
        ensureLoaded();
        // Total across all players. For example, two players with 3 and 4 events give 7.
        return current.values().stream().mapToInt(List::size).sum();
    }

    /** Replaces the whole history; players with no events are dropped. */
    public synchronized void replaceAll(Map<UUID, List<LocationEventRecord>> next) {
        Objects.requireNonNull(next, "next");
        // Requires a prior load, so an unread file on disk is never replaced blindly.
        ensureLoaded();
        // The input is copied first. Players with empty lists are therefore neither written nor
        // kept, and later edits to the caller's lists do not reach current.
        Map<UUID, List<LocationEventRecord>> copy = copy(next);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", SCHEMA_VERSION);
        copy.forEach((playerId, events) -> events.forEach(event -> {
            // Uses the same players.<playerId>.<eventId> layout that load reads back, with the
            // event UUID as the key.
            String base = "players." + playerId + "." + event.eventId();
            yaml.set(base + ".type", event.type().name());
            yaml.set(base + ".occurred-at", event.occurredAt().toString());
            InvestigationRepository.encodeLocation(yaml, base + ".location", event.location());
            InvestigationRepository.encodeLocation(yaml, base + ".previous-location", event.previousLocation());
            // A null context is simply left out. On load, getString returns null for the missing
            // key, so the value round-trips.
            if (event.context() != null) {
                yaml.set(base + ".context", event.context());
            }
        }));
        // The file is written before current is swapped. If the write throws, memory still matches
        // the previous file.
        fileStore.write(stateFile, yaml.saveToString());
        current = copy;
    }

    private void ensureLoaded() {
        if (!loaded) {
            throw new StaffPersistenceException("DratariaStaff location history repository has not been loaded");
        }
    }

    /**
     * Keeps only players with at least one event and returns immutable lists inside an immutable
     * map.
     */
    private static Map<UUID, List<LocationEventRecord>> copy(Map<UUID, List<LocationEventRecord>> source) {
        LinkedHashMap<UUID, List<LocationEventRecord>> copy = new LinkedHashMap<>();
        source.forEach((playerId, events) -> {
            if (!events.isEmpty()) {
                copy.put(playerId, List.copyOf(events));
            }
        });
        return Map.copyOf(copy);
    }
}
