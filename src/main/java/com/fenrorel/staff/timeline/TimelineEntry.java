/*
 * Immutable timeline row. Its constructor rejects a null source, time, type or action and a blank
 * action, trims action and detail, and turns a blank detail into null; actorId and location may be
 * null.
 */
package com.fenrorel.staff.timeline;

import com.fenrorel.staff.investigation.PlayerLocationSnapshot;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public record TimelineEntry(UUID sourceId,Instant occurredAt,TimelineEntryType type,String action,String detail,UUID actorId,PlayerLocationSnapshot location){public TimelineEntry{Objects.requireNonNull(sourceId,"sourceId");Objects.requireNonNull(occurredAt,"occurredAt");Objects.requireNonNull(type,"type");Objects.requireNonNull(action,"action");if(action.isBlank())throw new IllegalArgumentException("action must not be blank");action=action.trim();if(detail!=null){detail=detail.trim();if(detail.isBlank())detail=null;}}}
