/*
 * Files player reports and moves open reports through claim, resolve and dismiss, all stored in
 * the repository snapshot. Filing checks, in order, a self-report, a blank reason, an open report
 * by the same reporter against the same target, a per-reporter count over the last 24 hours, and a
 * cooldown since that reporter's latest report, and writes only if all pass. The three updates
 * share updateActive, which applies a ReportMutation inside repository.mutate only to an active
 * report that is unassigned, assigned to the acting staff member, or overridden.
 */
package com.fenrorel.staff.moderation;

import com.fenrorel.staff.domain.ReportRecord;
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

public final class ReportService {
    /**
     * A rolling window measured back from the filing time, not a calendar day.
     */
    private static final Duration DAILY_WINDOW = Duration.ofHours(24);

    private final YamlStaffRepository repository;
    private final Duration cooldown;
    private final int maxReportsPerDay;

    public ReportService(YamlStaffRepository repository, Duration cooldown, int maxReportsPerDay) {
        this.repository = Objects.requireNonNull(repository, "repository");
        this.cooldown = Objects.requireNonNull(cooldown, "cooldown");
        // A zero cooldown is allowed and turns the cooldown check off.
        if (cooldown.isNegative()) {
            throw new IllegalArgumentException("cooldown must not be negative");
        }
        if (maxReportsPerDay < 1) {
            throw new IllegalArgumentException("maxReportsPerDay must be at least 1");
        }
        this.maxReportsPerDay = maxReportsPerDay;
    }

