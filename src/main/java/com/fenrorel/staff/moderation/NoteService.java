/*
 * Adds, lists and deletes staff notes about a player in the repository snapshot. Each change
 * builds a new notes map and a new StaffSnapshot inside repository.mutate, carrying punishments,
 * reports and recovery over unchanged.
 */
package com.fenrorel.staff.moderation;

import com.fenrorel.staff.domain.StaffNote;
import com.fenrorel.staff.domain.StaffNoteCategory;
import com.fenrorel.staff.persistence.StaffSnapshot;
import com.fenrorel.staff.persistence.YamlStaffRepository;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public final class NoteService {
    private final YamlStaffRepository repository;

    public NoteService(YamlStaffRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    public StaffNote add(UUID targetId, UUID staffId, StaffNoteCategory category, String message, Instant now) {
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(staffId, "staffId");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(now, "now");
        // A null or blank message is refused before anything is written; the stored text is
        // trimmed, so " spam " is kept as "spam".
        if (message == null || message.isBlank()) {
            throw new IllegalArgumentException("message must not be blank");
        }
        // The note gets a random id and is built before mutate, so the method can return it
        // without passing it out of the lambda.
        StaffNote note = new StaffNote(UUID.randomUUID(), targetId, staffId, category, message.trim(), now);
        repository.mutate(snapshot -> {
            LinkedHashMap<UUID, StaffNote> notes = new LinkedHashMap<>(snapshot.notes());
            notes.put(note.noteId(), note);
            return new StaffSnapshot(snapshot.punishments(), notes, snapshot.reports(), snapshot.recovery());
        });
        return note;
    }

    public List<StaffNote> notes(UUID targetId) {
        Objects.requireNonNull(targetId, "targetId");
        // Notes for one target only, newest first by createdAt.
        return repository.snapshot().notes().values().stream()
                .filter(note -> note.targetId().equals(targetId))
                .sorted(Comparator.comparing(StaffNote::createdAt).reversed())
                .toList();
    }

    public Optional<StaffNote> remove(UUID noteId) {
        Objects.requireNonNull(noteId, "noteId");
        AtomicReference<StaffNote> removed = new AtomicReference<>();
        repository.mutate(snapshot -> {
            StaffNote existing = snapshot.notes().get(noteId);
            // An unknown id returns the snapshot as is and leaves removed unset, so the caller
            // gets Optional.empty.
            if (existing == null) {
                return snapshot;
            }
            LinkedHashMap<UUID, StaffNote> notes = new LinkedHashMap<>(snapshot.notes());
            notes.remove(noteId);
            // removed is set only on the path that drops the note, so a non-empty result means the
            // new snapshot no longer holds it.
            removed.set(existing);
            return new StaffSnapshot(snapshot.punishments(), notes, snapshot.reports(), snapshot.recovery());
        });
        return Optional.ofNullable(removed.get());
    }
}
