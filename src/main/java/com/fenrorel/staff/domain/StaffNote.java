/*
 * Holds one immutable free-text staff note about a target, filed under a category. create assigns
 * a random id, and the compact constructor rejects null fields and blank messages and trims the
 * message.
 */
package com.fenrorel.staff.domain;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record StaffNote(
        UUID noteId,
        UUID targetId,
        UUID staffId,
        StaffNoteCategory category,
        String message,
        Instant createdAt
) {
    public StaffNote {
        Objects.requireNonNull(noteId, "noteId");
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(staffId, "staffId");
        Objects.requireNonNull(category, "category");
        Objects.requireNonNull(createdAt, "createdAt");
        // Unlike punishment reasons, a blank message is rejected rather than defaulted.
        if (message == null || message.isBlank()) {
            throw new IllegalArgumentException("staff note message cannot be blank");
        }
        message = message.trim();
    }

    public static StaffNote create(UUID targetId, UUID staffId, StaffNoteCategory category, String message, Instant createdAt) {
        return new StaffNote(UUID.randomUUID(), targetId, staffId, category, message, createdAt);
    }
}
