/*
 * Fixed set of categories a staff note is filed under.
 */
package com.fenrorel.staff.domain;

public enum StaffNoteCategory {
    GENERAL, WATCH, GRIEF, CHAT, CHEATING, STAFF
}
