/*
 * Tracks at most one active form session per player, keyed by player ID, with every method
 * synchronized so calls from any thread see one consistent map. Matching is by identity: isActive
 * compares with ==, and invalidate removes only when the stored session is that same object.
 */
package com.fenrorel.staff.bedrock;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class StaffBedrockFormSessionRegistry {
    private final Map<UUID, StaffBedrockFormSession> active = new HashMap<>();

    synchronized StaffBedrockFormSession activate(StaffBedrockFormSession session) {
        Objects.requireNonNull(session, "session");
        active.put(session.playerId(), session);
        return session;
    }

    synchronized boolean isActive(StaffBedrockFormSession session) {
        return active.get(session.playerId()) == session;
    }

    synchronized void invalidate(StaffBedrockFormSession session) {
        active.remove(session.playerId(), session);
    }

    synchronized void clear(UUID playerId) {
        active.remove(playerId);
    }

    synchronized void clear() {
        active.clear();
    }
}
