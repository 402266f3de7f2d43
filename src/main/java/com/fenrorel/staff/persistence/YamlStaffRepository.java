/*
 * Holds the staff snapshot of punishments, notes, reports and recovery records in memory and
 * mirrors it to a YAML file. load must run first; snapshot and mutate throw until it has. A failed
 * entry is captured instead of aborting the load, and loadState records whether that happened.
 * mutate applies a caller's function and persists only when a different snapshot object comes
 * back. Persisting serializes every section, backs up the old file, writes atomically and then
 * swaps current. All public methods synchronize on the instance.
 */
package com.fenrorel.staff.persistence;

import com.fenrorel.staff.domain.PunishmentRecord;
import com.fenrorel.staff.domain.PunishmentType;
import com.fenrorel.staff.domain.ReportRecord;
import com.fenrorel.staff.domain.ReportStatus;
import com.fenrorel.staff.domain.StaffNote;
import com.fenrorel.staff.domain.StaffNoteCategory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Persists punishments, notes and reports to staff.yml; undecodable entries are kept as recovery records. */
public final class YamlStaffRepository {

    private static final int SCHEMA_VERSION = 1;
    /**
     * A fixed-width UTC stamp means file names sort lexicographically in time order. The pruning
     * step in backup relies on this when it sorts names in reverse to put the newest first.
     */
    private static final DateTimeFormatter BACKUP_STAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSSSSSSSS").withZone(ZoneOffset.UTC);

    /**
     * Stays NOT_LOADED until load runs. LOADED_WITH_RECOVERY is chosen whenever the recovery list
     * is non-empty, including records carried over from the file's own recovery section.
     */
    public enum LoadState {
        NOT_LOADED,
        LOADED_CLEAN,
        LOADED_WITH_RECOVERY
    }

    private final Path stateFile;
    private final int backupRetention;
    private final AtomicFileStore fileStore = new AtomicFileStore();
    private StaffSnapshot current = StaffSnapshot.empty();
    private LoadState loadState = LoadState.NOT_LOADED;

    public YamlStaffRepository(Path stateFile, int backupRetention) {
        this.stateFile = Objects.requireNonNull(stateFile, "stateFile").toAbsolutePath().normalize();
        // Zero is allowed. It makes backup copy nothing and delete every existing backup of this
        // file.
        if (backupRetention < 0) {
            throw new IllegalArgumentException("backupRetention cannot be negative");
        }
        this.backupRetention = backupRetention;
    }

    public synchronized StaffSnapshot load() {
        Optional<String> source = fileStore.read(stateFile);
        // A missing file counts as a clean, empty first run.
        if (source.isEmpty()) {
            current = StaffSnapshot.empty();
            loadState = LoadState.LOADED_CLEAN;
            return current;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(source.orElseThrow());
        } catch (InvalidConfigurationException exception) {
            throw new StaffPersistenceException("DratariaStaff staff state is not valid YAML", exception);
        }
        // Any schema other than the integer 1, or no schema at all, aborts the load before entries
        // are read.
        if (!yaml.isInt("schema-version") || yaml.getInt("schema-version") != SCHEMA_VERSION) {
            throw new StaffPersistenceException("Unsupported or missing DratariaStaff staff schema version");
        }
        List<StaffRecoveryRecord> recovery = new ArrayList<>();
        LinkedHashMap<UUID, PunishmentRecord> punishments = new LinkedHashMap<>();
        LinkedHashMap<UUID, StaffNote> notes = new LinkedHashMap<>();
        LinkedHashMap<UUID, ReportRecord> reports = new LinkedHashMap<>();
        // Previously saved recovery records are decoded first, into the same list that the
        // sections below append to. Unresolved entries therefore survive every reload and save.
        decode(yaml, "recovery", "recovery", recovery, (key, section) -> recovery.add(new StaffRecoveryRecord(
                section.getString("type"), section.getString("key"), section.getString("reason"),
                plain(section.get("data")))));
        decode(yaml, "punishments", "punishment", recovery, (key, section) -> {
            // The entry key must be a UUID. A bad key throws inside decode and turns the entry
            // into a recovery record rather than failing the load.
            UUID id = UUID.fromString(key);
            punishments.put(id, new PunishmentRecord(id, uuid(section, "target"), uuid(section, "staff"),
                    PunishmentType.valueOf(section.getString("type")), section.getString("reason"),
                    instant(section, "issued-at"), instant(section, "expires-at"), uuid(section, "revoked-by"),
                    instant(section, "revoked-at"), section.getString("revocation-reason")));
        });
        decode(yaml, "notes", "note", recovery, (key, section) -> {
            UUID id = UUID.fromString(key);
            notes.put(id, new StaffNote(id, uuid(section, "target"), uuid(section, "staff"),
                    StaffNoteCategory.valueOf(section.getString("category")), section.getString("message"),
                    instant(section, "created-at")));
        });
        decode(yaml, "reports", "report", recovery, (key, section) -> {
            UUID id = UUID.fromString(key);
            reports.put(id, new ReportRecord(id, uuid(section, "reporter"), uuid(section, "target"),
                    section.getString("reason"), instant(section, "created-at"),
                    ReportStatus.valueOf(section.getString("status")), uuid(section, "assigned-staff"),
                    uuid(section, "resolved-by"), instant(section, "updated-at"), section.getString("resolution")));
        });
        current = new StaffSnapshot(punishments, notes, reports, recovery);
        // Clean only when no entry needed recovery, counting both new failures and carried-over
        // records.
        loadState = recovery.isEmpty() ? LoadState.LOADED_CLEAN : LoadState.LOADED_WITH_RECOVERY;
        return current;
    }

