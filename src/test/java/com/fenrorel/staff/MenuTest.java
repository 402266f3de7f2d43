/*
 * Walks the staff GUI both as a Java chest menu and as a Bedrock form, clicking by the slot or
 * button number printed in the previous output. The menus act on the same records as the commands,
 * so results are cross-checked with staff note list and staff reports. Permissions are checked
 * again when an action is confirmed, not only when the menu is drawn.
 */
package com.fenrorel.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.util.List;

class MenuTest extends ServerTestSupport {
    @Test
    void javaMenuWalksProfileNotesFreezeAndClaimsReport() {
        start();
        // Bob reports Alice and receives a note, giving the menus one report and one note to show.
        run("join Alice op", "join Bob", "as Bob report Alice spamming", "staff note add Bob watch careful");
        List<String> out = run("as Alice staff menu");
        has(out, "[gui Alice] Drataria Staff (27)");
        has(out, "12: WRITABLE_BOOK Open Reports | 1 active report(s)");
        // Slot 10 of the main menu lists known players, and slot 1 of that list opens Bob's
        // profile.
        has(run("click Alice 10"), "1: PLAYER_HEAD Bob | ONLINE");
        out = run("click Alice 1");
        has(out, "[gui Alice] Player Profile (27)");
        has(out, "12: PAPER Staff Notes | 1 note(s)");
        has(run("click Alice 10"), "[gui Alice] Punishment History (54)");
        // Slot 49 goes back from each sub-view to the profile.
        run("click Alice 49");
        has(run("click Alice 16"), "0: PAPER NOTE WATCH");
        run("click Alice 49");
        has(run("click Alice 24"), "0: COMPASS #1 JOIN | ");
        run("click Alice 49");
        has(run("click Alice 12"), "0: PAPER WATCH Note");
        has(run("click Alice 0"), "11: LAVA_BUCKET Remove Note");
        has(run("click Alice 11"), "[gui Alice] Confirm Note Removal (27)");
        // Removing the last note redraws the notes view with its empty placeholder.
        inOrder(run("click Alice 11"), "[to Alice] Staff note removed.", "22: PAPER No Staff Notes");
        has(run("staff note list Bob"), "Staff notes for Bob (0)");
        run("click Alice 49");
        has(run("click Alice 22"), "[gui Alice] Confirm Freeze (27)");
        // Confirming the freeze reaches Bob and reopens the profile with the unfreeze button.
        inOrder(run("click Alice 11"), "[to Bob] You have been frozen by staff. Reason: Staff GUI investigation",
                "[gui Alice] Player Profile", "22: ICE Unfreeze Player");
        run("click Alice 26", "click Alice 49");
        has(run("click Alice 12"), "0: WRITABLE_BOOK Report ");
        has(run("click Alice 0"), "11: EMERALD Claim Report");
        inOrder(run("click Alice 11"), "[to Alice] Report claimed.", "Status: INVESTIGATING");
        has(run("staff reports"), "| INVESTIGATING | Alice <- Bob | ");
        // Naming a player opens that player's profile straight away.
        inOrder(run("as Alice staff menu Bob"), "[gui Alice] Player Profile (27)", "4: PLAYER_HEAD Bob | ");
    }

    @Test
    void javaMenuRefusesAndRechecksPermissions() {
        start();
        run("join Alice op", "join Bob", "join Carl");
        has(run("staff menu"), "[to console] The Java moderation GUI is player-only.");
        List<String> out = run("as Carl staff menu");
        has(out, "[to Carl] You do not have permission to use the staff GUI.");
        lacks(out, "[gui Carl]");
        has(run("as Alice staff menu Nobody"), "[to Alice] Player not found");
        // Alice keeps op but loses the freeze and note-removal permissions, so those buttons must
        // be hidden.
        run("perm Alice dratariastaff.freeze false", "perm Alice dratariastaff.notes.remove false",
                "staff note add Bob watch careful");
        lacks(run("as Alice staff menu Bob"), "Freeze Player");
        // Clicking the freeze slot and then slot 11 must not freeze Bob; the action answers that
        // the permission is gone.
        run("click Alice 22");
        out = run("click Alice 11");
        has(out, "[to Alice] You no longer have permission for that action.");
        lacks(out, "frozen");
        run("click Alice 12");
        lacks(run("click Alice 0"), "Remove Note");
        lacks(run("click Alice 11"), "Confirm Note Removal");
        run("perm Alice dratariastaff.gui false");
        // Without the GUI permission, a click produces no output at all.
        assertEquals(List.of(), run("click Alice 15"));
    }

    @Test
    void bedrockMenuWalksProfileAndClaimsReport() {
        start();
        run("join Alice op bedrock", "join Bob", "as Bob report Alice spamming");
        has(run("staffadmin audit"), "[PASS] bedrock-gui");
        List<String> out = run("as Alice staff menu");
        // A Bedrock player gets a form instead of a chest inventory.
        inOrder(out, "[form Alice] Examplecraft Staff", "1: Known Players", "2: Open Reports (1)");
        lacks(out, "[gui Alice]");
        has(run("form Alice 1"), "2: Bob [ONLINE]");
        out = run("form Alice 2");
        has(out, "[form Alice] Player Profile");
        has(out, "Bob / ONLINE");
        has(run("form Alice 4"), "[form Alice] Player Timeline");
        run("form Alice 1");
        has(run("form Alice 5"), "#1 JOIN");
        run("form Alice 1", "form Alice 9", "form Alice 3");
        has(run("form Alice 2"), "1: Alice | PENDING");
        inOrder(run("form Alice 1"), "[form Alice] Report Detail", "1: Claim Report");
        // Claiming through the form also sends the staff alert and shows the report as
        // INVESTIGATING.
        inOrder(run("form Alice 1"), "[to Alice] [Staff] Alice -> CLAIM REPORT -> Alice | spamming",
                "Status: INVESTIGATING");
        has(run("staff reports"), "| INVESTIGATING | Alice <- Bob | ");
        run("form Alice close");
        // Once the form is closed, the host rejects further answers.
        has(run("form Alice 1"), "[host] Alice has no form open");
        inOrder(run("as Alice staff menu Bob"), "[form Alice] Player Profile", "Bob / ONLINE");
    }

    @Test
    void bedrockMenuFallsBackAndRechecksPermission() {
        start();
        run("join Alice op bedrock", "join Carl bedrock");
        has(run("as Carl staff menu"), "[to Carl] You do not have permission to use the staff GUI.");
        // Disabling the form plugin makes the menu fall back to the Java chest GUI, and enabling
        // it again restores forms.
        run("plugin disable BedrockGUI");
        has(run("staffadmin audit"), "[WARN] bedrock-gui - BedrockGUI was disabled");
        has(run("as Alice staff menu"), "[gui Alice] Drataria Staff (27)");
        run("plugin enable BedrockGUI");
        has(run("staffadmin audit"), "[PASS] bedrock-gui");
        has(run("as Alice staff menu"), "[form Alice] Examplecraft Staff");
        run("perm Alice dratariastaff.gui false");
        // After losing the GUI permission, form answers are silently ignored.
        assertEquals(List.of(), run("form Alice 1"));
    }
}
