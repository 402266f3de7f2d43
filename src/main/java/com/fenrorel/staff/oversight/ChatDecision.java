/*
 * Outcome of a chat check: a status plus the seconds to wait, which is nonzero only for SLOW_MODE.
 */
package com.fenrorel.staff.oversight;

public record ChatDecision(Status status, long retryAfterSeconds) {
    public enum Status {
        ALLOW,
        LOCKED,
        SLOW_MODE
    }

    public boolean allowed() {
        return status == Status.ALLOW;
    }

    public static ChatDecision allow() {
        return new ChatDecision(Status.ALLOW, 0L);
    }
}
