/*
 * Outcome of revoking an active punishment; ModerationService leaves punishment null when status
 * is NOT_ACTIVE.
 */
package com.fenrorel.staff.moderation;

import com.fenrorel.staff.domain.PunishmentRecord;

public record RevokePunishmentResult(Status status, PunishmentRecord punishment) {
    public boolean revoked() {
        return status == Status.REVOKED;
    }

    public enum Status {
        REVOKED,
        NOT_ACTIVE
    }
}
