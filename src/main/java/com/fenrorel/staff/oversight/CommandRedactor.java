/*
 * Decides how a player's command line appears in the command spy feed. The root word is normalized
 * (lowercased, leading slashes removed) and checked first against the ignored roots, then against
 * the built-in plus configured sensitive roots, each also matched after stripping a namespace
 * prefix. Ignored commands are dropped. Sensitive ones keep their root but lose their arguments.
 * Others pass through with a leading slash ensured.
 */
package com.fenrorel.staff.oversight;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class CommandRedactor {
    private static final Set<String> DEFAULT_SENSITIVE = Set.of(
            "login", "register", "changepassword", "changepass", "password", "passwd",
            "auth", "2fa", "otp", "pin", "token", "apikey", "api-key", "link", "verify"
    );

    private final Set<String> sensitiveRoots;
    private final Set<String> ignoredRoots;

    public CommandRedactor(Collection<String> configuredSensitive, Collection<String> configuredIgnored) {
        LinkedHashSet<String> sensitive = new LinkedHashSet<>(DEFAULT_SENSITIVE);
        addNormalized(sensitive, configuredSensitive);
        // Config entries go through the same normalization as command roots, so "/Login extra" in
        // config becomes "login".
        this.sensitiveRoots = Set.copyOf(sensitive);

        LinkedHashSet<String> ignored = new LinkedHashSet<>();
        addNormalized(ignored, configuredIgnored);
        this.ignoredRoots = Set.copyOf(ignored);
    }

    public Optional<String> sanitize(String rawCommand) {
        if (rawCommand == null || rawCommand.isBlank()) {
            return Optional.empty();
        }
        String trimmed = rawCommand.trim();
        String withoutSlash = trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
        if (withoutSlash.isBlank()) {
            return Optional.empty();
        }
        // Only a space character separates root from arguments; the root keeps its original case
        // for display.
        int space = withoutSlash.indexOf(' ');
        String rawRoot = space >= 0 ? withoutSlash.substring(0, space) : withoutSlash;
        String normalized = normalize(rawRoot);
        // Ignored roots are checked before sensitive ones, so a root on both lists is dropped
        // rather than redacted.
        if (matches(ignoredRoots, normalized)) {
            return Optional.empty();
        }
        if (matches(sensitiveRoots, normalized)) {
            // Example: "/AuthMe:Login pw" normalizes to "authme:login", matches "login" after the
            // namespace, and becomes "/AuthMe:Login <redacted>"; a bare "/login" gets no marker.
            return Optional.of("/" + rawRoot + (space >= 0 ? " <redacted>" : ""));
        }
        return Optional.of(trimmed.startsWith("/") ? trimmed : "/" + trimmed);
    }

    // Matches the root directly or with a "namespace:" prefix stripped.
    private static boolean matches(Set<String> roots, String root) {
        if (roots.contains(root)) {
            return true;
        }
        int namespace = root.lastIndexOf(':');
        // The last colon is used, so "a:b:login" is checked as "login"; a trailing colon yields no
        // match.
        return namespace >= 0 && namespace + 1 < root.length() && roots.contains(root.substring(namespace + 1));
    }

    private static void addNormalized(Set<String> target, Collection<String> values) {
        if (values == null) {
            return;
        }
        for (String value : values) {
            if (value == null || value.isBlank()) {
                continue;
            }
            String normalized = normalize(value);
            if (!normalized.isBlank()) {
                target.add(normalized);
            }
        }
    }

    private static String normalize(String value) {
        Objects.requireNonNull(value, "value");
        String normalized = value.trim().toLowerCase(java.util.Locale.ROOT);
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        int space = normalized.indexOf(' ');
        return space >= 0 ? normalized.substring(0, space) : normalized;
    }
}
