/*
 * Report lifecycle; PENDING and INVESTIGATING count as active.
 */
package com.fenrorel.staff.domain;

public enum ReportStatus {
    PENDING,
    INVESTIGATING,
    RESOLVED,
    DISMISSED;

    public boolean active() {
        return this == PENDING || this == INVESTIGATING;
    }
}
