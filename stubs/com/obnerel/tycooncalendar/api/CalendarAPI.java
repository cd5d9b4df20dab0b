// Stand-in for the calendar mod's CalendarAPI, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncalendar.api;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * The calendar: a day is {@link #TICKS_PER_DAY} game ticks; day 0 (game time 0) is
 * {@link #EPOCH}, a Monday.
 */
public final class CalendarAPI {

    public static final long TICKS_PER_DAY = 24_000L;

    /** The date of day 0: Monday, 1 January 2024. */
    public static final LocalDate EPOCH = LocalDate.of(2024, 1, 1);

    private CalendarAPI() {
    }

    /** Game ticks in one calendar day. */
    public static double ticksPerDay() {
        return TICKS_PER_DAY;
    }

    /** The current calendar day, with the fraction of the day gone. */
    public static double day(ServerLevel level) {
        return level.getGameTime() / (double) TICKS_PER_DAY;
    }

    /** The date of a (fractional) calendar day. */
    public static LocalDate date(ServerLevel level, double day) {
        return EPOCH.plusDays((long) Math.floor(day));
    }

    /** Short date text, e.g. "Mon 1 Jan". */
    public static Component formatShort(LocalDate date) {
        return Component.literal(date.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH) + " "
                + date.getDayOfMonth() + " " + date.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH));
    }

    /** Long date text, e.g. "Monday, 1 January 2024". */
    public static Component formatLong(LocalDate date) {
        return Component.literal(date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + ", "
                + date.getDayOfMonth() + " " + date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH)
                + " " + date.getYear());
    }
}
