package com.fenrorel.staff;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fenrorel.standin.StandInHost;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin in the stand-in server, as the server loads it, and drives it with console lines. */
abstract class ServerTestSupport {
    /**
     * Each test gets a new folder; restarts within one test reuse it, so stored data carries over.
     */
    @TempDir
    Path runFolder;
    StandInHost host;

    /** Starts (or restarts) the server in the same run folder. */
    StandInHost start() {
        // Stops any running host first, so a second call is a restart over the same files.
        stop();
        host = StandInHost.start(runFolder);
        return host;
    }

    /** Starts with config.yml edited: each pair replaces the first occurrence of a text. */
    StandInHost startWithConfig(String... replacements) throws IOException {
        String config;
        try (InputStream in = DratariaStaffPlugin.class.getResourceAsStream("/config.yml")) {
            config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Arguments are read in pairs; an odd count makes the last one index past the end.
        for (int i = 0; i < replacements.length; i += 2) {
            assertTrue(config.contains(replacements[i]), replacements[i]);
            // Pattern.quote makes the search literal, but $ and \ in the replacement are still
            // read as group references and escapes.
            config = config.replaceFirst(java.util.regex.Pattern.quote(replacements[i]), replacements[i + 1]);
        }
        Path file = runFolder.resolve("plugins/DratariaStaff/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
        return start();
    }

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
            host = null;
        }
    }

    /** Runs the lines and returns everything they printed. */
    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(host.run(line));
        }
        return out;
    }

    static String has(List<String> out, String fragment) {
        return out.stream().filter(line -> line.contains(fragment)).findFirst()
                .orElseGet(() -> fail("no line contains \"" + fragment + "\" in\n" + String.join("\n", out)));
    }

    static void lacks(List<String> out, String fragment) {
        out.stream().filter(line -> line.contains(fragment)).findFirst()
                .ifPresent(line -> fail("unexpected \"" + line + "\" in\n" + String.join("\n", out)));
    }

    /** Asserts the fragments appear in this order, each on a later line than the one before. */
    static void inOrder(List<String> out, String... fragments) {
        int from = 0;
        for (String fragment : fragments) {
            int found = -1;
            for (int i = from; i < out.size() && found < 0; i++) {
                if (out.get(i).contains(fragment)) {
                    found = i;
                }
            }
            assertTrue(found >= 0, "\"" + fragment + "\" not found in order in\n" + String.join("\n", out));
            // The next fragment must be on a later line, so a repeated fragment needs as many
            // matching lines.
            from = found + 1;
        }
    }
}
