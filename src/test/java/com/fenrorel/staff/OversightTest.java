/*
 * Covers staff oversight on a simulated server: command spy with redaction and ignored commands,
 * the global chat lock and slow mode, and their startup defaults from config. It also covers the
 * staff chat channel with its toggle mode, and alerts sent to staff on moderation actions.
 * Config-dependent cases use startWithConfig, called with pairs of config text to replace; a later
 * call restarts the server under the new text.
 */
package com.fenrorel.staff;

import org.junit.jupiter.api.Test;

import java.util.List;

class OversightTest extends ServerTestSupport {
    @Test
    void commandSpyShowsOtherPlayersCommandsRedactedAndFiltered() throws Exception {
        // Adds msg to the ignored commands so its use never reaches the spy.
        startWithConfig("ignored-commands: []", "ignored-commands: [msg]");
        run("join Alice op", "join Bob", "join Carl op");
        has(run("as Alice staff cmdspy on"), "[to Alice] Command spy enabled.");
        // Login arguments are redacted both plain and with a plugin prefix, msg is filtered out by
        // config, and Carl's command does not appear.
        List<String> out = run("as Bob spawn", "as Bob login secret123", "as Bob authme:login pw9",
                "as Bob msg Alice hi", "as Carl fly", "as Alice staff cmdspy status");
        has(out, "[to Alice] [CmdSpy] Bob: /spawn");
        has(out, "[to Alice] [CmdSpy] Bob: /login <redacted>");
        has(out, "[to Alice] [CmdSpy] Bob: /authme:login <redacted>");
        lacks(out, "secret123");
        lacks(out, "pw9");
        lacks(out, "/msg");
        lacks(out, "Carl: /fly");
        has(out, "[to Alice] Command spy is enabled.");
        out = run("as Alice staff cmdspy off", "as Bob spawn", "as Alice staff cmdspy status");
        lacks(out, "[CmdSpy]");
        has(out, "[to Alice] Command spy is disabled.");
        has(run("as Bob staff cmdspy on"), "[to Bob] You do not have permission to use command spy.");
    }

    @Test
    void chatLockAndSlowModeStopPublicChatExceptBypass() {
        start();
        run("join Alice op", "join Bob");
        has(run("staff chat slow 30"), "Global chat slow mode set to 30 second(s).");
        // The first message starts Bob's timer, so a second one within 30 seconds is blocked.
        // Alice, as op, can still send twice.
        has(run("chat Bob first"), "[chat] Bob: first");
        List<String> out = run("chat Bob second", "chat Alice a1", "chat Alice a2", "staff chat status");
        has(out, "[to Bob] Slow mode is active. Wait 30 second(s)");
        lacks(out, "[chat] Bob: second");
        inOrder(out, "[chat] Alice: a1", "[chat] Alice: a2", "Chat status: OPEN | slow mode: 30s");
        run("staff chat slow off");
        has(run("chat Bob again"), "[chat] Bob: again");
        // While chat is locked, Bob is blocked and Alice can still speak.
        out = run("staff chat lock", "chat Bob locked", "chat Alice staff", "staff chat status");
        has(out, "[to Bob] Public chat is currently locked by staff.");
        lacks(out, "[chat] Bob: locked");
        inOrder(out, "[chat] Alice: staff", "Chat status: LOCKED | slow mode: 0s");
        run("staff chat unlock");
        has(run("chat Bob open"), "[chat] Bob: open");
        inOrder(run("staff chat clear"), "[to Bob] Chat was cleared by staff.", "[to console] Global chat cleared.");
        has(run("staff chat slow x"), "Slow mode must be off or a whole number of seconds.");
        // The accepted range is 0 to 3600 seconds, so 3601 is refused.
        has(run("staff chat slow 3601"), "Slow mode must be from 0 to 3600 seconds.");
        has(run("as Bob staff chat lock"), "[to Bob] You do not have permission to manage global chat.");
    }

    @Test
    void chatStartsWithConfiguredLockAndSlowMode() throws Exception {
        // Two pairs of replacements start the server with chat locked and a 15-second slow mode.
        startWithConfig("locked-on-startup: false", "locked-on-startup: true",
                "slow-mode-seconds-on-startup: 0", "slow-mode-seconds-on-startup: 15");
        run("join Bob");
        List<String> out = run("chat Bob hi", "staff chat status");
        has(out, "[to Bob] Public chat is currently locked by staff.");
        lacks(out, "[chat] Bob");
        has(out, "Chat status: LOCKED | slow mode: 15s");
    }

    @Test
    void staffChatReachesOnlyViewersAndTakesOverToggledChat() throws Exception {
        start();
        run("join Alice op", "join Bob", "join Carl", "perm Carl dratariastaff.staffchat.send true",
                "perm Carl dratariastaff.staffchat.view true");
        // Both command labels must reach only holders of the view permission and the console log,
        // never Bob.
        for (String label : List.of("staffchat", "schat")) {
            List<String> out = run("as Alice " + label + " hello");
            has(out, "[to Alice] [Staff] Alice: hello");
            has(out, "[to Carl] [Staff] Alice: hello");
            has(out, "[INFO] [DratariaStaff] [STAFF_CHAT] Alice: hello");
            lacks(out, "[to Bob]");
        }
        has(run("as Carl staffchat on"), "[to Carl] Staff chat mode enabled.");
        // In toggle mode, Carl's normal chat goes to staff chat and is not stopped by the public
        // chat lock.
        List<String> out = run("staff chat lock", "chat Carl psst");
        has(out, "[to Alice] [Staff] Carl: psst");
        lacks(out, "[chat] Carl");
        lacks(out, "[to Bob]");
        lacks(out, "locked by staff");
        has(run("as Carl staffchat off"), "[to Carl] Staff chat mode disabled.");
        run("staff chat unlock");
        out = run("chat Carl public");
        has(out, "[chat] Carl: public");
        lacks(out, "[Staff] Carl");
        // Without the permission, Bob can neither send nor toggle staff chat, so his chat stays
        // public.
        out = run("as Bob staffchat hi", "as Bob schat on", "chat Bob x");
        has(out, "[to Bob] You do not have permission to use staff chat.");
        lacks(out, "[Staff] Bob");
        has(out, "[chat] Bob: x");
        // Restarts with staff chat turned off in config. The search text includes the comment that
        // follows the key, so only that one enabled key is matched.
        startWithConfig("enabled: true\n  # Tell", "enabled: false\n  # Tell");
        run("join Alice op");
        has(run("as Alice staffchat hello"), "[to Alice] Staff chat is disabled in config.");
    }

    @Test
    void moderationActionsAlertReceiversUnlessTurnedOff() throws Exception {
        start();
        run("join Alice op", "join Bob", "join Carl", "perm Carl dratariastaff.alert.receive true");
        List<String> out = run("staff warn Bob spamming", "as Alice staff mute Bob rude");
        has(out, "[to Alice] [Staff] CONSOLE -> WARNING -> Bob | spamming");
        has(out, "[to Carl] [Staff] CONSOLE -> WARNING -> Bob | spamming");
        has(out, "[to Carl] [Staff] Alice -> MUTE -> Bob | rude");
        // The target of the action does not get the staff alert.
        lacks(out, "[to Bob] [Staff]");
        // Restarts with alerts off; the action still succeeds but prints no alert line.
        startWithConfig("moderation-action-alerts: true", "moderation-action-alerts: false");
        run("join Alice op", "join Bob");
        out = run("staff warn Bob again");
        has(out, "warning recorded for Bob.");
        lacks(out, "[Staff]");
    }
}
