/*
 * Keeps an in-memory map of active freeze records per target, filled from ModerationService at
 * construction and updated as freezes are issued and revoked through this class. Lookups read only
 * the map and drop expired entries lazily. refresh and reload resync one target or all targets
 * from stored punishments, which matters when a freeze changes through ModerationService directly.
 */
package com.fenrorel.staff.moderation;

import com.fenrorel.staff.domain.PunishmentFamily;
import com.fenrorel.staff.domain.PunishmentRecord;
import com.fenrorel.staff.domain.PunishmentType;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FreezeService {
    private final ModerationService moderationService;
    /**
     * A ConcurrentHashMap, so reads and writes from different threads need no outside locking.
     */
    private final Map<UUID, PunishmentRecord> active = new ConcurrentHashMap<>();

    public FreezeService(ModerationService moderationService) {
        this.moderationService = Objects.requireNonNull(moderationService, "moderationService");
        // Fills the cache from stored records, so players frozen before construction count as
        // frozen at once.
        reload(Instant.now());
    }

    public IssuePunishmentResult freeze(UUID targetId, UUID staffId, String reason, Instant now) {
        IssuePunishmentResult result = moderationService.issue(
                targetId,
                staffId,
                PunishmentType.FREEZE,
                reason,
                null,
                now
        );
        // Caches a newly issued freeze and also, when the target was already frozen, the existing
        // record if it is still active at now, so the map matches storage after either outcome.
        if (result.issued()) {
            active.put(targetId, result.punishment());
        } else if (result.punishment() != null && result.punishment().active(now)) {
            active.put(targetId, result.punishment());
        }
        return result;
    }

    public RevokePunishmentResult unfreeze(UUID targetId, UUID staffId, String reason, Instant now) {
        RevokePunishmentResult result = moderationService.revokeActive(
                targetId,
                PunishmentFamily.FREEZE,
                staffId,
                reason,
                now
        );
        // The entry is dropped only on a real revoke; on NOT_ACTIVE the map is left untouched.
        if (result.revoked()) {
            active.remove(targetId);
        }
        return result;
    }

    public boolean isFrozen(UUID targetId, Instant now) {
        return active(targetId, now).isPresent();
    }

    public Optional<PunishmentRecord> active(UUID targetId, Instant now) {
        PunishmentRecord record = active.get(targetId);
        if (record == null) {
            return Optional.empty();
        }
        // Expired entries are removed here; the two-argument remove deletes only if the key still
        // maps to this same record, so a newer freeze put by another thread meanwhile survives.
        if (!record.active(now)) {
            active.remove(targetId, record);
            return Optional.empty();
        }
        return Optional.of(record);
    }

    /**
     * Resyncs one target from storage: puts its newest active freeze, or removes the entry when
     * none is active.
     */
    public void refresh(UUID targetId, Instant now) {
        moderationService.active(targetId, PunishmentFamily.FREEZE, now)
                .ifPresentOrElse(record -> active.put(targetId, record), () -> active.remove(targetId));
    }

    /**
     * Clears first so targets no longer frozen drop out; activeRecords is sorted oldest first, so
     * if a target has two active freezes the later put, the newest, wins.
     */
    public void reload(Instant now) {
        active.clear();
        moderationService.activeRecords(PunishmentFamily.FREEZE, now)
                .forEach(record -> active.put(record.targetId(), record));
    }
}
