/*
 * Records player location events and serves them back, keeping each player's history bounded by
 * age and count. record and recordPeriodic build LocationEventRecord values and hand them to
 * store. store merges them into the repository snapshot, prunes by retention and
 * maxEventsPerPlayer, then rewrites everything with replaceAll. record also updates the player's
 * investigation profile. The repository must already be loaded, since snapshot and replaceAll
 * throw otherwise.
 */
package com.fenrorel.staff.investigation;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class LocationHistoryService {

    private final InvestigationProfileService profileService;
    private final LocationHistoryRepository repository;
    private final Duration retention;
    private final int maxEventsPerPlayer;

    public LocationHistoryService(
            InvestigationProfileService profileService,
            LocationHistoryRepository repository,
            Duration retention,
            int maxEventsPerPlayer
    ) {
        this.profileService = Objects.requireNonNull(profileService, "profileService");
        this.repository = Objects.requireNonNull(repository, "repository");
        this.retention = Objects.requireNonNull(retention, "retention");
        // Retention must be strictly positive. It is subtracted from now to form the pruning
        // cutoff in store.
        if (retention.isNegative() || retention.isZero()) {
            throw new IllegalArgumentException("retention must be positive");
        }
        // At least one event per player is always kept by the tail cut in store.
        if (maxEventsPerPlayer < 1) {
            throw new IllegalArgumentException("maxEventsPerPlayer must be at least 1");
        }
        this.maxEventsPerPlayer = maxEventsPerPlayer;
    }

    /** Updates the player's profile and stores the event; a location without a world is not stored. */
    public void record(
            Player player,
            LocationEventType type,
            Location location,
            Location previous,
            String context,
            Instant now
    ) {
        Objects.requireNonNull(type, "type");
        // The profile is updated before the world check, so it is observed even when the event
        // itself is not stored.
        profileService.observeAt(player, location, now);
        PlayerLocationSnapshot snapshot = PlayerLocationSnapshot.from(location);
        if (snapshot == null) {
            return;
        }
        // previous may be null. A previous location with no world also becomes a null snapshot
        // rather than skipping the event.
        store(List.of(LocationEventRecord.create(player.getUniqueId(), type, now, snapshot,
                previous != null ? PlayerLocationSnapshot.from(previous) : null, context)), now);
    }

    public void recordPeriodic(Collection<? extends Player> players, Instant now) {
        Objects.requireNonNull(players, "players");
        Objects.requireNonNull(now, "now");
        List<LocationEventRecord> events = new ArrayList<>();
        for (Player player : players) {
            // Players whose location has no world are skipped, so the batch may end up smaller
            // than the player collection.
            PlayerLocationSnapshot snapshot = PlayerLocationSnapshot.from(player.getLocation());
            if (snapshot != null) {
                events.add(LocationEventRecord.create(player.getUniqueId(), LocationEventType.PERIODIC, now,
                        snapshot, null, null));
            }
        }
        // With no events the repository is not rewritten, so pruning only happens when something
        // is added.
        if (!events.isEmpty()) {
            store(events, now);
        }
    }

    /** Newest events first. */
    public List<LocationEventRecord> history(UUID playerId, int limit) {
        Objects.requireNonNull(playerId, "playerId");
        // Reversing the oldest-first list gives newest first, and limit then takes the newest
        // entries. A negative limit makes Stream.limit throw IllegalArgumentException.
        return repository.snapshot().getOrDefault(playerId, List.of()).reversed().stream()
                .limit(limit)
                .toList();
    }

    private void store(List<LocationEventRecord> added, Instant now) {
        Map<UUID, List<LocationEventRecord>> next = new LinkedHashMap<>();
        // Each list is copied into a mutable ArrayList because the repository's lists are
        // immutable.
        repository.snapshot().forEach((playerId, events) -> next.put(playerId, new ArrayList<>(events)));
        added.forEach(event -> next.computeIfAbsent(event.playerId(), id -> new ArrayList<>()).add(event));
        // For example, now at 12:00 with a one-hour retention gives an 11:00 cutoff. An event at
        // exactly 11:00 is kept, because isBefore is strict.
        Instant cutoff = now.minus(retention);
        next.replaceAll((playerId, events) -> {
            List<LocationEventRecord> kept = events.stream()
                    .filter(event -> !event.occurredAt().isBefore(cutoff))
                    .sorted(Comparator.comparing(LocationEventRecord::occurredAt))
                    .toList();
            // Keeps the newest maxEventsPerPlayer events. Seven kept events with a maximum of 5
            // give subList(2, 7). A player left with none gets an empty list, which replaceAll
            // then drops.
            return kept.subList(Math.max(0, kept.size() - maxEventsPerPlayer), kept.size());
        });
        repository.replaceAll(next);
    }
}
