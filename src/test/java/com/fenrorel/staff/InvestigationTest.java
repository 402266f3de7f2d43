/*
 * Drives a simulated server through text commands to check vanish, player inspection, location
 * history, the merged timeline and staff movement tools. Each test boots with start(), sends
 * commands with run() and collects the output lines, then checks them with has, lacks and inOrder.
 * Calling start() again restarts the server on the same data, which is how persistence across
 * restarts is tested. Timestamps are masked by untimed so that whole outputs can be compared
 * exactly.
 */
package com.fenrorel.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.util.List;

class InvestigationTest extends ServerTestSupport {
    /**
     * Actor label the timeline prints for actions issued from the console.
     */
    private static final String CONSOLE = "actor 00000000-0000-0000-0000-000000000000";

    /**
     * Replaces each "yyyy-MM-dd HH:mm:ss UTC" stamp with T, so "#1 | <stamp> | LOGOUT | ..."
     * becomes "#1 | T | LOGOUT | ...". This lets whole lists be matched with assertEquals.
     */
    private static List<String> untimed(List<String> out) {
        return out.stream().map(line -> line.replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC", "T")).toList();
    }

    @Test
    void vanishHidesFromPlayersWithoutSeePermissionAcrossRestartAndRejoin() {
        start();
        run("join Alice op", "join Bob", "join Carl", "perm Carl dratariastaff.vanish.see true");
        has(run("as Bob staff vanish"), "[to Bob] You do not have permission to use vanish.");
        has(run("as Alice staff vanish"), "[to Alice] Vanish enabled.");
        run("join Dave");
        // Carl holds the see permission and is left out of the list. Dave joined after vanish was
        // enabled and is still hidden from.
        has(run("state Alice"), "SURVIVAL op=true pickup=false collision=false hidden-from=Bob,Dave");
        has(run("as Alice staff vanish status"), "[to Alice] Vanish is enabled. Vanished players: 1.");
        has(run("staff inspect Alice"), "[to console] State: not frozen | VANISHED");
        run("perm Bob dratariastaff.investigate.view true");
        // A viewer without the see permission gets the State line without the VANISHED part. has
        // returns the matched line, which allows this exact comparison.
        assertEquals("[to Bob] State: not frozen", has(run("as Bob staff inspect Alice"), "State:"));

        // Restart: vanish must survive both the restart and Alice rejoining after Bob.
        start();
        run("join Bob", "join Alice op");
        has(run("state Alice"), "pickup=false collision=false hidden-from=Bob");
        has(run("as Alice staff vanish off"), "[to Alice] Vanish disabled.");
        has(run("state Alice"), "pickup=true collision=true hidden-from=none");
        has(run("as Alice staff vanish status"), "[to Alice] Vanish is disabled. Vanished players: 0.");
    }

    @Test
    void inspectShowsOnlineProfileThenLastKnownLocationOffline() {
        start();
        run("join Bob", "staff freeze Bob", "staff warn Bob spam", "staff note add Bob watch alt");
        has(run("as Bob staff inspect Bob"), "[to Bob] You do not have permission to inspect players.");
        // First seen is checked only by its leading characters because the value is a real
        // timestamp.
        inOrder(run("staff inspect Bob"), "Investigation profile: Bob", "Status: ONLINE", "First seen: 20",
                "Last seen: now", "Current location: world @ X 0.0 Y 64.0 Z 0.0", "Gamemode: SURVIVAL",
                "Moderation: 2 punishment(s), 1 active | 1 note(s) | 0 report(s)", "State: FROZEN | visible");
        run("tp Bob world_nether 7 70 7", "quit Bob");
        List<String> offline = run("staff inspect Bob");
        // Once Bob is offline, the profile switches to his last recorded location, here the nether
        // teleport target, and drops the gamemode line.
        inOrder(offline, "Status: OFFLINE", "Last seen: 20", "Last known location: world_nether @ X 7.0 Y 70.0 Z 7.0");
        lacks(offline, "Gamemode:");
        has(run("staff inspect Nobody"), "Player not found in this server's known player data.");
    }

    @Test
    void locationEventsListNewestFirstWithFromAndSurviveRestart() {
        start();
        // 5999 and 1 ticks add up to 6000 and produce exactly one PERIODIC entry in the list
        // below.
        run("join Bob", "tp Bob world 100 70 100", "tp Bob world_nether 10 70 10", "die Bob", "respawn Bob",
                "tick 5999", "tick 1", "quit Bob");
        // Listed newest first. A teleport carries its origin coordinates, while a world change
        // carries only the previous world name.
        List<String> expected = List.of(
                "[to console] Location history for Bob (showing 8)",
                "[to console] #1 | T | LOGOUT | world @ X 0.0 Y 64.0 Z 0.0",
                "[to console] #2 | T | PERIODIC | world @ X 0.0 Y 64.0 Z 0.0",
                "[to console] #3 | T | RESPAWN | world @ X 0.0 Y 64.0 Z 0.0",
                "[to console] #4 | T | DEATH | world_nether @ X 10.0 Y 70.0 Z 10.0",
                "[to console] #5 | T | WORLD_CHANGE | world_nether @ X 10.0 Y 70.0 Z 10.0 | from world",
                "[to console] #6 | T | TELEPORT | world_nether @ X 10.0 Y 70.0 Z 10.0 | from world X 100.0 Y 70.0 Z 100.0",
                "[to console] #7 | T | TELEPORT | world @ X 100.0 Y 70.0 Z 100.0 | from world X 0.0 Y 64.0 Z 0.0",
                "[to console] #8 | T | JOIN | world @ X 0.0 Y 64.0 Z 0.0");
        assertEquals(expected, untimed(run("staff locations Bob")));
        List<String> timeline = run("staff timeline Bob");
        // The timeline drops PERIODIC entries, so it holds 7 of the 8 location events. Deaths are
        // filed under DEATH and world changes under LOCATION.
        inOrder(timeline, "(7 entry/entries)", "SESSION | LOGOUT", "LOCATION | RESPAWN",
                "DEATH | DEATH | world_nether X 10.0 Y 70.0 Z 10.0", "LOCATION | WORLD_CHANGE | world_nether X 10.0 Y 70.0 Z 10.0 | from world",
                "TELEPORT | world_nether X 10.0 Y 70.0 Z 10.0 | from world 100.0,70.0,100.0",
                "TELEPORT | world X 100.0 Y 70.0 Z 100.0 | from world 0.0,64.0,0.0", "SESSION | JOIN");
        lacks(timeline, "PERIODIC");

        start();
        assertEquals(expected, untimed(run("staff locations Bob")));
        // With a limit of 2, only the #1 and #2 rows are compared, because the header line states
        // a different count.
        assertEquals(expected.subList(1, 3), untimed(run("staff locations Bob 2")).subList(1, 3));
        // Limits outside 1 to 50 are refused.
        has(run("staff locations Bob 51"), "History limit must be from 1 to 50.");
    }

    @Test
    void disabledTrackingRecordsNothingButInspectKeepsLastLocation() throws Exception {
        // Turns tracking off by rewriting the config text before start.
        startWithConfig("location-history:\n    enabled: true", "location-history:\n    enabled: false");
        run("join Bob", "tp Bob world_nether 7 70 7", "die Bob", "tick 6000", "quit Bob");
        has(run("staff locations Bob"), "No location intelligence has been recorded yet.");
        has(run("staff timeline Bob"), "No timeline events have been recorded yet.");
        // The last location is still reported even though no history was recorded.
        has(run("staff inspect Bob"), "Last known location: world_nether @ X 7.0 Y 70.0 Z 7.0");
    }

    @Test
    void timelineMergesModerationAndSessionsNewestFirst() {
        start();
        run("join Bob", "join Carl", "staff mute Bob loud", "staff unmute Bob calmer", "as Carl report Bob hacking",
                "staff note add Bob watch alt", "die Bob", "quit Bob");
        // Moderation, report, note, death and session entries interleave by time, newest first.
        assertEquals(List.of(
                "[to console] Player timeline for Bob (7 entry/entries)",
                "[to console] T | SESSION | LOGOUT | world X 0.0 Y 64.0 Z 0.0",
                "[to console] T | DEATH | DEATH | world X 0.0 Y 64.0 Z 0.0",
                "[to console] T | STAFF_NOTE | NOTE WATCH | " + CONSOLE + " | alt",
                "[to console] T | REPORT | REPORT FILED | actor Carl | hacking",
                "[to console] T | PUNISHMENT | MUTE REVOKED | " + CONSOLE + " | calmer",
                "[to console] T | PUNISHMENT | MUTE ISSUED | " + CONSOLE + " | loud",
                "[to console] T | SESSION | JOIN | world X 0.0 Y 64.0 Z 0.0"), untimed(run("staff timeline Bob")));
        // A limit of 2 yields the header plus two entries.
        assertEquals(3, run("staff timeline Bob 2").size());
    }

    @Test
    void investigationMovesAndReturnRestorePositionAndGameMode() {
        start();
        run("join Alice op", "join Bob", "tp Bob world 100 70 100", "die Bob", "respawn Bob",
                "tp Bob world_nether 10 70 10", "tp Alice world 5 65 5");
        // Return needs a point saved by an earlier movement command.
        has(run("as Alice staff return"), "You do not have an active investigation return point.");
        List<String> spectate = run("as Alice staff spectate Bob", "state Alice");
        inOrder(spectate, "[tp Alice] world_nether 10 70 10", "[gamemode Alice] SPECTATOR", "Now spectating Bob.",
                "[state Alice] world_nether 10 70 10 SPECTATOR");
        // Return restores both the saved position and the saved gamemode, SURVIVAL here, undoing
        // the spectator switch.
        inOrder(run("as Alice staff return", "state Alice"), "[tp Alice] world 5 65 5", "[gamemode Alice] SURVIVAL",
                "Returned to your pre-investigation position.", "[state Alice] world 5 65 5 SURVIVAL");

        // Bob has died once, at world 100 70 100, so death #1 lands there and death #2 below is
        // refused.
        inOrder(run("as Alice staff goto death Bob"), "[tp Alice] world 100 70 100", "Death #1 for Bob.");
        // Bob's events, newest first, are WORLD_CHANGE, TELEPORT to the nether, RESPAWN, DEATH,
        // TELEPORT and JOIN, so #3 is the respawn at world 0 64 0.
        inOrder(run("as Alice staff goto event Bob 3"), "[tp Alice] world 0 64 0", "Location event #3 (RESPAWN) for Bob.");
        inOrder(run("as Alice staff goto last Bob"), "[tp Alice] world_nether 10 70 10", "Current location of Bob.");
        has(run("as Alice staff return"), "[tp Alice] world 5 65 5");
        // Patrol picks Bob as the only online player who is not staff, since Alice is op.
        inOrder(run("as Alice staff patrol"), "[tp Alice] world_nether 10 70 10", "Patrol target Bob.");
        has(run("as Alice staff return"), "[tp Alice] world 5 65 5");

        has(run("as Alice staff goto death Bob 2"), "That death number is not available.");
        has(run("as Alice staff goto event Bob 0"), "Event number must be a positive whole number.");
        has(run("as Bob staff spectate Alice"), "You do not have permission to spectate players.");
        run("quit Bob");
        has(run("as Alice staff patrol"), "There are no eligible non-staff players online to patrol.");
        // With Bob offline, goto last falls back to his last-known location and says so.
        inOrder(run("as Alice staff goto last Bob"), "[tp Alice] world_nether 10 70 10", "Last-known location of Bob.");
    }
}
