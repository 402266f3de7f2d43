/*
 * Holds the staff chat lock, the slow-mode interval and each player's last accepted chat instant,
 * and turns them into a ChatDecision. Bypass wins over the lock, and the lock over slow mode. Only
 * allowed, non-bypass messages record a timestamp, so the wait is measured from the last accepted
 * message, not the last attempt.
 */
package com.fenrorel.staff.oversight;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ChatControlService {
    /**
     * Entries are removed on quit and wiped when slow mode is set to zero.
     */
    private final Map<UUID, Instant> lastMessageAt = new ConcurrentHashMap<>();
    private volatile boolean locked;
    private volatile long slowModeSeconds;

    public ChatControlService(boolean locked, long slowModeSeconds) {
        this.locked = locked;
        setSlowModeSeconds(slowModeSeconds);
    }

    public boolean locked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public long slowModeSeconds() {
        return slowModeSeconds;
    }

    public void setSlowModeSeconds(long seconds) {
        if (seconds < 0L) {
            throw new IllegalArgumentException("slow mode seconds cannot be negative");
        }
        this.slowModeSeconds = seconds;
        if (seconds == 0L) {
            // Timestamps from before slow mode was turned off are discarded; allowed messages sent
            // while it is off are still recorded.
            lastMessageAt.clear();
        }
    }

    public synchronized ChatDecision evaluate(UUID playerId, boolean bypass, Instant now) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(now, "now");
        if (bypass) {
            return ChatDecision.allow();
        }
        if (locked) {
            return new ChatDecision(ChatDecision.Status.LOCKED, 0L);
        }
        long slow = slowModeSeconds;
        if (slow > 0L) {
            Instant previous = lastMessageAt.get(playerId);
            if (previous != null) {
                Instant allowedAt = previous.plusSeconds(slow);
                if (now.isBefore(allowedAt)) {
                    long millis = Duration.between(now, allowedAt).toMillis();
                    // Round up to whole seconds, never reporting less than one.
                    long seconds = Math.max(1L, (millis + 999L) / 1000L);
                    return new ChatDecision(ChatDecision.Status.SLOW_MODE, seconds);
                }
            }
        }
        lastMessageAt.put(playerId, now);
        return ChatDecision.allow();
    }

    public void clearPlayer(UUID playerId) {
        lastMessageAt.remove(playerId);
    }
}
