/*
 * Carries the outcome of filing a report: a status, the new report when one was created, and a
 * retry delay in seconds.
 */
package com.fenrorel.staff.moderation;

import com.fenrorel.staff.domain.ReportRecord;

public record FileReportResult(Status status, ReportRecord report, long retryAfterSeconds) {
    public enum Status {
        CREATED,
        SELF_REPORT,
        DUPLICATE_OPEN,
        COOLDOWN,
        DAILY_LIMIT
    }

    public boolean created() {
        return status == Status.CREATED;
    }
}
