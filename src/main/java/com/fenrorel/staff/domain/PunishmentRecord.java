/*
 * Models one punishment as an immutable record whose compact constructor enforces every invariant,
 * so records built by issue, by revoke or directly all pass the same checks. issue generates a
 * random id and derives the expiry from an optional duration. revoke copies the issue-time fields
 * and adds who revoked it, when and why. active combines the type's enforced flag with revocation
 * and expiry at a caller-supplied instant, so the record never reads the clock itself.
 */
package com.fenrorel.staff.domain;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Immutable punishment ledger entry. Revocation creates a new record instance.
 */
public record PunishmentRecord(
        UUID punishmentId,
        UUID targetId,
        UUID staffId,
        PunishmentType type,
        String reason,
        Instant issuedAt,
        Instant expiresAt,
        UUID revokedBy,
        Instant revokedAt,
        String revocationReason
) {
    public PunishmentRecord {
        Objects.requireNonNull(punishmentId, "punishmentId");
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(staffId, "staffId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(issuedAt, "issuedAt");

        // Null or blank reasons become "No reason specified" and others are trimmed, so reason is
        // never null after construction.
        reason = normalizeReason(reason);
        boolean revokedByPresent = revokedBy != null;
        boolean revokedAtPresent = revokedAt != null;
        // Revoker and revocation time travel together, which lets revoked() test only revokedAt.
        if (revokedByPresent != revokedAtPresent) {
            throw new IllegalArgumentException("revokedBy and revokedAt must either both be set or both be null");
        }
        if (revokedAt != null && revokedAt.isBefore(issuedAt)) {
            throw new IllegalArgumentException("revokedAt cannot be before issuedAt");
        }
        // Expiry must be strictly later than issue: issuedAt 10:00 with expiresAt 10:00 is
        // rejected.
        if (expiresAt != null && !expiresAt.isAfter(issuedAt)) {
            throw new IllegalArgumentException("expiresAt must be after issuedAt");
        }
        // An unrevoked record always stores a null revocation reason even if one was passed; a
        // revoked one gets the same defaulting as reason.
        revocationReason = revokedAt == null ? null : normalizeReason(revocationReason);
        validateDurationPolicy(type, issuedAt, expiresAt);
    }

    public static PunishmentRecord issue(
            UUID targetId,
            UUID staffId,
            PunishmentType type,
            String reason,
            Instant issuedAt,
            Duration duration
    ) {
        Objects.requireNonNull(issuedAt, "issuedAt");
        // For example, issuedAt 12:00 with a 30-minute duration gives expiresAt 12:30. A null
        // duration means no expiry, which the constructor then rejects for REQUIRED types; a zero
        // or negative duration throws here before construction.
        Instant expiresAt = duration == null ? null : issuedAt.plus(validatePositiveDuration(duration));
        return new PunishmentRecord(UUID.randomUUID(), targetId, staffId, type, reason, issuedAt, expiresAt, null, null, null);
    }

    public boolean revoked() {
        return revokedAt != null;
    }

    public boolean expired(Instant now) {
        Objects.requireNonNull(now, "now");
        // Expiry is inclusive: at exactly expiresAt the record already counts as expired.
        return expiresAt != null && !now.isBefore(expiresAt);
    }

    public boolean active(Instant now) {
        Objects.requireNonNull(now, "now");
        // WARNING and KICK are never active because their types are not enforced.
        return type.enforced() && !revoked() && !expired(now);
    }

    /**
     * The parameter reason shadows the field, so this.reason keeps the original reason and the
     * bare reason becomes the revocation reason. Revoking at exactly issuedAt or after expiry is
     * allowed; revoking twice throws.
     */
    public PunishmentRecord revoke(UUID revokingStaffId, Instant when, String reason) {
        Objects.requireNonNull(revokingStaffId, "revokingStaffId");
        Objects.requireNonNull(when, "when");
        if (revoked()) {
            throw new IllegalStateException("punishment is already revoked");
        }
        if (when.isBefore(issuedAt)) {
            throw new IllegalArgumentException("revocation cannot predate punishment");
        }
        return new PunishmentRecord(
                punishmentId,
                targetId,
                staffId,
                type,
                this.reason,
                issuedAt,
                expiresAt,
                revokingStaffId,
                when,
                reason
        );
    }

    /**
     * NONE forbids an expiry, REQUIRED demands one and OPTIONAL accepts either.
     */
    private static void validateDurationPolicy(PunishmentType type, Instant issuedAt, Instant expiresAt) {
        PunishmentType.DurationPolicy policy = type.durationPolicy();
        if (policy == PunishmentType.DurationPolicy.NONE && expiresAt != null) {
            throw new IllegalArgumentException(type + " does not accept a duration");
        }
        if (policy == PunishmentType.DurationPolicy.REQUIRED && expiresAt == null) {
            throw new IllegalArgumentException(type + " requires a duration");
        }
        if (expiresAt != null && !expiresAt.isAfter(issuedAt)) {
            throw new IllegalArgumentException("duration must be positive");
        }
    }

    private static Duration validatePositiveDuration(Duration duration) {
        if (duration.isZero() || duration.isNegative()) {
            throw new IllegalArgumentException("duration must be positive");
        }
        return duration;
    }

    private static String normalizeReason(String value) {
        if (value == null || value.isBlank()) {
            return "No reason specified";
        }
        return value.trim();
    }
}
