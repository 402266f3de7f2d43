/*
 * Categories of timeline rows, used by TimelineService to label each entry's source.
 */
package com.fenrorel.staff.timeline;

public enum TimelineEntryType{PUNISHMENT,STAFF_NOTE,REPORT,LOCATION,DEATH,SESSION}
