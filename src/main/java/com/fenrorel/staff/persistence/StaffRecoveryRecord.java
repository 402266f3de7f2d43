/*
 * Immutable entry holding a record type, source key, reason and raw data map; the three text
 * fields are trimmed and must not be blank.
 */
package com.fenrorel.staff.persistence;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public record StaffRecoveryRecord(
        String recordType,
        String sourceKey,
        String reason,
        Map<String, Object> rawData
) {
    public StaffRecoveryRecord {
        recordType = requireText(recordType, "recordType");
        sourceKey = requireText(sourceKey, "sourceKey");
        reason = requireText(reason, "reason");
        // Stored as an unmodifiable copy, so later changes to the caller's map do not show
        // through; Map.copyOf throws NullPointerException on a null key or value.
        rawData = Map.copyOf(new LinkedHashMap<>(Objects.requireNonNull(rawData, "rawData")));
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(field + " cannot be blank");
        }
        return value.trim();
    }
}
