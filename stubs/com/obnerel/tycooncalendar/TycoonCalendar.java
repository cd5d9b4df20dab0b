// Stand-in for the calendar mod's entry point, written from the mod's calls; see README.md (stubs/).
package com.obnerel.tycooncalendar;

import net.neoforged.bus.api.IEventBus;

/** What a launcher calls to load the calendar mod (mod id {@link #MODID}); it registers nothing. */
public final class TycoonCalendar {

    public static final String MODID = "tycooncalendar";

    private TycoonCalendar() {
    }

    public static void register(IEventBus modBus) {
        // the calendar is pure arithmetic on the game time: nothing to register
    }
}
