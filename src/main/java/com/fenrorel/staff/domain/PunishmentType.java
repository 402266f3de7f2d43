/*
 * Lists the punishment kinds, each tied to a family, a flag saying whether it stays in force and a
 * duration policy that PunishmentRecord checks against its expiry. Timed and permanent variants of
 * mute and ban share a family and differ only in policy.
 */
package com.fenrorel.staff.domain;

/**
 * Punishment vocabulary. A type declares both its enforcement behavior and
 * whether a duration is valid.
 */
public enum PunishmentType {
    /**
     * WARNING and KICK are not enforced, so records of these types are never active.
     */
    WARNING(PunishmentFamily.WARNING, false, DurationPolicy.NONE),
    KICK(PunishmentFamily.KICK, false, DurationPolicy.NONE),
    MUTE(PunishmentFamily.MUTE, true, DurationPolicy.NONE),
    TEMP_MUTE(PunishmentFamily.MUTE, true, DurationPolicy.REQUIRED),
    BAN(PunishmentFamily.BAN, true, DurationPolicy.NONE),
    TEMP_BAN(PunishmentFamily.BAN, true, DurationPolicy.REQUIRED),
    FREEZE(PunishmentFamily.FREEZE, true, DurationPolicy.NONE),
    /**
     * JAIL is the only type that may be either timed or permanent.
     */
    JAIL(PunishmentFamily.JAIL, true, DurationPolicy.OPTIONAL);

    private final PunishmentFamily family;
    private final boolean enforced;
    private final DurationPolicy durationPolicy;

    PunishmentType(PunishmentFamily family, boolean enforced, DurationPolicy durationPolicy) {
        this.family = family;
        this.enforced = enforced;
        this.durationPolicy = durationPolicy;
    }

    public PunishmentFamily family() {
        return family;
    }

    public boolean enforced() {
        return enforced;
    }

    public DurationPolicy durationPolicy() {
        return durationPolicy;
    }

    /**
     * Whether an expiry is forbidden, allowed or mandatory for a type.
     */
    public enum DurationPolicy {
        NONE,
        OPTIONAL,
        REQUIRED
    }
}
