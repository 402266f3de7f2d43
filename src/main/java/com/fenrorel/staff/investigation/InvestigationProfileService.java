/*
 * Builds and reads player profiles through InvestigationRepository, which must be loaded first or
 * every call throws. observe and observeAt read the stored profile, merge the sighting and save,
 * writing the state file each time. view combines the live player, the stored profile and the
 * server's offline-player data, preferring live values.
 */
package com.fenrorel.staff.investigation;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class InvestigationProfileService {

    private final InvestigationRepository repository;

    public InvestigationProfileService(InvestigationRepository repository) {
        this.repository = Objects.requireNonNull(repository, "repository");
    }

    public InvestigationProfile observe(Player player, Instant now) {
        Objects.requireNonNull(player, "player");
        return observeAt(player, player.getLocation(), now);
    }

    public InvestigationProfile observeAt(Player player, Location location, Instant now) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(now, "now");
        UUID playerId = player.getUniqueId();
        InvestigationProfile existing = repository.find(playerId).orElse(null);
        // For a player with no stored profile, the server's first-played time is used, or now when
        // the server reports none.
        Instant firstSeen = existing != null ? existing.firstSeenAt() : firstSeenFallback(player, now);
        // An existing profile goes through observe, so its first-seen time can only move earlier
        // and its last-seen time only later.
        InvestigationProfile updated = existing == null
                ? new InvestigationProfile(
                playerId,
                player.getName(),
                firstSeen,
                now,
                PlayerLocationSnapshot.from(location)
        )
                : existing.observe(player.getName(), now, PlayerLocationSnapshot.from(location));
        repository.save(updated);
        return updated;
    }

    /**
     * Nothing is saved here; the view is assembled purely from reads.
     */
    public InvestigationView view(OfflinePlayer offlinePlayer, Instant now) {
        Objects.requireNonNull(offlinePlayer, "offlinePlayer");
        Objects.requireNonNull(now, "now");
        Player online = offlinePlayer.getPlayer();
        InvestigationProfile stored = repository.find(offlinePlayer.getUniqueId()).orElse(null);
        Instant firstSeen = stored != null
                ? stored.firstSeenAt()
                : firstSeenFallback(offlinePlayer, now);
        // Online players count as seen now. Offline players use the stored time, then the server's
        // last-played time, and finally firstSeen, so the fallback is never earlier than the first
        // sighting.
        Instant lastSeen = online != null
                ? now
                : stored != null ? stored.lastSeenAt() : lastSeenFallback(offlinePlayer, firstSeen);
        // Live location only while online; an offline player with no stored profile has no
        // location.
        PlayerLocationSnapshot location = online != null
                ? PlayerLocationSnapshot.from(online.getLocation())
                : stored != null ? stored.lastLocation() : null;
        // Preference order: live name, then the server's offline name, then the stored name.
        String name = online != null
                ? online.getName()
                : offlinePlayer.getName() != null
                ? offlinePlayer.getName()
                : stored != null ? stored.lastKnownName() : null;
        return new InvestigationView(
                offlinePlayer.getUniqueId(),
                name,
                online != null,
                firstSeen,
                lastSeen,
                location,
                online != null
        );
    }

    /**
     * Each call copies the whole map just to count it.
     */
    public int trackedCount() {
        return repository.snapshot().size();
    }

    /**
     * A value of zero or less is treated as unknown and replaced by the fallback.
     */
    private static Instant firstSeenFallback(OfflinePlayer player, Instant fallback) {
        long firstPlayed = player.getFirstPlayed();
        return firstPlayed > 0L ? Instant.ofEpochMilli(firstPlayed) : fallback;
    }

    private static Instant lastSeenFallback(OfflinePlayer player, Instant fallback) {
        long lastPlayed = player.getLastPlayed();
        return lastPlayed > 0L ? Instant.ofEpochMilli(lastPlayed) : fallback;
    }
}
