package com.fenrorel.staff;

import org.junit.jupiter.api.Test;

import java.util.List;

class ReportsTest extends ServerTestSupport {
    /**
     * One replacement pair for startWithConfig: the first "cooldown-seconds: 60" in the bundled
     * config.yml becomes "cooldown-seconds: 0", so one player can file reports back to back;
     * startWithConfig fails at once if the original text is gone.
     */
    private static final String[] NO_COOLDOWN = {"cooldown-seconds: 60", "cooldown-seconds: 0"};

    @Test
    void playerReportIsStoredAndAlertsStaff() {
        start();
        List<String> out = run("join Alice op", "join Bob", "join Carl", "as Bob report Carl cheating");
        has(out, "[to Bob] Report submitted. Staff have been notified.");
        has(out, "[to Alice] [Staff] New report: Bob reported Carl | cheating");
        lacks(out, "[to Carl] [Staff]");
        has(run("staff status"), "Reports: 1");
        // start() stops the running host and starts a new one on the same run folder, so a count
        // of 1 after it shows the report outlived the restart.
        start();
        has(run("staff status"), "Reports: 1");
    }

    /**
     * Uses the default config, and Bob's first report on Carl is what makes the later "again"
     * report a duplicate and the report on Alice fall inside the cooldown.
     */
    @Test
    void refusesConsoleSelfDuplicateCooldownAndUnknownTarget() {
        start();
        run("join Alice op", "join Bob", "join Carl", "as Bob report Carl cheating");
        has(run("report Carl x"), "[to console] Only players can file player reports.");
        has(run("as Bob report Bob x"), "[to Bob] You cannot report yourself.");
        has(run("as Bob report Carl again"), "[to Bob] You already have an open report for that player.");
        // Matches only the start of the cooldown message, which is caused by the report Bob filed
        // at the start of this test.
        has(run("as Bob report Alice spam"), "[to Bob] Please wait ");
        has(run("as Bob report Zed x"), "[to Bob] That player is not known to this server.");
        // Still 1: none of the refused attempts was stored.
        has(run("staff status"), "Reports: 1");
    }

    @Test
    void dailyLimitRefusesReportPastMaximum() throws Exception {
        // Two pairs: cooldown 60 becomes 0 so Bob can file back to back, and max-per-day 5 becomes
        // 2, so of three reports the first two pass and the third is refused, leaving 2 stored.
        startWithConfig(NO_COOLDOWN[0], NO_COOLDOWN[1], "max-per-day: 5", "max-per-day: 2");
        run("join Bob", "join Carl", "join Dave", "join Erin");
        List<String> out = run("as Bob report Carl a", "as Bob report Dave b", "as Bob report Erin c");
        inOrder(out, "[to Bob] Report submitted", "[to Bob] Report submitted",
                "[to Bob] You have reached the report limit for the last 24 hours.");
        has(run("staff status"), "Reports: 2");
    }

    @Test
    void queueClaimResolveDismissAndHistory() throws Exception {
        // The one-pair array is passed as the whole varargs list, so only the cooldown changes.
        startWithConfig(NO_COOLDOWN);
        run("join Alice op", "join Bob", "join Carl", "join Dave",
                "as Bob report Carl cheating", "as Bob report Dave spam");
        // Reports are numbered in filing order, Carl's as #1 and Dave's as #2.
        inOrder(run("staff reports"), "Reports open (2)", "#1 | PENDING | Carl <- Bob", "#2 | PENDING | Dave <- Bob");
        has(run("as Alice staff report claim 1"), "[to Alice] Claimed report for Carl.");
        List<String> open = run("staff reports open");
        // Claiming moves #1 from PENDING to INVESTIGATING and records Alice as assignee while it
        // stays in the open list.
        has(open, "#1 | INVESTIGATING | Carl <- Bob | ");
        has(open, "| assigned Alice | cheating");
        List<String> mine = run("as Alice staff reports mine");
        has(mine, "[to Alice] Reports mine (1)");
        // "mine" lists only reports assigned to the caller, so Dave's unclaimed report is absent.
        lacks(mine, "Dave <- Bob");
        List<String> closed = run("as Alice staff report resolve 1 banned him", "staff report dismiss 1 no proof");
        // Each closing message is followed by a notice to the reporter, Bob, and inOrder requires
        // that sequence.
        inOrder(closed, "[to Alice] Resolved report for Carl.", "[to Bob] Your report regarding Carl was resolved.",
                "[to console] Dismissed report for Dave.", "[to Bob] Your report regarding Dave was dismissed.");
        // Closed reports drop out of the default open list but still appear under "all".
        has(run("staff reports"), "Reports open (0)");
        List<String> all = run("staff reports all");
        has(all, "Reports all (2)");
        has(all, "| DISMISSED | Dave <- Bob");
        // history looks up by target name and shows status, reporter, reason and the text given
        // when resolving.
        has(run("staff report history Carl"), "RESOLVED | reporter Bob | cheating | resolution: banned him");
    }

    @Test
    void claimedReportNeedsOverrideForOtherStaff() {
        start();
        // Dave gets the manage and view permissions but not override, Bob gets neither, and Alice
        // claims report 1 before the checks below.
        run("join Alice op", "join Bob", "join Carl", "join Dave", "perm Dave dratariastaff.reports.manage true",
                "perm Dave dratariastaff.reports.view true", "as Bob report Carl cheating", "as Alice staff report claim 1");
        has(run("as Bob staff report claim 1"), "[to Bob] You do not have permission for that report action.");
        // Dave passes the permission check but is stopped by Alice's claim, both when claiming and
        // when resolving.
        has(run("as Dave staff report claim 1"), "[to Dave] That report is already assigned to another staff member");
        has(run("as Dave staff report resolve 1 mine now"), "[to Dave] That report is assigned to another staff member");
        has(run("staff reports"), "| assigned Alice | cheating");
        // The console claims the report even though Alice holds it.
        has(run("staff report claim 1"), "[to console] Claimed report for Carl.");
        // With the override permission Dave can resolve a report claimed by someone else.
        run("perm Dave dratariastaff.admin.override true");
        has(run("as Dave staff report resolve 1 handled"), "[to Dave] Resolved report for Carl.");
    }
}
