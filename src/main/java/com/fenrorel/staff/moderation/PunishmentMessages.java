/*
 * Builds the text shown to players for bans and mutes, adding a compact time-left string when the
 * record has an expiry.
 */
package com.fenrorel.staff.moderation;

import com.fenrorel.staff.domain.PunishmentRecord;

import java.time.Duration;
import java.time.Instant;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public final class PunishmentMessages {
    private PunishmentMessages() {
    }

    public static Component banMessage(PunishmentRecord record, Instant now) {
        Component message = Component.text("You are banned from this server.", NamedTextColor.RED)
                .appendNewline()
                .append(Component.text("Reason: " + record.reason(), NamedTextColor.GRAY));
        // The remaining-time line is added only when remaining returns non-null, so a record with
        // no expiry shows the reason alone.
        String remaining = remaining(record, now);
        if (remaining != null) {
            message = message.appendNewline().append(Component.text("Time remaining: " + remaining, NamedTextColor.GRAY));
        }
        return message;
    }

    public static Component muteMessage(PunishmentRecord record, Instant now) {
        String remaining = remaining(record, now);
        String text = "You are muted. Reason: " + record.reason();
        if (remaining != null) {
            text += " | Remaining: " + remaining;
        }
        return Component.text(text, NamedTextColor.RED);
    }

    /**
     * Returns null with no expiry, "expired" at or past it, and otherwise at most two units: days
     * and hours, hours and minutes, minutes, or seconds, leaving out a zero second unit. For
     * example 93,784 seconds gives "1d 2h", 3,600 gives "1h", and 45 gives "45s".
     */
    public static String remaining(PunishmentRecord record, Instant now) {
        if (record.expiresAt() == null) {
            return null;
        }
        Duration remaining = Duration.between(now, record.expiresAt());
        if (remaining.isNegative() || remaining.isZero()) {
            return "expired";
        }
        long seconds = remaining.getSeconds();
        long days = seconds / 86_400L;
        if (days > 0) {
            long hours = (seconds % 86_400L) / 3_600L;
            return days + "d" + (hours > 0 ? " " + hours + "h" : "");
        }
        long hours = seconds / 3_600L;
        if (hours > 0) {
            long minutes = (seconds % 3_600L) / 60L;
            return hours + "h" + (minutes > 0 ? " " + minutes + "m" : "");
        }
        long minutes = seconds / 60L;
        if (minutes > 0) {
            return minutes + "m";
        }
        // A positive duration under one second has zero whole seconds, so it is shown as 1s.
        return Math.max(1L, seconds) + "s";
    }
}
