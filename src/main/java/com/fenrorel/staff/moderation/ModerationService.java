/*
 * Issues, revokes and looks up punishment records in the YAML staff repository's snapshot. Writes
 * go through repository.mutate with a function that returns either the unchanged snapshot or a new
 * StaffSnapshot with a copied punishment map, carrying notes, reports and recovery over; results
 * made inside that function leave it through an AtomicReference. Reads take the current snapshot
 * and filter by target, family and activity at the given time, and when a target has several
 * active records of a family the one issued latest is chosen.
 */
package com.fenrorel.staff.moderation;

import com.fenrorel.staff.domain.PunishmentFamily;
import com.fenrorel.staff.domain.PunishmentRecord;
import com.fenrorel.staff.domain.PunishmentType;
import com.fenrorel.staff.persistence.StaffSnapshot;
import com.fenrorel.staff.persistence.YamlStaffRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public final class ModerationService {
    private final YamlStaffRepository repository;

    public ModerationService(YamlStaffRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    public IssuePunishmentResult issue(UUID targetId,
                                       UUID staffId,
                                       PunishmentType type,
                                       String reason,
                                       Duration duration,
                                       Instant now) {
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(staffId, "staffId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(now, "now");
        // The mutate function sets this because a lambda cannot assign a local; every path must
        // set it, or the final requireNonNull throws.
        AtomicReference<IssuePunishmentResult> result = new AtomicReference<>();
        repository.mutate(snapshot -> {
            Optional<PunishmentRecord> active = findActive(snapshot, targetId, type.family(), now);
            // The duplicate check applies only to enforced types; a non-enforced type is recorded
            // even when another record of its family is active.
            if (type.enforced() && active.isPresent()) {
                result.set(new IssuePunishmentResult(IssuePunishmentResult.Status.ALREADY_ACTIVE, active.orElseThrow()));
                return snapshot;
            }
            PunishmentRecord record = PunishmentRecord.issue(targetId, staffId, type, reason, now, duration);
            // Copies into a new LinkedHashMap instead of editing the snapshot's map, keeping
            // insertion order and leaving the old map unchanged.
            LinkedHashMap<UUID, PunishmentRecord> records = new LinkedHashMap<>(snapshot.punishments());
            records.put(record.punishmentId(), record);
            result.set(new IssuePunishmentResult(IssuePunishmentResult.Status.ISSUED, record));
            return new StaffSnapshot(records, snapshot.notes(), snapshot.reports(), snapshot.recovery());
        });
        return Objects.requireNonNull(result.get(), "punishment issue result");
    }

    public RevokePunishmentResult revokeActive(UUID targetId,
                                               PunishmentFamily family,
                                               UUID staffId,
                                               String reason,
                                               Instant now) {
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(family, "family");
        Objects.requireNonNull(staffId, "staffId");
        Objects.requireNonNull(now, "now");
        AtomicReference<RevokePunishmentResult> result = new AtomicReference<>();
        repository.mutate(snapshot -> {
            // Revokes only the newest active record of the family; older active ones, if any, stay
            // in force.
            PunishmentRecord active = findActive(snapshot, targetId, family, now).orElse(null);
            if (active == null) {
                result.set(new RevokePunishmentResult(RevokePunishmentResult.Status.NOT_ACTIVE, null));
                return snapshot;
            }
            PunishmentRecord revoked = active.revoke(staffId, now, reason);
            LinkedHashMap<UUID, PunishmentRecord> records = new LinkedHashMap<>(snapshot.punishments());
            // The revoked record is put under its own punishmentId; when that equals the original
            // id, the entry is replaced in place.
            records.put(revoked.punishmentId(), revoked);
            result.set(new RevokePunishmentResult(RevokePunishmentResult.Status.REVOKED, revoked));
            return new StaffSnapshot(records, snapshot.notes(), snapshot.reports(), snapshot.recovery());
        });
        return Objects.requireNonNull(result.get(), "punishment revoke result");
    }

    /**
     * Reads the snapshot outside mutate, so a write landing right after can change the answer.
     */
    public Optional<PunishmentRecord> active(UUID targetId, PunishmentFamily family, Instant now) {
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(family, "family");
        Objects.requireNonNull(now, "now");
        return findActive(repository.snapshot(), targetId, family, now);
    }

    /**
     * Sorted oldest first by issuedAt; FreezeService.reload depends on this order so that the
     * newest record per target wins.
     */
    public List<PunishmentRecord> activeRecords(PunishmentFamily family, Instant now) {
        Objects.requireNonNull(family, "family");
        Objects.requireNonNull(now, "now");
        return repository.snapshot().punishments().values().stream()
                .filter(record -> record.type().family() == family)
                .filter(record -> record.active(now))
                .sorted(Comparator.comparing(PunishmentRecord::issuedAt))
                .toList();
    }

    /**
     * Every record for the target, active or not, newest first.
     */
    public List<PunishmentRecord> history(UUID targetId) {
        Objects.requireNonNull(targetId, "targetId");
        return repository.snapshot().punishments().values().stream()
                .filter(record -> record.targetId().equals(targetId))
                .sorted(Comparator.comparing(PunishmentRecord::issuedAt).reversed())
                .toList();
    }

    private static Optional<PunishmentRecord> findActive(StaffSnapshot snapshot,
                                                         UUID targetId,
                                                         PunishmentFamily family,
                                                         Instant now) {
        // max by issuedAt picks the latest-issued match; for example, active records issued at
        // 10:00 and 12:00 for the same target and family yield the 12:00 one, and no match gives
        // empty.
        return snapshot.punishments().values().stream()
                .filter(record -> record.targetId().equals(targetId))
                .filter(record -> record.type().family() == family)
                .filter(record -> record.active(now))
                .max(Comparator.comparing(PunishmentRecord::issuedAt));
    }
}
