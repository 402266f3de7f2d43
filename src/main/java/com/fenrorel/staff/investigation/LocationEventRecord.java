/*
 * One logged location event for a player, carrying the current position, an optional previous one
 * and an optional context note. The compact constructor rejects missing ids, type, time or
 * location, and create assigns a fresh random event id.
 */
package com.fenrorel.staff.investigation;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record LocationEventRecord(
        UUID eventId,
        UUID playerId,
        LocationEventType type,
        Instant occurredAt,
        PlayerLocationSnapshot location,
        PlayerLocationSnapshot previousLocation,
        String context
) {

    public LocationEventRecord {
        Objects.requireNonNull(eventId, "eventId");
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(occurredAt, "occurredAt");
        Objects.requireNonNull(location, "location");
        // Context is trimmed, and all-space text becomes null, so null is the single "no context"
        // value.
        if (context != null) {
            context = context.trim();
            if (context.isBlank()) {
                context = null;
            }
        }
    }

    /**
     * Every call produces a distinct random eventId, so repeated calls with the same data are
     * separate events.
     */
    public static LocationEventRecord create(
            UUID playerId,
            LocationEventType type,
            Instant occurredAt,
            PlayerLocationSnapshot location,
            PlayerLocationSnapshot previousLocation,
            String context
    ) {
        return new LocationEventRecord(
                UUID.randomUUID(),
                playerId,
                type,
                occurredAt,
                location,
                previousLocation,
                context
        );
    }
}
