/*
 * Exercises punishments through console and player commands on a simulated server. It covers bans
 * and temp bans with login refusal, expiry of temporary punishments, mutes, warnings, kicks,
 * freezes, staff notes, and the rules that protect players or limit who may punish. Each test
 * reads the kick, refusal, chat and private messages the host prints, and checks the punishment
 * history where the outcome is stored.
 */
package com.fenrorel.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.util.List;

class ModerationTest extends ServerTestSupport {
    @Test
    void banKicksRefusesLoginUntilUnbanAndTempBanShowsRemainingTime() {
        start();
        // The second join is refused while the ban is active, and a tempban on top of an active
        // ban is rejected.
        List<String> out = run("join Alice op", "join Bob", "staff ban Bob griefing", "join Bob", "staff tempban Bob 1h again");
        has(out, "[kick Bob] You are banned from this server. / Reason: griefing");
        has(out, "[refused Bob] You are banned from this server. / Reason: griefing");
        has(out, "[to console] Bob already has an active ban punishment.");
        out = run("staff unban Bob", "join Bob");
        has(out, "[to console] ban removed from Bob.");
        lacks(out, "[refused Bob]");
        // History is newest first, with the temp ban above the revoked permanent ban.
        out = run("staff tempban Bob 1h griefing", "join Bob", "staff history Bob");
        has(out, "[kick Bob] You are banned from this server. / Reason: griefing / Time remaining: 1h");
        has(out, "[refused Bob] You are banned from this server. / Reason: griefing / Time remaining: 59m");
        inOrder(out, "Punishment history for Bob (2 total)", "| TEMP BAN | active | griefing", "| BAN | revoked | griefing");
    }

    @Test
    void tempBanAndTempMuteExpireAndBadDurationsAreRefused() throws InterruptedException {
        start();
        run("join Bob", "join Carl");
        // The same error is expected for a non-numeric duration and for zero.
        String form = "[to console] Duration must be a positive whole number followed by s, m, h or d, e.g. 15m, 1h or 7d.";
        has(run("staff tempban Bob soon"), form);
        has(run("staff tempmute Bob 0m"), form);
        // With 1s punishments, Carl is kicked and Bob's chat is blocked at once.
        List<String> out = run("staff tempban Carl 1s", "staff tempmute Bob 1s", "chat Bob early");
        has(out, "[kick Carl]");
        lacks(out, "[chat] Bob: early");
        // Waits 1.2 seconds, past both 1s durations, so Carl can rejoin, Bob can chat and the ban
        // shows as expired.
        Thread.sleep(1200);
        out = run("join Carl", "chat Bob later", "staff history Carl");
        lacks(out, "[refused Carl]");
        has(out, "[chat] Bob: later");
        has(out, "| TEMP BAN | expired |");
    }

    @Test
    void muteCancelsChatWithReasonUntilUnmute() {
        start();
        run("join Bob", "join Carl", "staff mute Bob spam");
        List<String> out = run("chat Bob hi");
        lacks(out, "[chat] Bob: hi");
        has(out, "[to Bob] You are muted. Reason: spam");
        out = run("staff unmute Bob", "chat Bob hi");
        has(out, "[to console] mute removed from Bob.");
        has(out, "[chat] Bob: hi");
        has(run("staff unmute Bob"), "[to console] Bob has no active mute punishment.");
    }

    @Test
    void warnIsShownAndRecordedKickNeedsOnlineTargetHistoryNewestFirst() {
        start();
        // Banning and unbanning first puts a revoked entry at the bottom of the history. Bob
        // rejoins because the ban kicked him.
        List<String> out = run("join Bob", "staff ban Bob old", "staff unban Bob", "join Bob",
                "staff warn Bob be nice", "staff mute Bob spam", "staff kick Bob go");
        has(out, "[to Bob] Staff warning: be nice");
        has(out, "[kick Bob] You were kicked by staff. Reason: go");
        // Bob was kicked just above, so a second kick is refused.
        has(run("staff kick Bob again"), "[to console] Kick requires an online player.");
        // Warnings and kicks are stored as recorded, a mute as active and a lifted ban as revoked,
        // all listed newest first.
        inOrder(run("staff history Bob"), "Punishment history for Bob (4 total)", "| KICK | recorded | go",
                "| MUTE | active | spam", "| WARNING | recorded | be nice", "| BAN | revoked | old");
    }

    @Test
    void freezeStopsMovementAlertsOnQuitRemindsOnRejoinUntilUnfreeze() {
        start();
        List<String> out = run("join Alice op", "join Bob", "staff freeze Bob stay", "move Bob 5 64 5", "state Bob");
        has(out, "[to Bob] You have been frozen by staff. Reason: stay");
        // The move is cancelled, so Bob stays at world 0 64 0.
        has(out, "[state Bob] world 0 64 0 ");
        has(run("staff freeze Bob"), "[to console] Bob is already frozen.");
        out = run("quit Bob");
        // Staff are alerted when a frozen player quits, and the freeze persists to his next join.
        has(out, "[to Alice] [Staff] Bob logged out while frozen.");
        has(run("join Bob"), "[to Bob] You are frozen by staff: stay");
        out = run("staff unfreeze Bob", "move Bob 5 64 5", "state Bob");
        has(out, "[to Bob] You have been unfrozen by staff.");
        has(out, "[state Bob] world 5 64 5 ");
        out = run("quit Bob");
        // After unfreeze, quitting no longer alerts staff.
        lacks(out, "logged out while frozen");
    }

    @Test
    void notesAreListedNewestFirstAndRemovedByNumber() {
        start();
        // The BOGUS category is refused and the lowercase grief is accepted as GRIEF, leaving two
        // notes.
        List<String> out = run("join Bob", "staff note add Bob WATCH first one", "staff note add Bob grief second",
                "staff note add Bob BOGUS x", "staff note list Bob");
        has(out, "[to console] Unknown note category. Use: [GENERAL, WATCH, GRIEF, CHAT, CHEATING, STAFF]");
        inOrder(out, "Staff notes for Bob (2)", "| GRIEF | ", "| WATCH | ");
        // Notes are numbered newest first, so #1 is the grief note, and removing it leaves the
        // WATCH note.
        has(run("staff note remove Bob 3"), "That note number does not exist for Bob.");
        has(run("staff note remove Bob 1"), "[to console] Removed note #1 from Bob.");
        out = run("staff note list Bob");
        has(out, "Staff notes for Bob (1)");
        has(out, "| first one");
        lacks(out, "second");
    }

    @Test
    void protectedSelfAndUnpermittedPunishmentsAreRefused() {
        start();
        run("join Alice op", "join Bob", "join Carl", "join Dave",
                "perm Carl dratariastaff.punishment.ban true", "perm Dave dratariastaff.bypass.punishment true");
        // Alice as op and Dave with the bypass permission are both protected from Carl's ban, and
        // no kick goes out.
        List<String> out = run("as Carl staff ban Alice", "as Carl staff ban Dave");
        assertEquals(2, out.stream().filter(l -> l.equals("[to Carl] That player is protected from staff punishments.")).count());
        lacks(out, "[kick ");
        has(run("as Alice staff ban Alice"), "[to Alice] You cannot punish yourself.");
        has(run("as Bob staff ban Carl"), "[to Bob] You do not have permission for that moderation action.");
        // The override permission lets Carl ban the protected Dave.
        has(run("perm Carl dratariastaff.admin.override true", "as Carl staff ban Dave cheat"), "[kick Dave]");
    }
}