    public FileReportResult file(UUID reporterId, UUID targetId, String reason, Instant now) {
        Objects.requireNonNull(reporterId, "reporterId");
        Objects.requireNonNull(targetId, "targetId");
        Objects.requireNonNull(now, "now");
        // Self-reports are rejected before the reason check, so a blank self-report gets
        // SELF_REPORT rather than an exception.
        if (reporterId.equals(targetId)) {
            return new FileReportResult(FileReportResult.Status.SELF_REPORT, null, 0L);
        }
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("reason must not be blank");
        }
        StaffSnapshot snapshot = repository.snapshot();
        // This reporter's reports, newest first, so getFirst below is the latest one.
        List<ReportRecord> reporterReports = snapshot.reports().values().stream()
                .filter(report -> report.reporterId().equals(reporterId))
                .sorted(Comparator.comparing(ReportRecord::createdAt).reversed())
                .toList();
        // Only an active report blocks a new one on the same target; once that report is closed
        // the reporter may report the target again.
        boolean duplicateOpen = reporterReports.stream()
                .anyMatch(report -> report.targetId().equals(targetId) && report.active());
        if (duplicateOpen) {
            return new FileReportResult(FileReportResult.Status.DUPLICATE_OPEN, null, 0L);
        }
        // Reports created exactly at the cutoff still count, since the filter keeps those not
        // before it. Example: with a limit of 3 and reports 1, 5 and 20 hours ago, recentCount is
        // 3, so a fourth gets DAILY_LIMIT.
        Instant dailyCutoff = now.minus(DAILY_WINDOW);
        long recentCount = reporterReports.stream()
                .filter(report -> !report.createdAt().isBefore(dailyCutoff))
                .count();
        if (recentCount >= maxReportsPerDay) {
            return new FileReportResult(FileReportResult.Status.DAILY_LIMIT, null, 0L);
        }
        // Example: a 60-second cooldown and a latest report 45.5 seconds ago put allowedAt 14.5
        // seconds ahead; toSeconds truncates to 14, and Math.max turns a sub-second wait into 1.
        if (!cooldown.isZero() && !reporterReports.isEmpty()) {
            Instant allowedAt = reporterReports.getFirst().createdAt().plus(cooldown);
            if (now.isBefore(allowedAt)) {
                long retry = Math.max(1L, Duration.between(now, allowedAt).toSeconds());
                return new FileReportResult(FileReportResult.Status.COOLDOWN, null, retry);
            }
        }
        ReportRecord created = ReportRecord.create(reporterId, targetId, reason.trim(), now);
        // The mutation copies the reports map of the snapshot it is given, not the one read above,
        // so reports written meanwhile are kept.
        repository.mutate(current -> {
            LinkedHashMap<UUID, ReportRecord> reports = new LinkedHashMap<>(current.reports());
            reports.put(created.reportId(), created);
            return new StaffSnapshot(current.punishments(), current.notes(), reports, current.recovery());
        });
        return new FileReportResult(FileReportResult.Status.CREATED, created, 0L);
    }

    public List<ReportRecord> activeQueue() {
        return repository.snapshot().reports().values().stream()
                .filter(ReportRecord::active)
                .sorted(Comparator.comparing(ReportRecord::createdAt))
                .toList();
    }

    /**
     * Only active reports are searched, in oldest-first queue order; equals is called on staffId,
     * so a report with a null assignee does not throw.
     */
    public List<ReportRecord> assignedTo(UUID staffId) {
        Objects.requireNonNull(staffId, "staffId");
        return activeQueue().stream()
                .filter(report -> staffId.equals(report.assignedStaffId()))
                .toList();
    }

    public List<ReportRecord> all() {
        return repository.snapshot().reports().values().stream()
                .sorted(Comparator.comparing(ReportRecord::createdAt).reversed())
                .toList();
    }

    /**
     * Newest first, active and closed alike.
     */
    public List<ReportRecord> historyForTarget(UUID targetId) {
        Objects.requireNonNull(targetId, "targetId");
        return all().stream()
                .filter(report -> report.targetId().equals(targetId))
                .toList();
    }

    public Optional<ReportRecord> claim(UUID reportId, UUID staffId, Instant now, boolean overrideAssignment) {
        return updateActive(reportId, staffId, now, overrideAssignment, (report, actor, time) -> report.assign(actor, time));
    }

    public Optional<ReportRecord> resolve(UUID reportId, UUID staffId, String resolution, Instant now, boolean overrideAssignment) {
        // The resolution is checked before updateActive, so a blank one throws instead of
        // returning empty.
        requireResolution(resolution);
        return updateActive(reportId, staffId, now, overrideAssignment, (report, actor, time) ->
                report.resolve(actor, resolution.trim(), time));
    }

    public Optional<ReportRecord> dismiss(UUID reportId, UUID staffId, String resolution, Instant now, boolean overrideAssignment) {
        requireResolution(resolution);
        return updateActive(reportId, staffId, now, overrideAssignment, (report, actor, time) ->
                report.dismiss(actor, resolution.trim(), time));
    }

    private Optional<ReportRecord> updateActive(UUID reportId,
                                                UUID staffId,
                                                Instant now,
                                                boolean overrideAssignment,
                                                ReportMutation mutation) {
        Objects.requireNonNull(reportId, "reportId");
        Objects.requireNonNull(staffId, "staffId");
        Objects.requireNonNull(now, "now");
        AtomicReference<ReportRecord> updated = new AtomicReference<>();
        repository.mutate(snapshot -> {
            ReportRecord existing = snapshot.reports().get(reportId);
            // A missing or closed report leaves the snapshot unchanged and the method returns
            // empty, as does one held by another staff member without override.
            if (existing == null || !existing.active()) {
                return snapshot;
            }
            UUID assigned = existing.assignedStaffId();
            // An unassigned report can be acted on by anyone; one assigned to someone else needs
            // overrideAssignment, even for claim.
            if (assigned != null && !assigned.equals(staffId) && !overrideAssignment) {
                return snapshot;
            }
            // Example: resolving an unassigned report runs report.resolve with the actor and
            // trimmed text, and the result replaces the old entry under the same reportId.
            ReportRecord next = mutation.apply(existing, staffId, now);
            LinkedHashMap<UUID, ReportRecord> reports = new LinkedHashMap<>(snapshot.reports());
            reports.put(reportId, next);
            updated.set(next);
            return new StaffSnapshot(snapshot.punishments(), snapshot.notes(), reports, snapshot.recovery());
        });
        return Optional.ofNullable(updated.get());
    }

    private static void requireResolution(String resolution) {
        if (resolution == null || resolution.isBlank()) {
            throw new IllegalArgumentException("resolution must not be blank");
        }
    }

    /**
     * Lets claim, resolve and dismiss supply only the record change while updateActive handles
     * lookup, assignment checks and storage.
     */
    @FunctionalInterface
    private interface ReportMutation {
        ReportRecord apply(ReportRecord report, UUID staffId, Instant now);
    }
}
