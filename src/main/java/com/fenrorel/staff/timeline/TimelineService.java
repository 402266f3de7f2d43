/*
 * Builds a player's merged history from four services, turning punishments, staff notes, reports
 * and non-periodic location events into TimelineEntry rows, then sorts them newest first and keeps
 * at most limit. One source record can yield several rows, such as an issue and a revoke, and
 * those rows share the record's id.
 */
package com.fenrorel.staff.timeline;

import com.fenrorel.staff.domain.PunishmentRecord;
import com.fenrorel.staff.domain.ReportRecord;
import com.fenrorel.staff.domain.StaffNote;
import com.fenrorel.staff.investigation.LocationEventRecord;
import com.fenrorel.staff.investigation.LocationEventType;
import com.fenrorel.staff.investigation.LocationHistoryService;
import com.fenrorel.staff.investigation.PlayerLocationSnapshot;
import com.fenrorel.staff.moderation.ModerationService;
import com.fenrorel.staff.moderation.NoteService;
import com.fenrorel.staff.moderation.ReportService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public final class TimelineService { private final ModerationService moderationService; private final NoteService noteService; private final ReportService reportService; private final LocationHistoryService locationHistoryService;
    public TimelineService(ModerationService moderationService,NoteService noteService,ReportService reportService,LocationHistoryService locationHistoryService){this.moderationService=Objects.requireNonNull(moderationService,"moderationService");this.noteService=Objects.requireNonNull(noteService,"noteService");this.reportService=Objects.requireNonNull(reportService,"reportService");this.locationHistoryService=Objects.requireNonNull(locationHistoryService,"locationHistoryService");}
    /**
     * A limit below 1 returns an empty list without querying anything. A punishment gets an ISSUED
     * row, plus either a REVOKED row at its revoke time or, if not revoked and now is at or past
     * expiresAt, an EXPIRED row with no actor. A report gets a second row named after its status
     * only when updatedAt is later than createdAt; that row credits the resolver, else the
     * assignee, and shows the resolution, else the reason. All location history is read and
     * PERIODIC events are dropped. Rows with equal times sort by action name.
     */
    public List<TimelineEntry> timeline(UUID targetId,int limit,Instant now){Objects.requireNonNull(targetId,"targetId");Objects.requireNonNull(now,"now");if(limit<1)return List.of();List<TimelineEntry>entries=new ArrayList<>();for(PunishmentRecord punishment:moderationService.history(targetId)){entries.add(new TimelineEntry(punishment.punishmentId(),punishment.issuedAt(),TimelineEntryType.PUNISHMENT,punishment.type().name()+" ISSUED",punishment.reason(),punishment.staffId(),null));if(punishment.revoked())entries.add(new TimelineEntry(punishment.punishmentId(),punishment.revokedAt(),TimelineEntryType.PUNISHMENT,punishment.type().name()+" REVOKED",punishment.revocationReason(),punishment.revokedBy(),null));else if(punishment.expiresAt()!=null&&!now.isBefore(punishment.expiresAt()))entries.add(new TimelineEntry(punishment.punishmentId(),punishment.expiresAt(),TimelineEntryType.PUNISHMENT,punishment.type().name()+" EXPIRED",null,null,null));}for(StaffNote note:noteService.notes(targetId))entries.add(new TimelineEntry(note.noteId(),note.createdAt(),TimelineEntryType.STAFF_NOTE,"NOTE "+note.category().name(),note.message(),note.staffId(),null));for(ReportRecord report:reportService.historyForTarget(targetId)){entries.add(new TimelineEntry(report.reportId(),report.createdAt(),TimelineEntryType.REPORT,"REPORT FILED",report.reason(),report.reporterId(),null));if(report.updatedAt().isAfter(report.createdAt())){UUID actor=report.resolvedByStaffId()!=null?report.resolvedByStaffId():report.assignedStaffId();String detail=report.resolution()!=null?report.resolution():report.reason();entries.add(new TimelineEntry(report.reportId(),report.updatedAt(),TimelineEntryType.REPORT,"REPORT "+report.status().name(),detail,actor,null));}}for(LocationEventRecord locationEvent:locationHistoryService.history(targetId,Integer.MAX_VALUE)){if(locationEvent.type()==LocationEventType.PERIODIC)continue;entries.add(locationEntry(locationEvent));}return entries.stream().sorted(Comparator.comparing(TimelineEntry::occurredAt).reversed().thenComparing(TimelineEntry::action)).limit(limit).toList();}
    /**
     * DEATH maps to DEATH, JOIN and LOGOUT to SESSION, and every other event type to LOCATION; the
     * action is the raw event type name.
     */
    private static TimelineEntry locationEntry(LocationEventRecord event){TimelineEntryType type=switch(event.type()){case DEATH->TimelineEntryType.DEATH;case JOIN,LOGOUT->TimelineEntryType.SESSION;default->TimelineEntryType.LOCATION;};String detail=buildLocationDetail(event);return new TimelineEntry(event.eventId(),event.occurredAt(),type,event.type().name(),detail,null,event.location());}
    /**
     * Joins the previous position and the context with " | ", and returns null when both are
     * absent so the entry has no detail.
     */
    private static String buildLocationDetail(LocationEventRecord event){List<String>details=new ArrayList<>();PlayerLocationSnapshot previous=event.previousLocation();if(previous!=null)details.add("from "+compact(previous));if(event.context()!=null)details.add(event.context());return details.isEmpty()?null:String.join(" | ",details);}
    /**
     * Coordinates use one decimal with the root locale, so the separator is always a dot. For
     * example, x 12.34, y 64, z -7.5 in world "world" give "world 12.3,64.0,-7.5".
     */
    private static String compact(PlayerLocationSnapshot location){return location.world()+" "+oneDecimal(location.x())+","+oneDecimal(location.y())+","+oneDecimal(location.z());}private static String oneDecimal(double value){return String.format(Locale.ROOT,"%.1f",value);}}
