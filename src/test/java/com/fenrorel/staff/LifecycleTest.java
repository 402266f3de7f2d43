/*
 * Checks the plugin's lifecycle on a simulated server: startup and shutdown messages, the runtime
 * audit, persistence of records across restarts and quarantine of unreadable entries. It also
 * covers backup retention, refusal to start on a bad store, integration tools, placeholders and
 * tab completion. Tests that need data on disk read and edit files under runFolder between start()
 * calls, each of which restarts the server against the same folder.
 */
package com.fenrorel.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

class LifecycleTest extends ServerTestSupport {
    @Test
    void startsAnswersStatusAndStops() {
        start();
        List<String> started = host.output();
        has(started, "[INFO] [DratariaStaff] Loaded 0 punishment record(s)");
        has(started, "[INFO] [DratariaStaff] DratariaStaff Free 1.0.0 enabled.");
        inOrder(run("staff status"), "DratariaStaff Free 1.0.0 is enabled.",
                "Punishments: 0 | Notes: 0 | Reports: 0 | Recovery: 0", "Storage backup retention: 5");
        // Stops the host directly so the disable message can be checked in its output.
        host.stop();
        has(host.output(), "[INFO] [DratariaStaff] DratariaStaff disabled.");
    }

    @Test
    void auditListsEveryCheckAndIsAdminOnly() {
        start();
        List<String> out = run("join Bob", "staffadmin audit");
        // The summary counts must match the lines below: eight PASS and six WARN.
        inOrder(out, "runtime audit: 8 pass, 6 warning, 0 failure.",
                "[PASS] storage - Authoritative staff.yml loaded cleanly.", "[PASS] data-directory",
                "[PASS] command /staff -", "[PASS] command /staffadmin -", "[PASS] command /staffchat -",
                "[PASS] command /schat -", "[PASS] command /report -", "[PASS] bedrock-gui",
                "[WARN] integration invsee", "[WARN] integration endersee", "[WARN] integration coreprotect",
                "[WARN] integration grim", "[WARN] integration claims", "[WARN] integration permissions");
        out = run("as Bob staffadmin audit");
        has(out, "[to Bob] You do not have permission to administer DratariaStaff.");
        // A refused player must not also receive the audit.
        lacks(out, "runtime audit");
    }

    @Test
    void recordsSurviveRestart() {
        start();
        // Unmuting revokes the mute instead of adding a record, so the restart reports 2
        // punishments: the ban and the mute.
        run("join Bob", "join Carl", "staff ban Carl griefing", "staff mute Bob spam", "staff unmute Bob",
                "staff note add Carl watch alt account", "as Bob report Carl hacking");
        start();
        has(host.output(), "Loaded 2 punishment record(s), 1 staff note(s), 1 report(s), and 0 recovery record(s).");
        has(run("staff status"), "Punishments: 2 | Notes: 1 | Reports: 1 | Recovery: 0");
        inOrder(run("staff history Bob"), "Punishment history for Bob (1 total)", "MUTE | revoked | spam");
        has(run("staff history Carl"), "BAN | active | griefing");
        has(run("staff note list Carl"), "alt account");
        has(run("staff reports all"), "hacking");
    }

    @Test
    void brokenEntryIsQuarantinedAndKept() throws IOException {
        start();
        run("join Bob", "staff mute Bob spam");
        host.stop();
        Path file = runFolder.resolve("plugins/DratariaStaff/staff.yml");
        // Corrupts the saved mute's type while the server is stopped, so the next load cannot
        // parse it.
        Files.writeString(file, Files.readString(file).replace("type: MUTE", "type: BOGUS"));
        start();
        has(host.output(), "[WARNING] [DratariaStaff] DratariaStaff loaded with quarantined records.");
        has(host.output(), "DratariaStaff Free 1.0.0 enabled.");
        has(run("staffadmin audit"), "[WARN] storage - Loaded with 1 quarantined recovery record(s).");
        run("staff warn Bob language");
        start();
        // After the new warn and a restart, the warn is the 1 punishment and the broken mute stays
        // as 1 recovery record. The file still holds BOGUS, so saving keeps the quarantined entry.
        has(run("staff status"), "Punishments: 1 | Notes: 0 | Reports: 0 | Recovery: 1");
        assertTrue(Files.readString(file).contains("BOGUS"));
    }

