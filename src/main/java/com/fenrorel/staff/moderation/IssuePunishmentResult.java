/*
 * Outcome of issuing a punishment: ISSUED with the new record, or ALREADY_ACTIVE with the record
 * already in force; both fields must be non-null.
 */
package com.fenrorel.staff.moderation;

import com.fenrorel.staff.domain.PunishmentRecord;

import java.util.Objects;

public record IssuePunishmentResult(Status status, PunishmentRecord punishment) {
    public IssuePunishmentResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(punishment, "punishment");
    }

    public boolean issued() {
        return status == Status.ISSUED;
    }

    public enum Status {
        ISSUED,
        ALREADY_ACTIVE
    }
}
