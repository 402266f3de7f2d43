/*
 * Identifies one sent form: a random session ID paired with the viewing player's ID, both required
 * to be non-null.
 */
package com.fenrorel.staff.bedrock;

import java.util.Objects;
import java.util.UUID;

record StaffBedrockFormSession(UUID sessionId, UUID playerId) {
    StaffBedrockFormSession {
        Objects.requireNonNull(sessionId, "sessionId");
        Objects.requireNonNull(playerId, "playerId");
    }

    static StaffBedrockFormSession create(UUID playerId) {
        return new StaffBedrockFormSession(UUID.randomUUID(), playerId);
    }
}
