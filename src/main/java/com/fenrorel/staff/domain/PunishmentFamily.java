package com.fenrorel.staff.domain;

/**
 * Family for punishments. Several concrete types share one family.
 */
public enum PunishmentFamily {
    /**
     * Several types share one family: MUTE and TEMP_MUTE map to MUTE, BAN and TEMP_BAN to BAN.
     */
    WARNING,
    KICK,
    MUTE,
    BAN,
    FREEZE,
    JAIL
}
