/*
 * Tracks one player report through an immutable lifecycle: create opens it as PENDING, assign
 * moves it to INVESTIGATING with a staff member, and resolve or dismiss closes it. Each transition
 * builds a new record, so the compact constructor rechecks that status and metadata agree. Only
 * active reports can change, so a closed report is final.
 */
package com.fenrorel.staff.domain;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record ReportRecord(
        UUID reportId,
        UUID reporterId,
        UUID targetId,
        String reason,
        Instant createdAt,
        ReportStatus status,
        UUID assignedStaffId,
        UUID resolvedByStaffId,
        Instant updatedAt,
        String resolution
) {
    public ReportRecord {
        Objects.requireNonNull(reportId, "reportId");
        Objects.requireNonNull(reporterId, "reporterId");
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(updatedAt, "updatedAt");
        // A report against oneself is rejected.
        if (reporterId.equals(targetId)) {
            throw new IllegalArgumentException("reporter and target must differ");
        }
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("reason must not be blank");
        }
        reason = reason.trim();
        if (updatedAt.isBefore(createdAt)) {
            throw new IllegalArgumentException("updatedAt cannot be before createdAt");
        }
        // A blank resolution is turned into null, so closing with a blank resolution fails the
        // closed-report check below.
        if (resolution != null) {
            resolution = resolution.trim();
            if (resolution.isBlank()) {
                resolution = null;
            }
        }
        if (status == ReportStatus.INVESTIGATING && assignedStaffId == null) {
            throw new IllegalArgumentException("investigating report requires assigned staff");
        }
        // Closed reports need both a resolver and a resolution; active ones may carry neither,
        // which is why assign resets both to null.
        if (status == ReportStatus.RESOLVED || status == ReportStatus.DISMISSED) {
            if (resolvedByStaffId == null) {
                throw new IllegalArgumentException("closed report requires resolving staff");
            }
            if (resolution == null) {
                throw new IllegalArgumentException("closed report requires a resolution");
            }
        } else if (resolvedByStaffId != null || resolution != null) {
            throw new IllegalArgumentException("active report cannot contain closure metadata");
        }
    }

    public static ReportRecord create(UUID reporterId, UUID targetId, String reason, Instant now) {
        // createdAt and updatedAt start equal, satisfying the ordering check.
        return new ReportRecord(UUID.randomUUID(), reporterId, targetId, reason, now, ReportStatus.PENDING, null, null, now, null);
    }

    public boolean active() {
        return status.active();
    }

    /**
     * Works from PENDING or INVESTIGATING; assigning an investigating report replaces the assigned
     * staff member.
     */
    public ReportRecord assign(UUID staffId, Instant now) {
        Objects.requireNonNull(staffId, "staffId");
        Objects.requireNonNull(now, "now");
        if (!active()) {
            throw new IllegalStateException("closed report cannot be assigned");
        }
        return new ReportRecord(
                reportId, reporterId, targetId, reason, createdAt, ReportStatus.INVESTIGATING, staffId,
                null, now, null
        );
    }

    public ReportRecord resolve(UUID staffId, String resolution, Instant now) {
        return close(ReportStatus.RESOLVED, staffId, resolution, now);
    }

    public ReportRecord dismiss(UUID staffId, String resolution, Instant now) {
        return close(ReportStatus.DISMISSED, staffId, resolution, now);
    }

    /**
     * Keeps assignedStaffId, which may be null if the report is closed straight from PENDING. The
     * resolving staff need not match the assigned one.
     */
    private ReportRecord close(ReportStatus closedStatus, UUID staffId, String resolution, Instant now) {
        Objects.requireNonNull(staffId, "staffId");
        Objects.requireNonNull(now, "now");
        if (!active()) {
            throw new IllegalStateException("report is already closed");
        }
        return new ReportRecord(
                reportId, reporterId, targetId, reason, createdAt, closedStatus, assignedStaffId,
                staffId, now, resolution
        );
    }
}
