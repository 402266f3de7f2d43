/*
 * Immutable bundle of punishments, notes and reports keyed by their own UUIDs, plus recovery
 * records. The compact constructor copies every collection into unmodifiable form. It then checks
 * that each map key equals the id stored in its value, throwing IllegalArgumentException on a
 * mismatch.
 */
package com.fenrorel.staff.persistence;

import com.fenrorel.staff.domain.PunishmentRecord;
import com.fenrorel.staff.domain.ReportRecord;
import com.fenrorel.staff.domain.StaffNote;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record StaffSnapshot(
        Map<UUID, PunishmentRecord> punishments,
        Map<UUID, StaffNote> notes,
        Map<UUID, ReportRecord> reports,
        List<StaffRecoveryRecord> recovery
) {
    public StaffSnapshot {
        // Copies are taken before validation, so the checks run on exactly the data the snapshot
        // keeps; Map.copyOf and List.copyOf reject null elements with NullPointerException.
        punishments = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(punishments, "punishments")));
        notes = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(notes, "notes")));
        reports = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(reports, "reports")));
        recovery = List.copyOf(Objects.requireNonNull(recovery, "recovery"));
        punishments.forEach((id, record) -> {
            if (record == null || !id.equals(record.punishmentId())) {
                throw new IllegalArgumentException("punishment map key must match punishmentId");
            }
        });
        notes.forEach((id, note) -> {
            if (note == null || !id.equals(note.noteId())) {
                throw new IllegalArgumentException("note map key must match noteId");
            }
        });
        reports.forEach((id, report) -> {
            if (report == null || !id.equals(report.reportId())) {
                throw new IllegalArgumentException("report map key must match reportId");
            }
        });
    }

    public StaffSnapshot(
            Map<UUID, PunishmentRecord> punishments,
            Map<UUID, StaffNote> notes,
            List<StaffRecoveryRecord> recovery
    ) {
        // Three-argument form for callers without reports; reports default to an empty map.
        this(punishments, notes, Map.of(), recovery);
    }

    public static StaffSnapshot empty() {
        // A snapshot with nothing in any collection.
        return new StaffSnapshot(Map.of(), Map.of(), Map.of(), List.of());
    }
}