    public synchronized StaffSnapshot snapshot() {
        ensureLoaded();
        return current;
    }

    public synchronized void mutate(UnaryOperator<StaffSnapshot> change) {
        Objects.requireNonNull(change, "change");
        ensureLoaded();
        // A null result from the function is rejected before any write.
        StaffSnapshot next = Objects.requireNonNull(change.apply(current), "snapshot");
        // The check is by identity: returning the same instance means no change and skips the
        // write. A new but equal snapshot is still written and backed up.
        if (next == current) {
            return;
        }
        persist(next);
    }

    public synchronized LoadState loadState() {
        return loadState;
    }

    private void persist(StaffSnapshot next) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", SCHEMA_VERSION);
        next.punishments().values().forEach(record -> {
            String base = "punishments." + record.punishmentId();
            // text turns UUIDs and Instants into strings and keeps null as null. Setting null
            // removes the key in Bukkit configuration, so absent fields read back as null through
            // uuid and instant.
            yaml.set(base + ".target", text(record.targetId()));
            yaml.set(base + ".staff", text(record.staffId()));
            yaml.set(base + ".type", record.type().name());
            yaml.set(base + ".reason", record.reason());
            yaml.set(base + ".issued-at", text(record.issuedAt()));
            yaml.set(base + ".expires-at", text(record.expiresAt()));
            yaml.set(base + ".revoked-by", text(record.revokedBy()));
            yaml.set(base + ".revoked-at", text(record.revokedAt()));
            yaml.set(base + ".revocation-reason", record.revocationReason());
        });
        next.notes().values().forEach(note -> {
            String base = "notes." + note.noteId();
            yaml.set(base + ".target", text(note.targetId()));
            yaml.set(base + ".staff", text(note.staffId()));
            yaml.set(base + ".category", note.category().name());
            yaml.set(base + ".message", note.message());
            yaml.set(base + ".created-at", text(note.createdAt()));
        });
        next.reports().values().forEach(report -> {
            String base = "reports." + report.reportId();
            yaml.set(base + ".reporter", text(report.reporterId()));
            yaml.set(base + ".target", text(report.targetId()));
            yaml.set(base + ".reason", report.reason());
            yaml.set(base + ".created-at", text(report.createdAt()));
            yaml.set(base + ".status", report.status().name());
            yaml.set(base + ".assigned-staff", text(report.assignedStaffId()));
            yaml.set(base + ".resolved-by", text(report.resolvedByStaffId()));
            yaml.set(base + ".updated-at", text(report.updatedAt()));
            yaml.set(base + ".resolution", report.resolution());
        });
        for (int index = 0; index < next.recovery().size(); index++) {
            StaffRecoveryRecord record = next.recovery().get(index);
            // Recovery records are keyed by list position, so their keys are renumbered from 0 on
            // every save.
            String base = "recovery." + index;
            yaml.set(base + ".type", record.recordType());
            yaml.set(base + ".key", record.sourceKey());
            yaml.set(base + ".reason", record.reason());
            // Raw data maps are written back as nested sections, which plain can rebuild on the
            // next load.
            writeMap(yaml.createSection(base + ".data"), record.rawData());
        }
        // The backup runs before the write, so it holds the previous file contents. If the backup
        // throws, nothing is written and current stays as it was.
        backup();
        fileStore.write(stateFile, yaml.saveToString());
        // current advances only after the file write succeeded.
        current = next;
    }

    private void backup() {
        // On the first save there is no file, so no copy is made and no pruning happens.
        if (!Files.exists(stateFile)) {
            return;
        }
        Path folder = stateFile.resolveSibling("backups");
        // Only files ending in "-" plus the state file's name count as backups of this file. For
        // example, state.yml gives "-state.yml".
        String suffix = "-" + stateFile.getFileName();
        try {
            if (backupRetention > 0) {
                Files.createDirectories(folder);
                Files.copy(stateFile, folder.resolve(BACKUP_STAMP.format(Instant.now()) + suffix),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // With a retention of 0 the folder may never have been created, and then there is
            // nothing to prune.
            if (!Files.isDirectory(folder)) {
                return;
            }
            List<Path> backups;
            try (Stream<Path> files = Files.list(folder)) {
                // The reverse name order puts the newest backup first, thanks to the fixed-width
                // stamp.
                backups = files.filter(file -> file.getFileName().toString().endsWith(suffix))
                        .sorted(Comparator.reverseOrder())
                        .toList();
            }
            // Everything past the newest backupRetention files is deleted. For example, 7 backups
            // with a retention of 5 gives subList(5, 7), which removes the two oldest.
            for (Path old : backups.subList(Math.min(backupRetention, backups.size()), backups.size())) {
                Files.deleteIfExists(old);
            }
        } catch (IOException exception) {
            throw new StaffPersistenceException("Could not back up DratariaStaff staff state", exception);
        }
    }

    private void ensureLoaded() {
        if (loadState == LoadState.NOT_LOADED) {
            throw new StaffPersistenceException("DratariaStaff staff repository has not been loaded");
        }
    }

    /**
     * An absent section is skipped, and a root that is not a section fails the whole load. For
     * each key, any RuntimeException, such as a bad UUID, unknown enum or bad time, is caught and
     * stored as a recovery record. Each record holds the type label, key, exception text and raw
     * value, so the other entries still load.
     */
    private static void decode(YamlConfiguration yaml, String path, String type, List<StaffRecoveryRecord> recovery,
                               BiConsumer<String, ConfigurationSection> decoder) {
        if (yaml.get(path) == null) {
            return;
        }
        ConfigurationSection root = yaml.getConfigurationSection(path);
        if (root == null) {
            throw new StaffPersistenceException("DratariaStaff " + path + " root is not a section");
        }
        for (String key : root.getKeys(false)) {
            try {
                ConfigurationSection section = root.getConfigurationSection(key);
                if (section == null) {
                    throw new IllegalArgumentException("entry is not a section");
                }
                decoder.accept(key, section);
            } catch (RuntimeException exception) {
                // The raw value is captured even when the entry is not a section, so the original
                // data is written back on the next save.
                recovery.add(new StaffRecoveryRecord(type, key, exception.toString(), plain(root.get(key))));
            }
        }
    }

    /**
     * Turns a section into nested LinkedHashMaps and skips null children. A plain value is wrapped
     * under "value": a scalar entry "abc" becomes {value=abc}, and null becomes an empty map.
     */
    private static Map<String, Object> plain(Object value) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        if (value instanceof ConfigurationSection section) {
            section.getValues(false).forEach((key, child) -> {
                if (child != null) {
                    map.put(key, child instanceof ConfigurationSection ? plain(child) : child);
                }
            });
        } else if (value != null) {
            map.put("value", value);
        }
        return map;
    }

    /**
     * The inverse of plain. Nested maps become child sections, and keys are converted with
     * String.valueOf.
     */
    private static void writeMap(ConfigurationSection section, Map<?, ?> data) {
        data.forEach((key, value) -> {
            if (value instanceof Map<?, ?> nested) {
                writeMap(section.createSection(String.valueOf(key)), nested);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    private static UUID uuid(ConfigurationSection section, String path) {
        String value = section.getString(path);
        // Whitespace is trimmed before parsing. An invalid value throws IllegalArgumentException,
        // which decode turns into a recovery record.
        return value == null ? null : UUID.fromString(value.trim());
    }

    /**
     * Accepts an Instant, or a Date, which a YAML parser may produce for unquoted timestamps.
     * Otherwise it parses the value's text as an ISO-8601 instant.
     */
    private static Instant instant(ConfigurationSection section, String path) {
        Object value = section.get(path);
        if (value instanceof Instant instant) {
            return instant;
        }
        if (value instanceof Date date) {
            return date.toInstant();
        }
        return value == null ? null : Instant.parse(String.valueOf(value).trim());
    }
}
