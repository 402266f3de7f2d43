/*
 * Read-only result of a profile lookup; online and liveLocation are set together by the service.
 */
package com.fenrorel.staff.investigation;

import java.time.Instant;
import java.util.UUID;

public record InvestigationView(
        UUID playerId,
        String name,
        boolean online,
        Instant firstSeenAt,
        Instant lastSeenAt,
        PlayerLocationSnapshot location,
        boolean liveLocation
) {
}
