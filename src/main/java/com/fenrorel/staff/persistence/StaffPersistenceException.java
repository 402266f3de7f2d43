/*
 * Unchecked exception for persistence failures, optionally wrapping the underlying cause.
 */
package com.fenrorel.staff.persistence;

public final class StaffPersistenceException extends RuntimeException {
    public StaffPersistenceException(String message) {
        super(message);
    }

    public StaffPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
