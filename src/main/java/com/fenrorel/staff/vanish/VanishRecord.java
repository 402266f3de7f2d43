/*
 * Immutable entry naming a vanished player and when vanishing began; both fields must be non-null.
 */
package com.fenrorel.staff.vanish;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record VanishRecord(UUID playerId, Instant enabledAt) {

    public VanishRecord {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(enabledAt, "enabledAt");
    }
}
