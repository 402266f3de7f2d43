/*
 * Immutable record of what is known about one player: identity, latest name, first and last
 * sighting times, and last location. The constructor normalises the name and enforces that the
 * last sighting is not earlier than the first. observe merges a new sighting into a new record.
 */
package com.fenrorel.staff.investigation;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record InvestigationProfile(
        UUID playerId,
        String lastKnownName,
        Instant firstSeenAt,
        Instant lastSeenAt,
        PlayerLocationSnapshot lastLocation
) {

    public InvestigationProfile {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(firstSeenAt, "firstSeenAt");
        Objects.requireNonNull(lastSeenAt, "lastSeenAt");
        // A name padded with spaces is trimmed, and an all-space name becomes null.
        if (lastKnownName != null) {
            lastKnownName = lastKnownName.trim();
            if (lastKnownName.isBlank()) {
                lastKnownName = null;
            }
        }
        if (lastSeenAt.isBefore(firstSeenAt)) {
            throw new IllegalArgumentException("lastSeenAt cannot be before firstSeenAt");
        }
    }

    /**
     * Times only widen: a sighting earlier than firstSeenAt moves that back, and a later one moves
     * lastSeenAt forward. A null name or location keeps the stored value.
     */
    public InvestigationProfile observe(String name, Instant seenAt, PlayerLocationSnapshot location) {
        Objects.requireNonNull(seenAt, "seenAt");
        Instant first = seenAt.isBefore(firstSeenAt) ? seenAt : firstSeenAt;
        Instant last = seenAt.isAfter(lastSeenAt) ? seenAt : lastSeenAt;
        return new InvestigationProfile(
                playerId,
                name != null ? name : lastKnownName,
                first,
                last,
                location != null ? location : lastLocation
        );
    }
}