    @Test
    void backupsStayWithinRetention() throws IOException {
        // Retention is cut to 2, and after four warns the backup folder holds exactly 2 files.
        startWithConfig("backup-retention: 5", "backup-retention: 2");
        has(run("staff status"), "Storage backup retention: 2");
        run("join Bob", "staff warn Bob a", "staff warn Bob b", "staff warn Bob c", "staff warn Bob d");
        try (var files = Files.list(runFolder.resolve("plugins/DratariaStaff/backups"))) {
            assertEquals(2, files.count());
        }
    }

    @Test
    void unreadableStoreRefusesToStart() throws IOException {
        Path file = runFolder.resolve("plugins/DratariaStaff/staff.yml");
        Files.createDirectories(file.getParent());
        // Both a malformed YAML sequence and an unsupported schema version must abort startup with
        // a SEVERE line and no enabled message.
        for (String content : List.of("schema-version: [1\n", "schema-version: 2\n")) {
            Files.writeString(file, content);
            start();
            has(host.output(), "[SEVERE] [DratariaStaff] DratariaStaff could not start safely");
            lacks(host.output(), "DratariaStaff Free 1.0.0 enabled.");
        }
    }

    @Test
    void toolsNeedThePluginAndBothPermissions() {
        start();
        run("join Bob", "join Dan", "perm Dan dratariastaff.integrations.view true");
        // Before the integration plugin is registered, the tool reports unavailable. Once it is
        // registered, the console runs it directly.
        has(run("staff tools coreprotect Bob"), "[to console] CoreProtect is not currently available on this server.");
        run("plugin add CoreProtect co");
        has(run("staff tools status"), "coreprotect -> CoreProtect: AVAILABLE");
        has(run("staff tools coreprotect Bob"), "[CoreProtect] co lookup u:Bob t:24h from CONSOLE");
        // Dan needs the plugin's own integration permission first and then the integration's
        // native lookup permission. With either one missing, the command is never forwarded.
        has(run("as Dan staff tools coreprotect Bob"), "[to Dan] You do not have permission to use that integration.");
        run("perm Dan dratariastaff.integrations.coreprotect true");
        List<String> out = run("as Dan staff tools coreprotect Bob");
        has(out, "[to Dan] You are missing the native permission: coreprotect.lookup");
        lacks(out, "[CoreProtect]");
        run("perm Dan coreprotect.lookup true");
        has(run("as Dan staff tools coreprotect Bob"), "[CoreProtect] co lookup u:Bob t:24h from Dan");
    }

    @Test
    void placeholdersFollowMuteAndFreeze() {
        start();
        // Bob is muted and Carl frozen, so each placeholder pair differs between them.
        run("join Bob", "join Carl", "staff mute Bob spam", "staff freeze Carl check", "tick 100");
        has(run("papi Bob %dratariastaff_muted% %dratariastaff_frozen%"), "[papi Bob] true false");
        has(run("papi Carl %dratariastaff_muted% %dratariastaff_frozen%"), "[papi Carl] false true");
        run("staff unmute Bob", "tick 100");
        has(run("papi Bob %dratariastaff_muted%"), "[papi Bob] false");
    }

    @Test
    void tabCompletionOffersOnlyPermittedOptions() {
        start();
        run("join Alice op", "join Bob", "join Carl", "perm Carl dratariastaff.punishment.mute true");
        // Completion lists only subcommands the sender is allowed. Bob gets status alone, and
        // granting Carl the mute permission adds mute.
        assertEquals(List.of("[tab Bob] status"), run("tab Bob staff "));
        assertEquals(List.of("[tab Carl] mute, status"), run("tab Carl staff "));
        has(run("tab Alice staff "), "ban, chat, cmdspy, freeze");
        assertEquals(List.of("[tab CONSOLE] audit, status"), run("tab console staffadmin "));
        // An empty suggestion list prints as "[tab Bob] " with nothing after the label.
        assertEquals(List.of("[tab Bob] "), run("tab Bob staffadmin "));
        assertEquals(List.of("[tab Bob] "), run("tab Bob staffchat "));
        assertEquals(List.of("[tab Bob] Alice, Bob, Carl"), run("tab Bob report "));
        assertEquals(List.of("[tab Alice] on, off"), run("tab Alice staffchat "));
        // Duration suggestions offered after a tempban target.
        assertEquals(List.of("[tab Alice] 15m, 1d, 1h, 6h, 7d"), run("tab Alice staff tempban Bob "));
    }
}
