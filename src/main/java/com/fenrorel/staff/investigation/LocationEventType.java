/*
 * Kinds of location event; the profile listener records JOIN and LOGOUT.
 */
package com.fenrorel.staff.investigation;

public enum LocationEventType {
    JOIN,
    LOGOUT,
    TELEPORT,
    WORLD_CHANGE,
    DEATH,
    RESPAWN,
    PERIODIC
}
