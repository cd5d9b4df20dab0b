/*
 * Gives Street Trade one day clock that is either Tycoon Calendar's or plain 24000-tick days.
 * present() gates every calendar call, and active() also requires the config switch. All
 * CalendarAPI use sits in the nested Dates class, so calendar classes are only touched after
 * present() passes. Any LinkageError from them goes through fail(). fail() sets the shared broken
 * flag, so present() returns false from then on, and every method falls back to the plain clock.
 */
package com.obnerel.streettrade.compat;

import com.obnerel.streettrade.Config;
import com.obnerel.streettrade.StreetTrade;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import java.time.DayOfWeek;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

/**
 * Optional integration with Tycoon Calendar: when it is installed and has the expected
 * API, Street Trade's days can be its calendar days.
 *
 * Everything here soft-loads twice over: first the mod must be present, then the
 * API surface Street Trade needs (day, date, ticksPerDay) must exist. Any
 * mismatch degrades to the plain 24000-ticks-per-day clock (warned once in the
 * log), never a crash.
 */
public final class CalendarBridge {

    public static final long MC_DAY = 24000L;

    /**
     * Set once by fail() and never cleared, so a calendar that fails once stays off until the game
     * restarts.
     */
    private static boolean broken;
    /** Turns the calendar off regardless of config and presence. */
    public static volatile boolean forceOff;

    private CalendarBridge() {}

    /** Calendar days active and really working: the config asks for it AND it is present. */
    public static boolean active() {
        return Config.SHIPPING_CALENDAR_DAYS.get() && present();
    }

    /** Whether the calendar mod is loaded and neither broken nor forced off. */
    public static boolean present() {
        if (broken || forceOff) return false;
        ModList mods = ModList.get();
        // Guards against ModList not being available yet, which counts as the calendar being
        // absent.
        return mods != null && mods.isLoaded("tycooncalendar");
    }

    /** The day number for a game time: the calendar day when active, else the MC-day index. */
    public static long dayIndex(ServerLevel level, long gameTime) {
        if (active()) {
            try {
                return Dates.index(level, gameTime);
            } catch (LinkageError e) {
                fail(e);
            }
        }
        // floorDiv rounds down for negative times too. For example, -1 gives day -1, 23999 gives
        // day 0 and 24000 gives day 1.
        return Math.floorDiv(gameTime, MC_DAY);
    }

    /** Ticks in one day on the active clock (24000 when the calendar is off). */
    public static long dayTicks() {
        return dayTicks(active());
    }

    /** Ticks in one day: the calendar's when asked for, else 24000 (also when the calendar breaks). */
    public static long dayTicks(boolean calendarDays) {
        if (!calendarDays) return MC_DAY;
        try {
            // Rounds the calendar's tick count and keeps it at least 1, so callers dividing by it
            // never divide by zero. For example, 0.4 rounds to 0, which becomes 1.
            return Math.max(1L, Math.round(Dates.ticksPerDay()));
        } catch (LinkageError e) {
            fail(e);
            return MC_DAY;
        }
    }

    /** A calendar-formatted date for a game time, or the day number without a calendar. */
    public static Component date(ServerLevel level, long gameTime) {
        // This tests present(), not active(), so a formatted calendar date is shown even when the
        // config leaves calendar days off.
        if (present()) {
            try {
                return Dates.at(level, gameTime);
            } catch (LinkageError e) {
                fail(e);
            }
        }
        // One-based day number: ticks 0 to 23999 show day 1. Plain division truncates toward zero,
        // unlike dayIndex's floorDiv.
        return Component.translatable("message.streettrade.dispatch.day", gameTime / MC_DAY + 1);
    }

    /**
     * Whether the game time falls on a Friday or Saturday. Null means the calendar is
     * absent or broke - the caller falls back to its own rule.
     */
    public static Boolean fridayOrSaturday(ServerLevel level, long gameTime) {
        if (present()) {
            try {
                return Dates.fridayOrSaturday(level, gameTime);
            } catch (LinkageError e) {
                fail(e);
            }
        }
        return null;
    }

    private static void fail(LinkageError e) {
        // Only the first failure is logged. Later calls never reach the calendar, because
        // present() now returns false.
        if (!broken) {
            broken = true;
            StreetTrade.LOGGER.warn("Street Trade: this Tycoon Calendar has not the expected API - Street Trade counts Minecraft days ({})", e.toString());
        }
    }

    /** The calendar seam: imports CalendarAPI, so class loading touches it only behind present(). */
    private static final class Dates {

        static double ticksPerDay() {
            return CalendarAPI.ticksPerDay();
        }

        static long index(ServerLevel level, long gameTime) {
            double tpd = CalendarAPI.ticksPerDay();
            // Converts the target time into calendar days by adding the tick distance from now to
            // the current calendar day. With 24000 ticks per day and a target 12000 ticks ahead,
            // the offset is 0.5 day.
            double day = CalendarAPI.day(level) + (gameTime - level.getGameTime()) / tpd;
            return (long) Math.floor(day);
        }

        static boolean fridayOrSaturday(ServerLevel level, long gameTime) {
            double tpd = CalendarAPI.ticksPerDay();
            double day = CalendarAPI.day(level) + (gameTime - level.getGameTime()) / tpd;
            // The fractional day goes straight to CalendarAPI.date. Only the day of the week from
            // the result is compared.
            DayOfWeek d = CalendarAPI.date(level, day).getDayOfWeek();
            return d == DayOfWeek.FRIDAY || d == DayOfWeek.SATURDAY;
        }

        static Component at(ServerLevel level, long gameTime) {
            double tpd = CalendarAPI.ticksPerDay();
            double day = CalendarAPI.day(level) + (gameTime - level.getGameTime()) / tpd;
            return CalendarAPI.formatShort(CalendarAPI.date(level, day));
        }
    }
}
