/*
 * Turns strings such as 15m, 1h or 7d into a Duration: one to nine digits, then one lowercase unit
 * letter, with nothing before or after.
 */
package com.fenrorel.staff.time;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DurationParser {
    private static final Pattern FORMAT = Pattern.compile("(\\d{1,9})([smhd])");

    private DurationParser() {
    }

    public static Duration parse(String input) {
        Matcher matcher = FORMAT.matcher(input);
        // A failed match also yields 0, so this one check rejects bad formats and zero amounts
        // alike; for example, "0s" and "15x" both throw, while "007m" gives 7 minutes.
        long amount = matcher.matches() ? Long.parseLong(matcher.group(1)) : 0L;
        if (amount == 0L) {
            throw new IllegalArgumentException(
                    "Duration must be a positive whole number followed by s, m, h or d, e.g. 15m, 1h or 7d.");
        }
        return switch (matcher.group(2)) {
            case "s" -> Duration.ofSeconds(amount);
            case "m" -> Duration.ofMinutes(amount);
            case "h" -> Duration.ofHours(amount);
            default -> Duration.ofDays(amount);
        };
    }
}
